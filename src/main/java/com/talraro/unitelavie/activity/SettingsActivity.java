/*
 * Builds the settings menu, where four text buttons each show a title line and a detail line in
 * separate styles, and each button opens its own settings screen. The projection entry and its
 * divider line are hidden unless DeviceUtils reports a tablet.
 */
package com.talraro.unitelavie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.talraro.unitelavie.R;
import com.talraro.unitelavie.utils.DeviceUtils;

public class SettingsActivity extends BaseActivity {

    private static final String TAG = "SettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setTitle("設定");
        TextView groupBtn = findViewById(R.id.activity_settings_group);
        TextView pathBtn = findViewById(R.id.activity_settings_savePath);
        TextView projectionBtn = findViewById(R.id.activity_settings_projection);
        TextView informationBtn = findViewById(R.id.activity_settings_information);

        String groupStr = getString(R.string.menu_settings_network);
        String groupDetailStr = getString(R.string.menu_settings_network_detail);
        String pathStr = getString(R.string.menu_settings_sharing);
        String pathDetailStr = getString(R.string.menu_settings_sharing_detail);
        String projectionStr = getString(R.string.menu_settings_projection);
        String projectionDetailStr = getString(R.string.menu_settings_projection_detail);
        String informationStr = getString(R.string.menu_settings_user);
        String informationDetailStr = getString(R.string.menu_settings_user_detail);

        // The title's length marks where the first style ends, so the "\n" and the detail text
        // fall in the second style; for a 3-character title, Line1 covers 0 to 3 and Line2 covers
        // 3 to the end.
        int groupFirst = groupStr.length();
        int pathFirst = pathStr.length();
        int projectionFirst = projectionStr.length();
        int informationFirst = informationStr.length();

        groupBtn.setText(getSpannableString(groupStr + "\n" + groupDetailStr, groupFirst));
        pathBtn.setText(getSpannableString(pathStr + "\n" + pathDetailStr, pathFirst));
        projectionBtn.setText(getSpannableString(projectionStr + "\n" + projectionDetailStr, projectionFirst));
        informationBtn.setText(getSpannableString(informationStr + "\n" + informationDetailStr, informationFirst));

        groupBtn.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, SettingsGroupActivity.class);
            startActivity(intent);
        });

        pathBtn.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, SettingsPathActivity.class);
            startActivity(intent);
        });

        informationBtn.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, SettingsInformationActivity.class);
            startActivity(intent);
        });

        // This looks up the same view as projectionBtn again by its id.
        findViewById(R.id.activity_settings_projection).setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, SettingsProjectionActivity.class);
            startActivity(intent);
        });

        // On phones the listener above is still attached, but the view is GONE and so cannot be
        // clicked.
        if (!DeviceUtils.isTablet()) {
            projectionBtn.setVisibility(View.GONE);
            findViewById(R.id.activity_settings_projection_line).setVisibility(View.GONE);
        }
    }

    /**
     * Splits the text at firstLength, applying Line1 style to [0, firstLength) and Line2 style to
     * [firstLength, length); EXCLUSIVE_EXCLUSIVE keeps text inserted at a span edge out of that
     * span, and a firstLength beyond the string length makes setSpan throw.
     */
    private SpannableString getSpannableString(String string, int firstLength) {
        SpannableString spannableString = new SpannableString(string);
        int length = string.length();
        TextAppearanceSpan span1 = new TextAppearanceSpan(this, R.style.Text_Style_Settings_Line1);
        spannableString.setSpan(span1, 0, firstLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextAppearanceSpan span2 = new TextAppearanceSpan(this, R.style.Text_Style_Settings_Line2);
        spannableString.setSpan(span2, firstLength, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
