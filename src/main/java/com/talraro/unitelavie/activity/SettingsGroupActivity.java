/*
 * Shows a join prompt when AppSettingBroker holds no group info; otherwise it shows the saved
 * group code and this device's name, with rename and leave actions. Joining first checks file
 * permissions, which are the legacy storage pair up to API 32 and the three media permissions
 * above it. If these are missing, it prompts through a TipDialog and the multiple-permission
 * launcher, and a persisted request count decides when the dialog also opens the system app
 * details screen. Leaving stops member search, exits the group, resets stored preferences and
 * opens MainActivity with IS_EXIT_GROUP set to true.
 */
package com.talraro.unitelavie.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.R;
import com.talraro.unitelavie.dialog.TipDialog;
import com.talraro.unitelavie.dialog.UpdateNameDialog;
import com.talraro.unitelavie.notification.ResidentNotificationHelper;
import com.talraro.unitelavie.service.core.brokers.AppSettingBroker;
import com.talraro.unitelavie.service.core.brokers.GroupBroker;
import com.talraro.unitelavie.utils.DeviceUtils;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

import java.util.Map;

public class SettingsGroupActivity extends BaseActivity {

    private static final String TAG = "SettingsGroupActivity";

    /**
     * Intent extra key sent to MainActivity with the value true after the user leaves the group.
     */
    public static final String IS_EXIT_GROUP = "IS_EXIT_GROUP";

    /**
     * Permission request count, loaded from preferences in showRequestPermissionDialog, raised and
     * capped at 3 in requestPermission, and read by the launcher callback.
     */
    private int mRequestCount;
    private Button mUpdateNameBtn;
    private Button mExitBtn;
    private TextView mCurrentNameTV;
    /**
     * Written by checkPermission and by the launcher callback; read before joining and in the
     * permission dialog.
     */
    private boolean mIsHavePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_group, BACK);

        setTitle(getString(R.string.menu_settings_network));

        initView();
    }

    private void initView() {
        LinearLayout joinLL = findViewById(R.id.activity_settings_group_joinLL);
        LinearLayout nsv = findViewById(R.id.activity_setting_groupNSV);
        // This branch is chosen only once, in onCreate, so the screen does not switch layouts if
        // group state changes while it is shown.
        if (AppSettingBroker.getInstance().getGroupInfo() == null) {
            joinLL.setVisibility(View.VISIBLE);
            nsv.setVisibility(View.GONE);

            Button joinBtn = findViewById(R.id.activity_settings_group_join);
            joinBtn.setOnClickListener(v -> {
                // Rechecks on every click, so permissions granted meanwhile in system settings are
                // picked up.
                checkPermission();
                if (!mIsHavePermission) {
                    showRequestPermissionDialog();
                } else {
                    Intent intent = new Intent(SettingsGroupActivity.this, DiscoverResultActivity.class);
                    startActivity(intent);
                }

            });
        } else {
            joinLL.setVisibility(View.GONE);
            nsv.setVisibility(View.VISIBLE);

            // These fields are assigned only in this branch, and initEvent dereferences them, so
            // initEvent must run only after this point.
            mUpdateNameBtn = findViewById(R.id.activity_settings_group_updateName);
            mExitBtn = findViewById(R.id.activity_settings_group_exit);
            TextView codeTV = findViewById(R.id.activity_settings_group_code);
            mCurrentNameTV = findViewById(R.id.activity_settings_group_currentName);

            codeTV.setText(SharedPreferencesUtil.getString(this, Constants.CODE_KEY, ""));
            mCurrentNameTV.setText(DeviceUtils.getLocalMachineName());
            initEvent();
        }

        if (!DeviceUtils.isTablet()) {
            TextView messageText = findViewById(R.id.activity_settings_txt_exit_group_description);
            // The null check skips any layout that lacks this description view.
            if (messageText != null) {
                messageText.setText(R.string.label_settings_network_group_message_phone);
            }
        }
    }

    private void initEvent() {
        mUpdateNameBtn.setOnClickListener(v -> {
            UpdateNameDialog dialog = new UpdateNameDialog();
            // After a confirmed rename, the name is read again from DeviceUtils to refresh the
            // label.
            dialog.setPositiveBtnListener(view -> mCurrentNameTV.setText(DeviceUtils.getLocalMachineName()));
            dialog.show(getSupportFragmentManager());
        });

        mExitBtn.setOnClickListener(v -> {
            TipDialog tipDialog = TipDialog.newInstance(getString(R.string.dialog_leave_title), "はい", "いいえ");
            tipDialog.setPositiveBtnListener(view -> {
                // Leaves the group, then resets each stored setting: empty code and save path,
                // medium projection quality (the same default SettingsProjectionActivity reads),
                // empty machine-id lists, audio off, and the floating button maximised at position
                // -1,-1.
                GroupBroker.getInstance().stopSearchGroupMember();
                GroupBroker.getInstance().exitGroup();

                SharedPreferencesUtil.putString(this, Constants.CODE_KEY, "");
                SharedPreferencesUtil.putString(this, Constants.SAVE_PATH_KEY, "");
                SharedPreferencesUtil.putInt(this, Constants.CODE_PROJECTION_PARAM, Constants.PROJECTION_QUALITY_MEDIUM);
                SharedPreferencesUtil.putString(this, Constants.CODE_PROJECTION_MACHINE_ID_LIST, "");
                SharedPreferencesUtil.putString(this, Constants.CODE_PROJECTION_MACHINE_ID_DIALOG_LIST, "");
                SharedPreferencesUtil.putBoolean(this, Constants.AUDIO_SWITCH, false);
                SharedPreferencesUtil.putInt(this, Constants.PROJECTION_FLOATING_BTN_STATE, Constants.PROJECTION_FLOATING_BTN_MAX);
                SharedPreferencesUtil.putInt(this, Constants.PROJECTION_FLOATING_BTN_POS_X, -1);
                SharedPreferencesUtil.putInt(this, Constants.PROJECTION_FLOATING_BTN_POS_Y, -1);
                ResidentNotificationHelper.getInstance().clearAllNotification(this);

                Intent intent = new Intent(SettingsGroupActivity.this, MainActivity.class);
                intent.putExtra(IS_EXIT_GROUP, true);
                startActivity(intent);
            });
            tipDialog.show(getSupportFragmentManager());
        });
    }

    private void checkPermission() {
        // S_V2 is API 32; at or below it both storage permissions are required, and above it all
        // three media permissions must be granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            mIsHavePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            mIsHavePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Registered as a field initialiser so that it exists before the activity starts, as the
     * Activity Result API requires. The loop stops at the first denial, so allAreGranted is true
     * only if every entry was granted, and an empty result leaves it false. After a grant at a
     * count of 2 or more, the stored count drops to 1 so the next dialog shows the plain yes label
     * again.
     */
    private final ActivityResultLauncher<String[]> mPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                boolean allAreGranted = false;
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    allAreGranted = entry.getValue();
                    if (!allAreGranted) {
                        break;
                    }
                }

                if (allAreGranted) {
                    // permission all granted
                    Toast.makeText(this, getString(R.string.toast_permissions_allowed), Toast.LENGTH_SHORT).show();
                    mIsHavePermission = true;
                    if (mRequestCount >= 2) {
                        SharedPreferencesUtil.putInt(this, Constants.REQUEST_PERMISSION_COUNT, 1);
                    }
                } else {
                    mIsHavePermission = false;
                }
            }
    );

    /**
     * Launches the request with the list for the API level, then counts it. The count goes 0→1,
     * 1→2, 2→3, and 3→4 is capped back to 3; it is stored before the result arrives.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            mPermissionLauncher.launch(Constants.PERMISSION_LIST);
        } else {
            mPermissionLauncher.launch(Constants.PERMISSION_LIST_MEDIA);
        }

        mRequestCount++;
        if (mRequestCount > 3) {
            mRequestCount = 3;
        }
        SharedPreferencesUtil.putInt(this, Constants.REQUEST_PERMISSION_COUNT, mRequestCount);
    }

    private void showRequestPermissionDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Returns early if a dialog under this tag is already showing, so repeated taps do not
        // stack dialogs.
        TipDialog tipDialog = (TipDialog) fm.findFragmentByTag("RequestPermissionFragment");
        if (tipDialog != null) {
            return;
        }

        mRequestCount = SharedPreferencesUtil.getInt(this, Constants.REQUEST_PERMISSION_COUNT, 0);
        String positive = getString(R.string.button_yes);
        // From the second stored request on, the positive button is relabelled to open settings.
        if (mRequestCount >= 2) {
            positive = "設定を開く";
        }

        tipDialog = TipDialog.newInstance("デバイス内のファイルへのアクセスを許可してください。\nアクセスを許可すると、パソコンとファイル、テキスト、URLを共有できます。",
                positive, getString(R.string.button_no));
        tipDialog.setPositiveBtnListener(v -> {
            checkPermission();
            if (!mIsHavePermission) {
                requestPermission();
                // requestPermission has just raised the count, so this holds from the third
                // request on; a stored count of 1 becomes 2 and only the system prompt appears,
                // while 2 becomes 3 and the app details screen also opens.
                if (mRequestCount > 2) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // NEW_TASK together with CLEAR_TOP starts the system settings screen as a
                    // separate task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
        tipDialog.show(fm, "RequestPermissionFragment");
    }
}
