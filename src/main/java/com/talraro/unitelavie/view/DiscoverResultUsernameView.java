/*
 * Lets the user edit a device name, pre-filled from DeviceUtils.getLocalMachineName. Input passes
 * a 16-character cap and a filter that rejects certain characters and shows an error. A text
 * watcher shows or hides the clear icon. The Next listener is wrapped with an empty or whitespace
 * check, and getUsernameString reads the result.
 */
package com.talraro.unitelavie.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.talraro.unitelavie.R;
import com.talraro.unitelavie.utils.DeviceUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscoverResultUsernameView extends NestedScrollView {

    private final EditText mInputET;
    private final ImageView mClearIV;
    private final TextView mErrorTV;
    private final Button mCancelBtn;
    private final Button mNextBtn;

    public DiscoverResultUsernameView(@NonNull Context context) {
        this(context, null);
    }

    public DiscoverResultUsernameView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverResultUsernameView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setFillViewport(true);

        LayoutInflater.from(context).inflate(R.layout.view_discover_result_username, this, true);

        mInputET = findViewById(R.id.view_discover_result_username_input);
        mClearIV = findViewById(R.id.view_discover_result_username_clear);
        mErrorTV = findViewById(R.id.view_discover_result_username_error);
        mCancelBtn = findViewById(R.id.view_discover_result_username_cancel);
        mNextBtn = findViewById(R.id.view_discover_result_username_next);

        mInputET.setText(DeviceUtils.getLocalMachineName());

        // Returning "" drops the whole insertion and returning null keeps it; inserted text
        // containing any of these characters is rejected entirely, so pasting "a/b" adds nothing
        // and shows the error.
        InputFilter inputFilter = (source, start, end, dest, dstart, dend)-> {
            Pattern pattern = Pattern.compile("[&*|:<>/?\"]");
            Matcher matcher = pattern.matcher(source.toString());
            if (matcher.find()) {
                mErrorTV.setVisibility(VISIBLE);
                mErrorTV.setText("このデバイスの名前は使えません。");
                return "";
            } else if (source.equals("\\")) {
                mErrorTV.setVisibility(VISIBLE);
                mErrorTV.setText("このデバイスの名前は使えません。");
                return "";
            }
            // Any accepted edit hides the error, including one left over from a failed Next check.
            mErrorTV.setVisibility(GONE);
            return null;
        };

        // The filters run in array order, so the 16-character cap applies before the character
        // check sees the text.
        mInputET.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16), inputFilter});

        mInputET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift
                // as text appears.
                if (s.length() == 0) {
                    mClearIV.setVisibility(INVISIBLE);
                } else {
                    mClearIV.setVisibility(VISIBLE);
                }
            }
        });
    }

    public void setChildViewOnClickListener(int id, OnClickListener l) {
        if (id == R.id.view_discover_result_username_clear) {
            // The text is cleared before the caller's listener runs, and a null listener still
            // clears it.
            mClearIV.setOnClickListener(v -> {
                mInputET.getText().clear();
                if (l != null) {
                    l.onClick(v);
                }
            });
        } else if (id == R.id.view_discover_result_username_cancel) {
            mCancelBtn.setOnClickListener(l);

        } else if (id == R.id.view_discover_result_username_next) {
            // An empty or all-whitespace name shows the error and returns without calling the
            // caller's listener.
            mNextBtn.setOnClickListener(v -> {
                String userNameString = mInputET.getText().toString();
                if (TextUtils.isEmpty(userNameString)) {
                    mErrorTV.setVisibility(VISIBLE);
                    mErrorTV.setText("デバイスの名前を入力してください。");
                    return;
                }
                // Ends true only if every character is whitespace: for "  a" the loop breaks at
                // index 2 with false. The empty check above ensures the loop runs at least once.
                boolean isAllSpace = false;
                for (int i = 0; i < userNameString.length(); i ++) {
                    isAllSpace = Character.isWhitespace(userNameString.charAt(i));
                    if (!isAllSpace) {
                        break;
                    }
                }
                if (isAllSpace) {
                    mErrorTV.setVisibility(VISIBLE);
                    mErrorTV.setText("デバイスの名前を入力してください。");
                    return;
                }
                mErrorTV.setVisibility(GONE);
                if (l != null) {
                    l.onClick(v);
                }
            });
        }
    }

    /**
     * Returns the text as typed, without trimming surrounding whitespace.
     */
    public String getUsernameString() {
        return mInputET.getText().toString();
    }

    public void setDefaultUsernameString() {
        mInputET.setText(DeviceUtils.getLocalMachineName());
    }
}
