/*
 * Shows the user information settings screen, with a switch whose changes are only logged; this
 * code neither stores nor applies the switch state.
 */
package com.talraro.unitelavie.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.SwitchCompat;

import com.talraro.unitelavie.R;

public class SettingsInformationActivity extends BaseActivity {

    private static final String TAG = "SettingsInformationActivity";
    SwitchCompat mSwitchCompat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_information, BACK);

        setTitle(getString(R.string.menu_settings_user));

        mSwitchCompat = findViewById(R.id.activity_settings_information_switch);
        mSwitchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> Log.i(TAG, "OnCheckedChange: " + isChecked));
    }
}
