/*
 * Shows one of three failure panels, named common, verify and search, each with retry and cancel
 * buttons, and the first two also with a tip text. The constructor inflates the layout into this
 * scroll view and then caches the children. The setter for each panel routes a listener by child
 * id, and setWhichFailViewVisible shows one panel and hides the other two.
 */
package com.talraro.unitelavie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.talraro.unitelavie.R;

public class DiscoverResultFailView extends NestedScrollView {

    private LinearLayout mCommonFailLL;
    private TextView mCommonFailTipTV;
    private Button mCommonFailRetryBtn;
    private Button mCommonFailCancelBtn;
    private LinearLayout mVerifyFailLL;
    private TextView mVerifyFailTipTV;
    private Button mVerifyFailRetryBtn;
    private Button mVerifyFailCancelBtn;
    private LinearLayout mSearchFailLL;
    private Button mSearchFailRetryBtn;
    private Button mSearchFailCancelBtn;

    public DiscoverResultFailView(@NonNull Context context) {
        this(context, null);
    }

    public DiscoverResultFailView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverResultFailView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Stretches the inflated content to the full height of the view when it is shorter than
        // the view, instead of leaving it at its own height.
        setFillViewport(true);

        // With attachToRoot true the layout becomes this view's child, so the init calls after it
        // can find their children; calling them before inflation would cache nulls.
        LayoutInflater.from(context).inflate(R.layout.view_discover_result_fail, this, true);

        initCommonFailView();
        initVerifyFailView();
        initSearchFailView();
    }

    private void initCommonFailView() {
        mCommonFailLL = findViewById(R.id.view_discover_result_common_fail);
        mCommonFailTipTV = findViewById(R.id.view_discover_result_common_fail_tip);
        mCommonFailRetryBtn = findViewById(R.id.view_discover_result_common_fail_retry);
        mCommonFailCancelBtn = findViewById(R.id.view_discover_result_common_fail_cancel);
    }

    /**
     * An id outside the three listed children is ignored without error.
     */
    public void setCommonFailViewChildOnClickListener(int id, OnClickListener l) {
        if (id == R.id.view_discover_result_common_fail_tip) {
            mCommonFailTipTV.setOnClickListener(l);

        } else if (id == R.id.view_discover_result_common_fail_cancel) {
            mCommonFailCancelBtn.setOnClickListener(l);

        } else if (id == R.id.view_discover_result_common_fail_retry) {
            mCommonFailRetryBtn.setOnClickListener(l);
        }
    }

    private void initVerifyFailView() {
        mVerifyFailLL = findViewById(R.id.view_discover_result_verify_fail);
        mVerifyFailTipTV = findViewById(R.id.view_discover_result_verify_fail_tip);
        mVerifyFailRetryBtn = findViewById(R.id.view_discover_result_verify_fail_retry);
        mVerifyFailCancelBtn = findViewById(R.id.view_discover_result_verify_fail_cancel);
    }

    public void setVerifyFailChildViewOnClickListener(int id, OnClickListener l) {
        if (id == R.id.view_discover_result_verify_fail_tip) {
            mVerifyFailTipTV.setOnClickListener(l);

        } else if (id == R.id.view_discover_result_verify_fail_retry) {
            mVerifyFailRetryBtn.setOnClickListener(l);

        } else  if (id == R.id.view_discover_result_verify_fail_cancel) {
            mVerifyFailCancelBtn.setOnClickListener(l);
        }
    }

    /**
     * The search panel has no tip text, so its listener setter handles only retry and cancel.
     */
    private void initSearchFailView() {
        mSearchFailLL = findViewById(R.id.view_discover_result_search_fail);
        mSearchFailRetryBtn = findViewById(R.id.view_discover_result_search_fail_retry);
        mSearchFailCancelBtn = findViewById(R.id.view_discover_result_search_fail_cancel);
    }

    public void setSearchFailChildViewOnClickListener(int id, OnClickListener l) {

        if (id == R.id.view_discover_result_search_fail_retry) {
            mSearchFailRetryBtn.setOnClickListener(l);

        } else if (id == R.id.view_discover_result_search_fail_cancel) {
            mSearchFailCancelBtn.setOnClickListener(l);
        }
    }

    /**
     * Exactly one panel stays visible: the common id shows the common panel and sets the search
     * and verify panels to GONE. Any other id leaves visibility unchanged.
     */
    public void  setWhichFailViewVisible(int id) {
        if (id == R.id.view_discover_result_common_fail) {
            mCommonFailLL.setVisibility(VISIBLE);
            mSearchFailLL.setVisibility(GONE);
            mVerifyFailLL.setVisibility(GONE);

        } else if (id == R.id.view_discover_result_verify_fail) {
            mVerifyFailLL.setVisibility(VISIBLE);
            mCommonFailLL.setVisibility(GONE);
            mSearchFailLL.setVisibility(GONE);

        } else if (id == R.id.view_discover_result_search_fail) {
            mSearchFailLL.setVisibility(VISIBLE);

            mCommonFailLL.setVisibility(GONE);
            mVerifyFailLL.setVisibility(GONE);
        }
    }
}
