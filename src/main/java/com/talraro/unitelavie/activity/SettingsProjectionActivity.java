/*
 * Lets the user pick low, medium or high projection quality from a radio group. Each choice is
 * applied to WebRtcManager's bitrate and saved under CODE_PROJECTION_PARAM, which defaults to
 * medium. The saved value is reloaded into the radio group in each onStart.
 */
package com.talraro.unitelavie.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.R;
import com.talraro.unitelavie.manager.WebRtcManager;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

public class SettingsProjectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_projection, BACK);
        setTitle(getString(R.string.label_second_display_activity_title));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // In the first onStart the saved choice is checked before any listener exists, so
        // restoring it does not reapply or rewrite it.
        RadioGroup radioGroup = findViewById(R.id.activity_settings_projection_rg);
        int projection = SharedPreferencesUtil.getInt(this, Constants.CODE_PROJECTION_PARAM, Constants.PROJECTION_QUALITY_MEDIUM);
        // A stored value that matches none of the three constants leaves no button checked.
        if (projection == Constants.PROJECTION_QUALITY_LOW) {
            radioGroup.check(R.id.activity_settings_projection_low);
        } else if (projection == Constants.PROJECTION_QUALITY_MEDIUM) {
            radioGroup.check(R.id.activity_settings_projection_medium);
        } else if (projection == Constants.PROJECTION_QUALITY_HIGH) {
            radioGroup.check(R.id.activity_settings_projection_high);
        }


        // Each branch applies the new bitrate and then persists it; every onStart replaces the
        // earlier listener with a new one.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.activity_settings_projection_low) {
                WebRtcManager.getInstance().setBitrateParam(Constants.PROJECTION_QUALITY_LOW);
                SharedPreferencesUtil.putInt(this, Constants.CODE_PROJECTION_PARAM, Constants.PROJECTION_QUALITY_LOW);
            } else if (checkedId == R.id.activity_settings_projection_medium) {
                WebRtcManager.getInstance().setBitrateParam(Constants.PROJECTION_QUALITY_MEDIUM);
                SharedPreferencesUtil.putInt(this, Constants.CODE_PROJECTION_PARAM, Constants.PROJECTION_QUALITY_MEDIUM);
            } else if (checkedId == R.id.activity_settings_projection_high) {
                WebRtcManager.getInstance().setBitrateParam(Constants.PROJECTION_QUALITY_HIGH);
                SharedPreferencesUtil.putInt(this, Constants.CODE_PROJECTION_PARAM, Constants.PROJECTION_QUALITY_HIGH);
            }
        });
    }
}
