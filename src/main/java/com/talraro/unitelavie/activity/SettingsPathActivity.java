/*
 * Shows the current save path from FileUtils and opens UpdatePathDialog to change it; the dialog's
 * positive callback writes the chosen path into the label. After the activity is recreated,
 * onRestoreInstanceState finds the existing dialog by tag and reattaches that callback.
 */
package com.talraro.unitelavie.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.talraro.unitelavie.R;
import com.talraro.unitelavie.dialog.UpdatePathDialog;
import com.talraro.unitelavie.utils.FileUtils;

public class SettingsPathActivity extends BaseActivity {

    private static final String TAG = "SettingsPathActivity";

    private TextView mCurrentPathTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_path, BACK);

        setTitle(getString(R.string.menu_settings_sharing));

        mCurrentPathTV = findViewById(R.id.activity_settings_path_current);
        mCurrentPathTV.setText(FileUtils.getSavePath(this));

        View updatePathBtn = findViewById(R.id.activity_settings_path_update);
        updatePathBtn.setOnClickListener(v -> {
            UpdatePathDialog dialog = new UpdatePathDialog();
            // The path passed by the dialog only updates the label here; this activity stores
            // nothing itself.
            dialog.setPositiveBtnListener((view, path) -> mCurrentPathTV.setText(path));
            dialog.show(getSupportFragmentManager());
        });
    }

    /**
     * A dialog fragment rebuilt by the framework has no listener set through a setter, so the
     * label update is reattached here; without this step, confirming the dialog after recreation
     * would leave the label stale.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        UpdatePathDialog dialog = (UpdatePathDialog) fm.findFragmentByTag("UpdatePathDialog");
        if (dialog != null) {
            Log.i(TAG, "restore dialog");
            dialog.setPositiveBtnListener((view, path) -> mCurrentPathTV.setText(path));
        }
    }
}
