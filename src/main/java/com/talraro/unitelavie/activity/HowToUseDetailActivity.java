/*
 * Fills one how-to detail screen from the DETAIL_TYPE_KEY extra, choosing the title and the four
 * texts from string resources. For the send-file and second-display types it wraps the how-to text
 * in a SpannableStringBuilder, puts icon images over fixed character offsets, and inserts a
 * character after each icon.
 */
package com.talraro.unitelavie.activity;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.talraro.unitelavie.R;

public class HowToUseDetailActivity extends BaseActivity {
    public static final String DETAIL_TYPE_KEY = "DETAIL_TYPE_KEY";
    public static final int DETAIL_TYPE_SEND_FILE = 0x01;
    public static final int DETAIL_TYPE_RECEIVE_FILE = 0x02;
    public static final int DETAIL_TYPE_PROJECTION = 0x03;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use_detail, BACK);
        final TextView aboutTitle = findViewById(R.id.activity_how_to_use_detail_about_title);
        final TextView aboutDescription = findViewById(R.id.activity_how_to_use_detail_about_description);
        final TextView howToTitle = findViewById(R.id.activity_how_to_use_detail_how_to_title);
        final TextView howToDescription = findViewById(R.id.activity_how_to_use_detail_how_to_description);
        // A missing extra yields 0, which matches no case: the title stays empty and the four text
        // views keep whatever text the layout gives them.
        int detailType = this.getIntent().getIntExtra(DETAIL_TYPE_KEY, 0);
        String title = "";
        switch (detailType) {
            case DETAIL_TYPE_SEND_FILE:
                title = this.getString(R.string.menu_how_to_send_file);
                aboutTitle.setText(this.getString(R.string.label_about_send_file_title));
                aboutDescription.setText(this.getString(R.string.label_about_send_file_description));

                howToTitle.setText(this.getString(R.string.label_how_to_send_file_title));
                SpannableStringBuilder howToSendFileBuilder = new SpannableStringBuilder(this.getString(R.string.label_how_to_send_file_description));
                ImageSpan howToSendFileImageSpan1 = new ImageSpan(this, R.mipmap.share_bigger);
                ImageSpan howToSendFileImageSpan2 = new ImageSpan(this, R.mipmap.more_apps_bigger);
                // The image covers the single character at offset 163; inserting at 164 places the
                // new character right after it, outside the span because its end is exclusive. The
                // text is then one character longer, so the next offsets are counted in that
                // longer text.
                howToSendFileBuilder.setSpan(howToSendFileImageSpan1, 163, 164, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                howToSendFileBuilder.insert(164, "ア");
                howToSendFileBuilder.setSpan(howToSendFileImageSpan2, 261, 262, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Inserting at 261, the start of an exclusive-start span, pushes the span to
                // 262–263, so the inserted character is drawn before the second image.
                howToSendFileBuilder.insert(261, "、");
                howToDescription.setText(howToSendFileBuilder);
                break;
            case DETAIL_TYPE_RECEIVE_FILE:
                title = this.getString(R.string.menu_how_to_receive_file);
                aboutTitle.setText(this.getString(R.string.label_about_receive_file_title));
                aboutDescription.setText(this.getString(R.string.label_about_receive_file_description));
                howToTitle.setText(this.getString(R.string.label_how_to_receive_file_title));
                // Receive-file text is set as plain text with no images.
                howToDescription.setText(this.getString(R.string.label_how_to_receive_file_description));
                break;
            case DETAIL_TYPE_PROJECTION:
                title = this.getString(R.string.menu_how_to_use_second_display);
                aboutTitle.setText(this.getString(R.string.label_about_use_as_second_display_title));
                aboutDescription.setText(this.getString(R.string.label_about_use_as_second_display_description));
                howToTitle.setText(this.getString(R.string.label_how_to_use_as_second_display_title));
                SpannableStringBuilder howToUseAsSecondDisplayBuilder = new SpannableStringBuilder(this.getString(R.string.label_how_to_use_as_second_display_description));
                ImageSpan howToUseAsSecondDisplayImageSpan = new ImageSpan(this, R.mipmap.humburger_bigger);
                // Same pattern: an image over the character at offset 498, then a character
                // inserted after it; these offsets only fit the exact resource text, so editing
                // the string requires recounting them.
                howToUseAsSecondDisplayBuilder.setSpan(howToUseAsSecondDisplayImageSpan, 498, 499, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                howToUseAsSecondDisplayBuilder.insert(499, "を");
                howToDescription.setText(howToUseAsSecondDisplayBuilder);
                break;
        }
        this.setTitle(title);
    }
}
