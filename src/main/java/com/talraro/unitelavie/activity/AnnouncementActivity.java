/*
 * Consent screen where the user must pick agree or disagree before OK does anything. On OK, the
 * choice is saved to shared preferences. Agreeing moves on to MainActivity or DeviceListActivity,
 * depending on whether AppSettingBroker already holds group info. Disagreeing stops LAVIEService
 * and exits the app. The frame is ONLY_TITLE, so there is no menu or drawer, and back must be
 * pressed twice within two seconds to exit.
 */
package com.talraro.unitelavie.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.talraro.unitelavie.R;
import com.talraro.unitelavie.manager.FinishActivityManager;
import com.talraro.unitelavie.service.LAVIEService;
import com.talraro.unitelavie.service.core.brokers.AppSettingBroker;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

public class AnnouncementActivity extends BaseActivity {
    private static final String TAG = "AnnouncementActivity";
    /**
     * These values are what gets written under the "isAgree" preference key.
     */
    public static final int AGREE = 0x01;
    public static final int UNSELECT = 0x00;
    private static final int DISAGREE = 0x02;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is set exits
     * the app.
     */
    private boolean mIsExit;
    /**
     * Starts as UNSELECT, so OK is ignored until a radio button has been checked.
     */
    private int mIsAgree = UNSELECT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_announcement,ONLY_TITLE);
        setTitle(getString(R.string.menu_home));

        findViewById(R.id.activity_announcement_agreement).setOnClickListener(view -> openByGoogle("https://www.vendor.example/guide/eula.html"));
        findViewById(R.id.activity_announcement_policy).setOnClickListener(view -> openByGoogle("https://www.vendor.example/guide/privacypolicy.html"));

        RadioGroup radioGroup = findViewById(R.id.activity_announcement_rg);
        // Any other checked id, such as -1 when the group is cleared, leaves the previous choice
        // unchanged.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.activity_announcement_agree) {
                mIsAgree = AGREE;
            } else if (checkedId == R.id.activity_announcement_disagree) {
                mIsAgree = DISAGREE;
            }
        });

        findViewById(R.id.activity_announcement_ok).setOnClickListener(view -> {
            // The choice is stored before branching, so a disagreement is persisted as well, and
            // the policy version code is reset to 0 on every confirmation.
            if (mIsAgree != UNSELECT) {
                SharedPreferencesUtil.putInt(this,"isAgree",mIsAgree);
                SharedPreferencesUtil.putInt(this,"CODE_POLICY_VERSION_CODE",0);
                if (mIsAgree == AGREE) {
                    Intent intent;
                    // With no group info yet, the flow goes to MainActivity; otherwise it goes
                    // straight to the device list. In both cases finish() keeps back from
                    // returning to this screen.
                    if (AppSettingBroker.getInstance().getGroupInfo() == null) {
                        intent = new Intent(this, MainActivity.class);
                    } else{
                        intent = new Intent(this, DeviceListActivity.class);
                    }
                    startActivity(intent);
                    finish();
                } else if (mIsAgree == DISAGREE){
                    // The background service is stopped before the activities are closed, so it
                    // does not keep running after the app exits.
                    stopService(new Intent(this, LAVIEService.class));
                    FinishActivityManager.getInstance().exitApp();
                }

            }
        });
        // The callback is enabled from the start and replaces the default back behaviour, so back
        // never just finishes this activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true){
            @Override
            public void handleOnBackPressed() {
                if (mIsExit) {
                    FinishActivityManager.getInstance().exitApp();
                } else {
                    Toast.makeText(AnnouncementActivity.this, "もう一度押すと、アプリを終了します。", Toast.LENGTH_SHORT).show();
                    mIsExit = true;
                    // For example, a press at 0 s arms exit, a second press at 1.5 s exits, and a
                    // press at 2.5 s only shows the toast again.
                    new Handler().postDelayed(() -> mIsExit = false, 2000);
                }
            }
        });
    }

    private void openByGoogle(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception exception) {
            Log.i(TAG, "Exception is: " + exception);
        }
    }
}
