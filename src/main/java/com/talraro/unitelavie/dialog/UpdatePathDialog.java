/*
 * Lets the user choose where files are saved. The dialog shows the current save path, opens the
 * system folder picker when Update is clicked, and turns the picked folder into a file path with a
 * "UniteLavie" subfolder. That choice is held only in mCurrentPath until OK is pressed. OK creates
 * the directory, stores the path in SharedPreferences, and passes it to the listener. Cancel
 * closes the dialog without storing anything.
 */
package com.talraro.unitelavie.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.R;
import com.talraro.unitelavie.utils.FileUtils;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;
import com.talraro.unitelavie.utils.UriToFilePathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UpdatePathDialog extends AppCompatDialogFragment{

    /**
     * Request code that onActivityResult uses to recognise the folder-picker result.
     */
    private static final int ACTION_OPEN_DOCUMENT_TREE_REQUEST = 1024;

    private static final String TAG = "UpdatePathDialog";

    private Button mPositiveBtn;

    private Button mNegativeBtn;

    private Button mUpdateBtn;

    private TextView mCurrentPathTV;

    private String mCurrentPath;

    private Activity mActivity;

    private PositiveBtnListener mPositiveBtnListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is cast to Activity. A context that is not an Activity fails here with
        // ClassCastException.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.AppDialogTheme);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_update_path, container, false);
        mPositiveBtn = view.findViewById(R.id.dialog_update_path_ok);
        mNegativeBtn = view.findViewById(R.id.dialog_update_path_cancel);
        mUpdateBtn = view.findViewById(R.id.dialog_update_path_update);
        mCurrentPathTV = view.findViewById(R.id.dialog_update_path_current);

        // Starts from the currently configured save path each time the view is created.
        mCurrentPath = FileUtils.getSavePath(mActivity);
        mCurrentPathTV.setText(mCurrentPath);

        mNegativeBtn.setOnClickListener((v) -> {
            dismiss();
        });

        mUpdateBtn.setOnClickListener((v) -> {
            // The initial URI suggests the folder where the picker should open.
            Uri extraInitialUri = FileUtils.createExtraInitialUri(mActivity);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, extraInitialUri);
            startActivityForResult(intent, ACTION_OPEN_DOCUMENT_TREE_REQUEST);
        });

        mPositiveBtn.setOnClickListener((v) -> {
            try {
                // createDirectories also creates missing parents and succeeds without error if the
                // directory already exists.
                Files.createDirectories(Paths.get(mCurrentPath));
            } catch (IOException e) {
                Log.i(TAG, Log.getStackTraceString(e));
                // If creation fails, the dialog falls back to the configured save path, and that
                // path is what gets stored below.
                mCurrentPath = FileUtils.getSavePath(mActivity);
                mCurrentPathTV.setText(mCurrentPath);
            }
            // This happens on both branches, so the stored value is either the picked path or the
            // configured fallback.
            SharedPreferencesUtil.putString(mActivity, Constants.SAVE_PATH_KEY, mCurrentPath);
            if (mPositiveBtnListener != null) {
                mPositiveBtnListener.onClick(v, mCurrentPath);
            }
            dismiss();
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any response with this request code and non-null data is processed.
        if ((requestCode == ACTION_OPEN_DOCUMENT_TREE_REQUEST) && (data != null)) {
            Uri treeUri = data.getData();
            Log.i(TAG, "uri is: " + treeUri);
            // The picker returns a tree URI, which is turned into a document URI for its root
            // before it is converted to a file path.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            String path = UriToFilePathUtil.getPath(mActivity, docUri);

            // An empty result means the folder could not be mapped to a file path. A toast is
            // shown and mCurrentPath stays unchanged.
            if (TextUtils.isEmpty(path)) {
                Toast.makeText(mActivity, "外部ストレージを保存先に指定することはできません。", Toast.LENGTH_SHORT).show();
                return;
            }
            // For example, a picked "/storage/emulated/0/Download" becomes
            // "/storage/emulated/0/Download/UniteLavie".
            mCurrentPath = path + File.separator + "UniteLavie";
            mCurrentPathTV.setText(mCurrentPath);
            Log.i(TAG, "current path is: " + mCurrentPath);
        }
    }

    public void show(FragmentManager manager) {
        super.show(manager, TAG);
    }

    public void setPositiveBtnListener(PositiveBtnListener positiveBtnListener) {
        mPositiveBtnListener = positiveBtnListener;
    }

    public interface PositiveBtnListener {
        void onClick(View v, String path);
    }
}
