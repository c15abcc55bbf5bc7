/*
 * Shows a titleless, non-cancelable confirmation dialog with a message, a positive button, a
 * negative button and a "don't show again" checkbox. Each newInstance overload puts a different
 * subset of values into the fragment arguments. onCreate copies those values into fields, and
 * onCreateView applies them to the inflated views and wires the buttons. Each button runs its
 * listener, if one is set, and then dismisses. While the dialog is on screen, upDateArgs can swap
 * all texts and listeners, and isChecked reports the checkbox.
 */
package com.talraro.unitelavie.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talraro.unitelavie.R;

public class ProjectionDialog extends AppCompatDialogFragment {
    private static final String TAG = "ProjectionDialog";

    private static final String ARG_CONTENT = "ARG_CONTENT";//提示语
    private static final String ARG_CANCEL_BTN_VISIBILITY = "ARG_CANCEL_BTN_VISIBILITY";//取消按钮显示、隐藏的tag
    private static final String ARG_POSITIVE_BTN_TEXT = "ARG_POSITIVE_BTN_TEXT";//确定按钮文本
    private static final String ARG_NEGATIVE_BTN_TEXT = "ARG_NEGATIVE_BTN_TEXT";//取消按钮文本

    private String mContent;//提示语文本
    private String mPositiveBtnText;//确定按钮文本
    private String mNegativeBtnText;//取消按钮文本
    /**
     * Holds a View visibility value such as VISIBLE or GONE, or -1 when none was given.
     */
    private int mVisibility;//取消按钮的visibility数值

    private Button mPositiveBtn;//确定按钮
    private Button mNegativeBtn;//取消按钮

    private TextView mContentTV;//提示语控件
    private CheckBox mCheckBox;//是否不再提示
    private View mMarginView;//空白处View

    private PositiveBtnListener mPositiveBtnListener;//确定按钮点击事件
    private NegativeBtnListener mNegativeBtnListener;//取消按钮点击事件

    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);
    }

    /**
     * @param content 提示的内容
     * @return 返回ProjectionDialog对象
     */
    public static ProjectionDialog newInstance(String content) {
        ProjectionDialog projectionDialog = new ProjectionDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CONTENT, content);
        projectionDialog.setArguments(bundle);
        return projectionDialog;
    }

    /**
     * @param content          提示的内容
     * @param visibilityNumber 取消按钮的visibility数值
     * @return 返回ProjectionDialog对象
     */
    public static ProjectionDialog newInstance(String content, int visibilityNumber) {
        ProjectionDialog projectionDialog = new ProjectionDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CONTENT, content);
        bundle.putInt(ARG_CANCEL_BTN_VISIBILITY, visibilityNumber);
        projectionDialog.setArguments(bundle);
        return projectionDialog;
    }

    /**
     * @param content         提示的内容
     * @param positiveBtnText 确定按钮的文本内容
     * @param negativeBtnText 取消按钮的文本内容
     * @return 返回ProjectionDialog对象
     */
    public static ProjectionDialog newInstance(String content, String positiveBtnText, String negativeBtnText) {
        ProjectionDialog projectionDialog = new ProjectionDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CONTENT, content);
        bundle.putString(ARG_POSITIVE_BTN_TEXT, positiveBtnText);
        bundle.putString(ARG_NEGATIVE_BTN_TEXT, negativeBtnText);
        projectionDialog.setArguments(bundle);
        return projectionDialog;
    }

    /**
     * Writes straight to the views, so it works only after onCreateView has run. If the negative
     * listener is null, the negative button, the checkbox and the margin view are all hidden;
     * otherwise all three are shown. The fields are updated too, but onCreateView does not run
     * again for the same view.
     */
    public void upDateArgs(String content, String positiveBtnText, String negativeBtnText,
                           PositiveBtnListener positiveBtnListener, NegativeBtnListener negativeBtnListener) {
        mContentTV.setText(content);
        mPositiveBtn.setText(positiveBtnText);
        mNegativeBtn.setText(negativeBtnText);
        mContent = content;
        mPositiveBtnText = positiveBtnText;
        mNegativeBtnText = negativeBtnText;
        mPositiveBtnListener = positiveBtnListener;
        mNegativeBtnListener = negativeBtnListener;
        if (negativeBtnListener == null) {
            // 当只传入一个确定按钮时，取消按钮及checkbox、margin局部应该不显示
            mMarginView.setVisibility(View.GONE);
            mNegativeBtn.setVisibility(View.GONE);
            mCheckBox.setVisibility(View.GONE);
        } else {
            mMarginView.setVisibility(View.VISIBLE);
            mNegativeBtn.setVisibility(View.VISIBLE);
            mCheckBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialogTheme);
        setCancelable(false);

        if (getArguments() != null) {
            mContent = getArguments().getString(ARG_CONTENT);
            // -1 is the default when no visibility was passed. It matches no View visibility
            // constant (VISIBLE 0, INVISIBLE 4, GONE 8), so onCreateView treats it as "leave the
            // layout as it is".
            mVisibility = getArguments().getInt(ARG_CANCEL_BTN_VISIBILITY, -1);
            mPositiveBtnText = getArguments().getString(ARG_POSITIVE_BTN_TEXT);
            mNegativeBtnText = getArguments().getString(ARG_NEGATIVE_BTN_TEXT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_projection, container, false);
        mContentTV = view.findViewById(R.id.dialog_projection_content);
        mCheckBox = view.findViewById(R.id.dialog_projection_cb);
        mMarginView = view.findViewById(R.id.dialog_projection_margin);
        mNegativeBtn = view.findViewById(R.id.dialog_projection_negative);
        mPositiveBtn = view.findViewById(R.id.dialog_projection_positive);
        // Only the margin and the negative button follow this value; the checkbox keeps its layout
        // visibility here, unlike in upDateArgs.
        if (mVisibility != -1) {//设置取消按钮的显示状态
            mMarginView.setVisibility(mVisibility);
            mNegativeBtn.setVisibility(mVisibility);
        }
        // A null or empty text keeps the label from the layout. For example, the one-argument
        // newInstance sets neither button text, so both buttons keep their layout defaults.
        if (!TextUtils.isEmpty(mPositiveBtnText)) {
            mPositiveBtn.setText(mPositiveBtnText);
        }
        if (!TextUtils.isEmpty(mNegativeBtnText)) {
            mNegativeBtn.setText(mNegativeBtnText);
        }
        mContentTV.setText(mContent);
        // The listener runs before dismiss, while the checkbox is still on screen, so it can call
        // isChecked.
        mPositiveBtn.setOnClickListener((v) -> {//确定按钮点击事件
            if (mPositiveBtnListener != null) {
                mPositiveBtnListener.onClick(v);
            }
            dismiss();
        });
        mNegativeBtn.setOnClickListener((v) -> {//取消按钮点击事件
            if (mNegativeBtnListener != null) {
                mNegativeBtnListener.onClick(v);
            }
            dismiss();
        });

        return view;
    }

    /**
     * Reads the checkbox view directly, so it needs onCreateView to have run.
     */
    public boolean isChecked() {//返回不再提示复选框
        return mCheckBox.isChecked();
    }

    /**
     * Listeners live only in fields, not in the arguments, so a fragment the system recreates
     * starts with none. A click then only dismisses.
     */
    public void setPositiveBtnListener(PositiveBtnListener positiveBtnListener) {//设置确定按钮事件
        mPositiveBtnListener = positiveBtnListener;
    }

    public void setNegativeBtnListener(NegativeBtnListener negativeBtnListener) {//设置取消按钮事件
        mNegativeBtnListener = negativeBtnListener;
    }

    public interface PositiveBtnListener {//确定按钮点击事件接口
        void onClick(View view);
    }

    public interface NegativeBtnListener {//取消按钮点击事件接口
        void onClick(View view);
    }
}
