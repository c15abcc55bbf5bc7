/*
 * Inflates a loading layout into this LinearLayout and lets callers replace the text of its single
 * label.
 */
package com.talraro.unitelavie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talraro.unitelavie.R;

public class DiscoverResultLoadingView extends LinearLayout {

    private final TextView mLoadingTV;

    public DiscoverResultLoadingView(@NonNull Context context) {
        this(context, null);
    }

    public DiscoverResultLoadingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverResultLoadingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.view_discover_result_loading, this, true);

        // The label is looked up after inflation, since before that the view has no children to
        // find.
        mLoadingTV = findViewById(R.id.view_discover_result_loading_text);
    }

    public void setLoadingText(String s) {
        mLoadingTV.setText(s);
    }
}
