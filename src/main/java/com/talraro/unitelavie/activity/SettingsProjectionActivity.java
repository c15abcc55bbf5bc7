package com.talraro.unitelavie.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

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

        // Rebound in onStart so that returning to this screen shows the stored value.
        RadioGroup radioGroup = findViewById(R.id.activity_settings_projection_rg);
        // 0, 1 and 2 map to low, medium and high, with 1 as the default. Any other stored value
        // leaves no button checked.
        int projection = SharedPreferencesUtil.getInt(this, "codeProjectionParam", 1);
        if (projection == 0) {
            radioGroup.check(R.id.activity_settings_projection_low);
        } else if (projection == 1) {
            radioGroup.check(R.id.activity_settings_projection_medium);
        } else if (projection == 2) {
            radioGroup.check(R.id.activity_settings_projection_high);
        }


        // The listener is attached only after the initial check(), so restoring the stored choice
        // neither re-sends the bitrate nor rewrites the preference. Each user choice updates
        // WebRtcManager right away and is also persisted.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.activity_settings_projection_low) {
                WebRtcManager.getInstance().setBitrateParam(0);
                SharedPreferencesUtil.putInt(this, "codeProjectionParam", 0);
            } else if (checkedId == R.id.activity_settings_projection_medium) {
                WebRtcManager.getInstance().setBitrateParam(1);
                SharedPreferencesUtil.putInt(this, "codeProjectionParam", 1);
            } else if (checkedId == R.id.activity_settings_projection_high) {
                WebRtcManager.getInstance().setBitrateParam(2);
                SharedPreferencesUtil.putInt(this, "codeProjectionParam", 2);
            }
        });
    }
}
