/*
 * Inflates a success layout into a scroll view that fills its viewport, and exposes one OK button
 * whose click listener the caller supplies.
 */
package com.talraro.unitelavie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.talraro.unitelavie.R;

public class DiscoverResultSuccessView extends NestedScrollView {

    private final Button mOKBtn;

    public DiscoverResultSuccessView(@NonNull Context context) {
        this(context, null);
    }

    public DiscoverResultSuccessView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverResultSuccessView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The content is stretched to the full height of the view when it is shorter than the
        // view.
        setFillViewport(true);

        LayoutInflater.from(context).inflate(R.layout.view_discover_result_success, this, true);

        mOKBtn = findViewById(R.id.view_discover_result_success_ok);
    }

    /**
     * The listener is attached directly, so a later call replaces the earlier one.
     */
    public void setChildViewOnClickListener(OnClickListener l) {
        mOKBtn.setOnClickListener(l);
    }
}
