/*
 * Shows the home screen, whose search button opens DiscoverResultActivity only while storage
 * permissions (media permissions above API 32) are held, and otherwise shows a dialog that asks
 * for them. mIsHavePermission is shared state written by checkPermission and by the launcher
 * callback, so callers run checkPermission before reading it. A request count kept in
 * SharedPreferencesUtil rises with each request, capped at 3, and picks the dialog's positive
 * label and whether the app details settings page is also opened. On creation, unless the intent
 * marks a group exit, it prompts to enable notifications.
 */
package com.talraro.unitelavie.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.R;
import com.talraro.unitelavie.dialog.TipDialog;
import com.talraro.unitelavie.manager.FinishActivityManager;
import com.talraro.unitelavie.notification.ResidentNotificationHelper;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

import java.util.Map;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press inside that
     * window exits.
     */
    private boolean mIsExit;

    /**
     * Mirror of the persisted request count, kept between 0 and 3, reread from preferences before
     * each dialog is built.
     */
    private int mRequestCount;

    private boolean mIsHavePermission;

    private Button mSearchGroupBtn;

    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * the result API requires.
     */
    private final ActivityResultLauncher<String[]> mPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Starts false, so an empty result map counts as not granted.
                boolean isAllGranted = false;

                // Stops at the first denied entry, so isAllGranted ends true only when every
                // requested permission was granted.
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    isAllGranted = entry.getValue();

                    if (!isAllGranted) {
                        break;
                    }
                }

                if (isAllGranted) {
                    Toast.makeText(MainActivity.this, getString(R.string.toast_permissions_allowed), Toast.LENGTH_SHORT).show();

                    mIsHavePermission = true;

                    // Once permissions are granted after at least two requests, the stored count
                    // drops back to 1, so a later dialog uses the normal yes label again.
                    if (mRequestCount >= 2) {
                        SharedPreferencesUtil.putInt(MainActivity.this, Constants.REQUEST_PERMISSION_COUNT, 1);
                    }
                } else {
                    mIsHavePermission = false;
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSearchGroupBtn = findViewById(R.id.activity_main_search_group);

        boolean isExitGroup = getIntent().getBooleanExtra(SettingsGroupActivity.IS_EXIT_GROUP, false);

        setTitle(getString(R.string.menu_home));

        initEvent();

        // Runs before the count check below, which depends on mIsHavePermission being current.
        checkPermission();

        mRequestCount = SharedPreferencesUtil.getInt(this, Constants.REQUEST_PERMISSION_COUNT, 0);
        // Same reset as in the launcher callback, for permissions granted from the settings page
        // while the app was away.
        if (mIsHavePermission && mRequestCount >= 2) {
            SharedPreferencesUtil.putInt(this, Constants.REQUEST_PERMISSION_COUNT, 1);
        }

        // The notification prompt is skipped when this screen was opened with the exit-group extra
        // set to true.
        if (!isExitGroup) {
            if (!ResidentNotificationHelper.getInstance().isNotificationEnabled()) {
                requestNotification();
            }
        }
    }

    private void initEvent() {
        mSearchGroupBtn.setOnClickListener(v -> {
            checkPermission();

            if (!mIsHavePermission) {
                showRequestPermissionDialog();
            } else {
                startActivity(new Intent(MainActivity.this, DiscoverResultActivity.class));
            }
        });

        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mIsExit) {
                    FinishActivityManager.getInstance().exitApp();
                } else {
                    Toast.makeText(MainActivity.this,
                            "\u3082\u3046\u4e00\u5ea6\u62bc\u3059\u3068\u3001\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002",
                            Toast.LENGTH_SHORT).show();
                    mIsExit = true;
                    // Clears the flag after 2000 ms; a press before then takes the exit branch
                    // above.
                    new Handler().postDelayed(() -> mIsExit = false, 2000);
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    private void checkPermission() {
        // S_V2 is API 32; up to it the legacy read and write storage pair is checked, above it the
        // three media read permissions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                mIsHavePermission = true;
            } else {
                mIsHavePermission = false;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                mIsHavePermission = true;
            } else {
                mIsHavePermission = false;
            }
        }
    }

    /**
     * Launches the system prompt and then increments and saves the count; the result callback
     * arrives later, so the count is already saved when it runs.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            mPermissionLauncher.launch(Constants.PERMISSION_LIST);
        } else {
            mPermissionLauncher.launch(Constants.PERMISSION_LIST_MEDIA);
        }

        mRequestCount++;

        // Caps the count at 3, so the stored value never exceeds 3 however many times the user
        // asks.
        if (mRequestCount > 3) {
            mRequestCount = 3;
        }

        SharedPreferencesUtil.putInt(this, Constants.REQUEST_PERMISSION_COUNT, mRequestCount);
    }

    private void requestNotification() {
        TipDialog checkNotificationDialog = TipDialog.newInstance("\u3064\u306a\u304c\u308b! LAVIE\u306e\u901a\u77e5\u304c\u30aa\u30d5\u306b\u306a\u3063\u3066\u3044\u307e\u3059\u3002\u30a2\u30d7\u30ea\u306e\u3059\u3079\u3066\u306e\u6a5f\u80fd\u3092\u5229\u7528\u3059\u308b\u305f\u3081\u306b\u3001\u901a\u77e5\u306e\u9001\u4fe1\u3092\u30aa\u30f3\u306b\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
        checkNotificationDialog.setPositiveBtnListener(view -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, getApplicationInfo().uid);
            startActivity(intent);
        });

        if (!checkNotificationDialog.isAdded()) {
            checkNotificationDialog.show(getSupportFragmentManager(), "checkNotificationDialog");
        }

        // The flag is set to true after the dialog is shown, whatever the user chooses in it.
        ResidentNotificationHelper.getInstance().setNotificationEnabled(true);
    }

    private void showRequestPermissionDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looks up an existing dialog by tag so a second tap while one is showing does not stack
        // another.
        TipDialog requestPermissionDialog = (TipDialog) fragmentManager.findFragmentByTag("RequestPermissionFragment");

        if (requestPermissionDialog != null) {
            return;
        }

        mRequestCount = SharedPreferencesUtil.getInt(this, Constants.REQUEST_PERMISSION_COUNT, 0);

        // With a stored count of 2 or more, the positive button uses the alternative literal label
        // instead of button_yes.
        requestPermissionDialog = TipDialog.newInstance("\u30c7\u30d0\u30a4\u30b9\u5185\u306e\u30d5\u30a1\u30a4\u30eb\u3078\u306e\u30a2\u30af\u30bb\u30b9\u3092\u8a31\u53ef\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\u30a2\u30af\u30bb\u30b9\u3092\u8a31\u53ef\u3059\u308b\u3068\u3001\u30d1\u30bd\u30b3\u30f3\u3068\u30d5\u30a1\u30a4\u30eb\u3001\u30c6\u30ad\u30b9\u30c8\u3001URL\u3092\u5171\u6709\u3067\u304d\u307e\u3059\u3002",
                (mRequestCount >= 2 ? "\u8a2d\u5b9a\u3092\u958b\u304f" : getString(R.string.button_yes)),
                getString(R.string.button_no)
        );

        requestPermissionDialog.setPositiveBtnListener(view -> {
            checkPermission();

            if (!mIsHavePermission) {
                requestPermission();

                // requestPermission has already incremented the count, so a stored 2 becomes 3 and
                // the settings page opens along with the prompt, while a stored 1 becomes 2 and
                // only the prompt appears.
                if (mRequestCount > 2) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // NEW_TASK plus CLEAR_TOP open the settings page in its own task and clear any
                    // activities above an existing instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });

        requestPermissionDialog.show(fragmentManager, "RequestPermissionFragment");
    }
}
