/*
 * Shows the how-to menu and opens HowToUseDetailActivity with a detail-type extra matching the
 * tapped entry; the second-display entry is offered only on tablets.
 */
package com.talraro.unitelavie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talraro.unitelavie.R;
import com.talraro.unitelavie.utils.DeviceUtils;

public class HowToUseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use);
        setTitle(this.getString(R.string.menu_how_to_use));
        // One Intent is shared by all entries; each click overwrites the same extra before
        // starting the activity, so the last value put is the one sent.
        final Intent intent = new Intent(this, HowToUseDetailActivity.class);
        findViewById(R.id.activity_how_to_use_sendFile).setOnClickListener(v -> {
            intent.putExtra(HowToUseDetailActivity.DETAIL_TYPE_KEY, HowToUseDetailActivity.DETAIL_TYPE_SEND_FILE);
            startActivity(intent);
        });
        findViewById(R.id.activity_how_to_use_receiveFile).setOnClickListener(v -> {
            intent.putExtra(HowToUseDetailActivity.DETAIL_TYPE_KEY, HowToUseDetailActivity.DETAIL_TYPE_RECEIVE_FILE);
            startActivity(intent);
        });
        // On non-tablets the projection row and its separator line are hidden and get no listener.
        if(!DeviceUtils.isTablet()){
            findViewById(R.id.line_how_to_use_projection).setVisibility(View.GONE);
            findViewById(R.id.activity_how_to_use_projection).setVisibility(View.GONE);
        }else{
            findViewById(R.id.activity_how_to_use_projection).setOnClickListener(v -> {
                intent.putExtra(HowToUseDetailActivity.DETAIL_TYPE_KEY, HowToUseDetailActivity.DETAIL_TYPE_PROJECTION);
                startActivity(intent);
            });
        }

    }
}
