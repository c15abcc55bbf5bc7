/*
 * Shows a titleless, non-cancelable dialog fragment with a message and an image spinning without
 * end. newInstance puts the message into the fragment arguments, onCreate reads it into a field,
 * and onCreateView inflates the layout, sets the text and starts the rotation. Because the message
 * travels in the arguments, it comes back when the system recreates the fragment.
 */
package com.talraro.unitelavie.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talraro.unitelavie.R;

public class LoadingDialog extends AppCompatDialogFragment {

    private static final String TAG = "LoadingDialog";

    private static final String ARG_CONTENT = "ARG_CONTENT";//参数tag

    private TextView mContentTV;//提示文本
    private ImageView mImageView;//旋转的加载的图片
    private String mContent;//提示文本内容


    public void show(FragmentManager fragmentManager) {
        // A fixed tag means every loading dialog is registered under the same name in the
        // FragmentManager.
        super.show(fragmentManager, TAG);
    }

    public static LoadingDialog newInstance(String content) {
        LoadingDialog loadingDialog = new LoadingDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CONTENT, content);
        loadingDialog.setArguments(bundle);
        return loadingDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialogTheme);
        // Back presses and taps outside do not close it, so the caller must dismiss it when the
        // work ends.
        setCancelable(false);

        // If the dialog was built without newInstance, mContent stays null and the text view shows
        // nothing.
        if (getArguments() != null) {
            mContent = getArguments().getString(ARG_CONTENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        mImageView = view.findViewById(R.id.dialog_tip_loading);
        mContentTV = view.findViewById(R.id.dialog_tip_content);

        mContentTV.setText(mContent);

        // Pivots of 0.5 relative to the view itself turn the image about its own centre.
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every 2000 ms. The linear interpolator keeps the speed constant, so the
        // repeats join without a visible pause.
        animation.setDuration(2000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        mImageView.startAnimation(animation);

        return view;
    }

}
