/*
 * A scrollable entry screen for a six-character verification code. One EditText takes the typing,
 * and after every change its characters are copied one per TextView into six display cells, while
 * an error label is shown for partial input. Clicks on the tip, cancel and next children are wired
 * through setChildViewOnClickListener. The next listener runs only when the input holds exactly
 * six characters; otherwise the click reveals the error label. Callers read or clear the typed
 * code with getVerifyCodeString and clearVerifyCodeString.
 */
package com.talraro.unitelavie.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.talraro.unitelavie.R;

public class DiscoverResultVerifyView extends NestedScrollView {

    private static final String TAG = DiscoverResultVerifyView.class.getSimpleName();

    private final Button mCancelBtn;
    private final Button mNextBtn;
    private final EditText mInputET;
    private final TextView mErrorTV;
    private final TextView mTipTV;
    /**
     * Holds the six display cells in order, cell i showing character i of the input; its length
     * bounds the copying loop in afterTextChanged.
     */
    private final TextView[] mCodeTVArray;

    public DiscoverResultVerifyView(@NonNull Context context) {
        this(context, null);
    }

    public DiscoverResultVerifyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverResultVerifyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCodeTVArray = new TextView[6];
        // Makes the inflated content stretch to this view's height even when it is shorter than
        // the viewport.
        setFillViewport(true);
        // Attaching to this view makes the layout its child, so the findViewById calls below can
        // find the children.
        LayoutInflater.from(context).inflate(R.layout.view_discover_result_verify, this, true);
        mInputET = findViewById(R.id.view_discover_result_verify_input);
        mTipTV = findViewById(R.id.view_discover_result_verify_tip);
        mErrorTV = findViewById(R.id.view_discover_result_verify_error);
        mCancelBtn = findViewById(R.id.view_discover_result_verify_cancel);
        mNextBtn = findViewById(R.id.view_discover_result_verify_next);
        mCodeTVArray[0] = findViewById(R.id.view_discover_result_verify_tv_0);
        mCodeTVArray[1] = findViewById(R.id.view_discover_result_verify_tv_1);
        mCodeTVArray[2] = findViewById(R.id.view_discover_result_verify_tv_2);
        mCodeTVArray[3] = findViewById(R.id.view_discover_result_verify_tv_3);
        mCodeTVArray[4] = findViewById(R.id.view_discover_result_verify_tv_4);
        mCodeTVArray[5] = findViewById(R.id.view_discover_result_verify_tv_5);
        mInputET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The error shows only for partial input: empty input hides it, as does a length
                // of 6 or more; for example "12" shows it and "" hides it.
                if (s.length() > 0 && s.length() < 6) {
                    mErrorTV.setVisibility(View.VISIBLE);
                } else {
                    mErrorTV.setVisibility(View.GONE);
                }
                // For example, input "AB3" sets cells 0 to 2 to "A", "B" and "3" and blanks cells
                // 3 to 5; any characters past the sixth are not shown.
                for (int i = 0; i < mCodeTVArray.length; i++) {
                    if (i < s.length()) {
                        mCodeTVArray[i].setText(String.valueOf(s.charAt(i)));
                    } else {
                        mCodeTVArray[i].setText("");
                    }
                }
            }
        });
    }


    /**
     * Routes the listener to the child matching viewID, and any other ID is ignored; for the next
     * button the listener is wrapped in a length check rather than set directly.
     */
    public void setChildViewOnClickListener(int viewID, View.OnClickListener listener) {
        if (viewID == R.id.view_discover_result_verify_tip) {
            mTipTV.setOnClickListener(listener);
        } else if (viewID == R.id.view_discover_result_verify_cancel) {
            mCancelBtn.setOnClickListener(listener);
        } else if (viewID == R.id.view_discover_result_verify_next) {
            mNextBtn.setOnClickListener(v -> {
                // For example, with "1234" typed the click shows the error and skips the listener;
                // with a null listener the length check still runs.
                if (mInputET.getText().toString().length() != 6) {
                    mErrorTV.setVisibility(View.VISIBLE);
                } else {
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
    }

    public String getVerifyCodeString() {
        return mInputET.getText().toString();
    }

    public void clearVerifyCodeString() {
        // Clearing the editable fires afterTextChanged, which blanks every cell and hides the
        // error label.
        mInputET.getText().clear();
    }
}
