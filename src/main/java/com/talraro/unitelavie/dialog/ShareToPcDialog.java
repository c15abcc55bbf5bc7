/*
 * Shows the progress and outcome of sharing files to a PC. The caller puts the PC name, the file
 * list and the state into the arguments through the setters before showing. onCreate copies them
 * into fields, and onCreateView builds the title, the file list and the status area. refreshState
 * switches between a pushing layout with an abort button and a result layout with an icon, a
 * message and an OK button. The caller can call it again while the dialog is shown.
 * onSaveInstanceState and onViewStateRestored carry the state, the file count and the list text
 * across recreation.
 */
package com.talraro.unitelavie.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talraro.unitelavie.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class ShareToPcDialog extends AppCompatDialogFragment {
    private static final String TAG = "ShareToPcDialog";

    private static final String ARG_STATE = "ARG_STATE";//此次共享的状态
    private static final String ARG_FILE_COUNT = "ARG_FILE_COUNT";//当ARG_STATE=SUCCESS_WITH_FILE_COUNT时，很有用
    private static final String ARG_PC_NAME = "ARG_PC_NAME";//pc的设备名称
    private static final String ARG_CONTENT_LIST = "ARG_CONTENT_LIST";//共享的文件列表


    public static final int SUCCESS = 1;//共享完成
    public static final int SUCCESS_WITH_FILE_COUNT = 2;//共享中有无效文件
    public static final int PUSHING = 3;//共享中
    public static final int TIMEOUT = 4;//共享超时
    public static final int DISCONNECTION = 5;//共享时断开连接
    public static final int REJECTED = 6;//共享被拒绝
    public static final int INTERRUPT = 7;//共享到一半时共享中断
    public static final int INSUFFICIENT_STORAGE = 8;//共享因空间不足中断
    public static final int CANCEL_FROM_PC = 9;//共享在PC端中断



    /**
     * SOURCE retention makes this a lint-time check only; refreshState still accepts any int at
     * run time.
     */
    @IntDef({SUCCESS, SUCCESS_WITH_FILE_COUNT, PUSHING, TIMEOUT, DISCONNECTION,
            REJECTED, INTERRUPT, INSUFFICIENT_STORAGE,CANCEL_FROM_PC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface StateType {
    }

    private TextView mTitleTV;//共享title
    private TextView mContentTV;//共享内容
    private ImageView mStatusImg;//共享状态对应的图标
    private TextView mStatusTV;//共享状态文本
    private Button mNegativeBtn;//取消按钮，中断共享
    private Button mPositiveBtn;//确定按钮，共享完成后显示；没有完成时为隐藏状态。
    private LinearLayout mPushingLL;//共享中ui

    private int mState;//此次共享状态
    private int mFileCount;//文件数量，主要用于返回共享中存在无效文件时
    private String mPcName;//pc的设备名称
    private ArrayList<String> mContentList;//此次共享文件名称列表

    /**
     * Captured in onAttach and used to resolve string resources in refreshState.
     */
    private Activity mActivity;

    private ShareToPcDialog.NegativeBtnListener mNegativeBtnListener;//取消按钮点击事件

    /**
     * Shown at once (not on a later pass of the main loop), so the PC's answer, which can come
     * before that pass, finds the dialog to end.
     */
    public void show(FragmentManager fragmentManager) {
        super.showNow(fragmentManager, TAG);
    }

    /**
     * Adds to any existing arguments instead of replacing them, so calling this and setStateArg in
     * either order keeps both. The fragment manager rejects setArguments once the fragment's state
     * is saved, so call it before show.
     */
    public void setPcNameAndContentListArgs(String pcName, ArrayList<String> contentList) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(ARG_PC_NAME, pcName);
        bundle.putStringArrayList(ARG_CONTENT_LIST, contentList);
        setArguments(bundle);
    }

    public void setStateArg(int state) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt(ARG_STATE, state);
        setArguments(bundle);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes the host context is an Activity; any other context throws
        // ClassCastException.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialogTheme);
        setCancelable(false);
        if (getArguments() != null) {
            // Defaults to 0 when no state was set. 0 matches none of the constants, so
            // refreshState takes the result branch: cancel icon and OK button, with no status text
            // set.
            mState = getArguments().getInt(ARG_STATE);
            // -1 when no count was put in the arguments.
            mFileCount = getArguments().getInt(ARG_FILE_COUNT, -1);
            mPcName = getArguments().getString(ARG_PC_NAME);
            mContentList = getArguments().getStringArrayList(ARG_CONTENT_LIST);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_push_to_pc, container, false);
        mTitleTV = view.findViewById(R.id.dialog_push_to_pc_title);
        mContentTV = view.findViewById(R.id.dialog_push_to_pc_content);
        mStatusImg = view.findViewById(R.id.dialog_push_to_pc_status_img);
        mStatusTV = view.findViewById(R.id.dialog_push_to_pc_status);
        mNegativeBtn = view.findViewById(R.id.dialog_push_to_pc_negative);
        mPositiveBtn = view.findViewById(R.id.dialog_push_to_pc_positive);
        mPushingLL = view.findViewById(R.id.dialog_push_to_pc_status_pushingLL);

        mPositiveBtn.setOnClickListener((v) -> {//确定按钮点击事件
            dismiss();
        });
        mNegativeBtn.setOnClickListener((v) -> {//中断共享按钮点击事件
            if (mNegativeBtnListener != null) {
                mNegativeBtnListener.onClick(v);
            }
            dismiss();
        });
        // Must come after every findViewById above, because refreshState changes the visibility of
        // those views.
        refreshState(mState);
        // A null PC name is printed as the text "null" by string concatenation.
        mTitleTV.setText(mPcName + "に共有");
        // setPcNameAndContentListArgs must have supplied a non-null list; a null list makes
        // isEmpty throw. An empty list leaves the layout's content text.
        if (!mContentList.isEmpty()) {
            // 将共享文件名称逐行拼接后显示
            StringBuilder sb = new StringBuilder(mContentList.get(0));
            // For example, ["a.jpg", "b.pdf"] becomes "a.jpg\nb.pdf", one file name per line.
            for (int i = 1; i < mContentList.size(); i++) {
                sb.append("\n").append(mContentList.get(i));
            }
            mContentTV.setText(sb.toString());
        }
        return view;
    }

    /**
     * Only stores the value. The text changes at the next refreshState(SUCCESS_WITH_FILE_COUNT).
     */
    public void setFileCount(int fileCount) {
        mFileCount = fileCount;
    }

    /**
     * Touches the views, so it needs onCreateView to have run first. Both branches set every one
     * of the five views, so the result does not depend on the previous state.
     */
    public void refreshState(int state) {
        mState = state;
        if (state == PUSHING) {
            mPushingLL.setVisibility(View.VISIBLE);
            mStatusTV.setVisibility(View.GONE);
            mStatusImg.setVisibility(View.GONE);
            mPositiveBtn.setVisibility(View.GONE);
            mNegativeBtn.setVisibility(View.VISIBLE);
        } else {
            mPushingLL.setVisibility(View.GONE);
            mStatusTV.setVisibility(View.VISIBLE);
            mStatusImg.setVisibility(View.VISIBLE);
            mPositiveBtn.setVisibility(View.VISIBLE);
            mNegativeBtn.setVisibility(View.GONE);
            if (state == SUCCESS) {
                mStatusImg.setImageResource(R.mipmap.icon_check);
                mStatusTV.setText(mActivity.getString(R.string.label_share_dialog_done));
            } else if (state == SUCCESS_WITH_FILE_COUNT) {
                mStatusImg.setImageResource(R.mipmap.icon_check);
                // For example, a file count of 3 gives a message starting "3個の項目". If no count was
                // set, the number shown is -1.
                mStatusTV.setText(mFileCount + "個の項目。一部のファイルのみ共有に成功しました。共有しようとしたファイルが存在することを確認してください。");
            } else {
                // Every non-success, non-pushing state, including unknown values, gets the cancel
                // icon. Only the listed states set a message; any other value leaves the previous
                // text in place.
                mStatusImg.setImageResource(R.mipmap.icon_cancel);
                if (state == TIMEOUT) {
                    mStatusTV.setText("共有がタイムアウトしました。");
                } else if (state == DISCONNECTION) {
                    mStatusTV.setText("共有中に接続が切れました。");
                } else if (state == REJECTED) {
                    mStatusTV.setText("共有が拒否されました。");
                } else if (state == INTERRUPT) {
                    mStatusTV.setText("共有中に接続が切れました。");
                } else if (state == INSUFFICIENT_STORAGE) {
                    mStatusTV.setText("空き容量不足のため送信できません。十分な空き容量を確保してください。");
                } else if(state == CANCEL_FROM_PC){
                    mStatusTV.setText("共有先でキャンセルされたか問題が発生しました。ネットワークや容量をお確かめの上再度お試しください。");
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // State, file count and content text are saved so the status and file list come back
        // after recreation.
        outState.putInt("state", mState);
        outState.putInt("fileCount", mFileCount);
        // Saves the text as it is shown, so a list rebuilt from the arguments on recreation is
        // then overwritten by this saved text.
        outState.putString("content", mContentTV.getText().toString());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onCreateView, so the saved state and text override what onCreateView
            // built from the arguments. A missing "state" key reads as 0.
            mState = savedInstanceState.getInt("state");
            mFileCount = savedInstanceState.getInt("fileCount", -1);
            refreshState(mState);
            String contentText = savedInstanceState.getString("content");
            mContentTV.setText(contentText);
        }
    }

    /**
     * The listener is not saved, so after recreation the abort button only dismisses.
     */
    public void setNegativeBtnListener(ShareToPcDialog.NegativeBtnListener negativeBtnListener) {//设置取消按钮事件
        mNegativeBtnListener = negativeBtnListener;
    }

    public interface NegativeBtnListener {//取消按钮点击事件接口
        void onClick(View view);
    }
}
