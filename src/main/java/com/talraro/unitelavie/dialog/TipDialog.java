/*
 * Shows a non-cancelable message dialog with a positive button and an optional negative button,
 * and reports clicks through two listener interfaces. The factory methods store the text and the
 * negative-button visibility in the arguments Bundle, onCreate copies them into fields, and
 * onCreateView applies them to the inflated views. upDateArgs rewrites text, listeners and
 * negative-button visibility on a dialog whose views already exist. Every button click calls its
 * listener, if one is set, and then dismisses the dialog.
 */
package com.talraro.unitelavie.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talraro.unitelavie.R;

public class TipDialog extends AppCompatDialogFragment{

    private static final String TAG = "TipDialog";

    /**
     * Keys into the arguments Bundle. Because the values live in the arguments, the framework can
     * restore them when it recreates the fragment.
     */
    private static final String ARG_CONTENT = "ARG_CONTENT";

    private static final String ARG_POSITIVE_BTN_TEXT = "ARG_POSITIVE_BTN_TEXT";

    private static final String ARG_NEGATIVE_BTN_TEXT = "ARG_NEGATIVE_BTN_TEXT";

    private static final String ARG_CANCEL_BTN_VISIBILITY = "ARG_CANCEL_BTN_VISIBILITY";

    private TextView mContentTV;

    private View mMarginView;

    private Button mNegativeBtn;

    private Button mPositiveBtn;

    private PositiveBtnListener mPositiveBtnListener;

    private NegativeBtnListener mNegativeBtnListener;

    private String mContent;

    private String mPositiveBtnText;

    private String mNegativeBtnText;

    /**
     * Visibility applied to the negative button and its margin view. -1 means "keep the layout's
     * own visibility".
     */
    private int mVisibility;

    /**
     * Only the content is stored, so the buttons keep the labels from the layout and the negative
     * button keeps its layout visibility.
     */
    public static TipDialog newInstance(String content) {
        TipDialog dialog = new TipDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CONTENT, content);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * visibility is a View constant such as View.GONE and hides or shows the negative button
     * together with its margin view.
     */
    public static TipDialog newInstance(String content, int visibility) {
        TipDialog dialog = new TipDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CONTENT, content);
        args.putInt(ARG_CANCEL_BTN_VISIBILITY, visibility);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Custom labels replace the layout labels only when they are non-empty. Null or "" keeps the
     * default label.
     */
    public static TipDialog newInstance(String content, String positiveBtnText, String negativeBtnText) {
        TipDialog dialog = new TipDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CONTENT, content);
        args.putString(ARG_POSITIVE_BTN_TEXT, positiveBtnText);
        args.putString(ARG_NEGATIVE_BTN_TEXT, negativeBtnText);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Always uses the fixed TAG, which isVisible relies on to find the dialog.
     */
    public void show(FragmentManager manager) {
        super.show(manager, TAG);
    }

    /**
     * Writes straight to the views, so it is meant for a dialog whose view is already created. The
     * fields are updated too, so the values match what onCreateView would apply.
     */
    public void upDateArgs(String content, String positiveBtnText, String negativeBtnText, PositiveBtnListener positiveBtnListener, NegativeBtnListener negativeBtnListener) {
        mContentTV.setText(content);
        mPositiveBtn.setText(positiveBtnText);
        mNegativeBtn.setText(negativeBtnText);
        mContent = content;
        mPositiveBtnText = positiveBtnText;
        mNegativeBtnText = negativeBtnText;
        mPositiveBtnListener = positiveBtnListener;
        mNegativeBtnListener = negativeBtnListener;

        // A null negative listener hides both the negative button and its margin view. Any
        // non-null listener shows them again.
        if (negativeBtnListener == null) {
            mMarginView.setVisibility(View.GONE);
            mNegativeBtn.setVisibility(View.GONE);
        } else {
            mMarginView.setVisibility(View.VISIBLE);
            mNegativeBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.AppDialogTheme);
        // Back press and outside taps do not close the dialog, so only the two buttons dismiss it.
        setCancelable(false);
        if (getArguments() != null) {
            mContent = getArguments().getString(ARG_CONTENT);
            // Without this key the value is -1, which onCreateView treats as "leave visibility
            // alone".
            mVisibility = getArguments().getInt(ARG_CANCEL_BTN_VISIBILITY, -1);
            mPositiveBtnText = getArguments().getString(ARG_POSITIVE_BTN_TEXT);
            mNegativeBtnText = getArguments().getString(ARG_NEGATIVE_BTN_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tip, container, false);
        mContentTV = view.findViewById(R.id.dialog_tip_content);
        mMarginView = view.findViewById(R.id.dialog_tip_margin);
        mNegativeBtn = view.findViewById(R.id.dialog_tip_negative);
        mPositiveBtn = view.findViewById(R.id.dialog_tip_positive);
        
        // For example, View.GONE (8) hides both views, while View.VISIBLE (0) forces them to show.
        if (mVisibility != -1) {
            mMarginView.setVisibility(mVisibility);
            mNegativeBtn.setVisibility(mVisibility);
        }

        // TextUtils.isEmpty treats both null and "" as empty, so either keeps the layout's default
        // label.
        if (!TextUtils.isEmpty(mPositiveBtnText)) {
            mPositiveBtn.setText(mPositiveBtnText);
        }
        if (!TextUtils.isEmpty(mNegativeBtnText)) {
            mNegativeBtn.setText(mNegativeBtnText);
        }
        mContentTV.setText(mContent);

        // The listener runs before dismiss, so it still sees the dialog as shown. With no listener
        // the click only closes the dialog.
        mPositiveBtn.setOnClickListener((v) -> {
            if (mPositiveBtnListener != null) {
                mPositiveBtnListener.onClick(v);
            }
            dismiss();
        });

        mNegativeBtn.setOnClickListener((v) -> {
            if (mNegativeBtnListener != null) {
                mNegativeBtnListener.onClick(v);
            }
            dismiss();
        });

        return view;
    }

    public void setPositiveBtnListener(PositiveBtnListener positiveBtnListener) {
        mPositiveBtnListener = positiveBtnListener;
    }

    public void setNegativeBtnListener(NegativeBtnListener negativeBtnListener) {
        mNegativeBtnListener = negativeBtnListener;
    }

    public interface PositiveBtnListener {
        void onClick(View v);
    }

    public interface NegativeBtnListener {
        void onClick(View v);
    }

    /**
     * Returns true whenever a fragment with this tag is registered in the manager, whatever dialog
     * instance put it there.
     */
    public static boolean isVisible(FragmentManager manager) {
        return manager.findFragmentByTag(TAG) != null;
    }

}
