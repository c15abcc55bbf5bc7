/*
 * Lets the user rename the local device in a non-cancelable dialog. An InputFilter rejects
 * forbidden characters as they are typed, and a clear icon appears while there is text. The OK
 * handler then checks, in order, for an empty or all-whitespace name and for a duplicate among the
 * online machines and then the group's machines. Only a name that passes every check is saved
 * through AppSettingBroker, after which the optional listener runs and the dialog closes. Any
 * failed check shows a message in mErrorTV and keeps the dialog open.
 */
package com.talraro.unitelavie.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talraro.unitelavie.R;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.core.brokers.AppSettingBroker;
import com.talraro.unitelavie.service.core.brokers.MachineBroker;
import com.talraro.unitelavie.utils.DeviceUtils;

import java.util.regex.Pattern;

public class UpdateNameDialog extends AppCompatDialogFragment{

    private static final String TAG = "UpdateNameDialog";

    private Button mNegativeBtn;

    private Button mPositiveBtn;

    private EditText mInputET;

    private ImageView mClearIV;

    private TextView mCurrentNameTV;

    private TextView mErrorTV;

    private PositiveBtnListener mPositiveBtnListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.AppDialogTheme);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_update_name, container, false);
        mNegativeBtn = view.findViewById(R.id.dialog_update_name_cancel);
        mPositiveBtn = view.findViewById(R.id.dialog_update_name_ok);
        mInputET = view.findViewById(R.id.dialog_update_name_input);
        mClearIV = view.findViewById(R.id.dialog_update_name_clear);
        mCurrentNameTV = view.findViewById(R.id.dialog_update_name_current);
        mErrorTV = view.findViewById(R.id.dialog_update_name_error);

        // Shows the current name so the user can compare it with the new one.
        mCurrentNameTV.setText(DeviceUtils.getLocalMachineName());

        // Runs on every edit. Returning "" drops the inserted text and returning null accepts it
        // unchanged.
        InputFilter inputFilter = (source, start, end, dest, dstart, dend) -> {

            Pattern pattern = Pattern.compile("[&*|:<>/?\"]");

            boolean findResult = pattern.matcher(source.toString()).find();

            // The check looks only at the inserted source, so pasting "a<b" rejects all three
            // characters, not just '<'.
            if (findResult) {
                mErrorTV.setVisibility(View.VISIBLE);
                mErrorTV.setText("このデバイスの名前は使えません。");
                return "";
            } else if (source.toString().contains("\\")) {
                mErrorTV.setVisibility(View.VISIBLE);
                mErrorTV.setText("このデバイスの名前は使えません。");
                return "";
            } else {
                mErrorTV.setVisibility(View.GONE);
                // Accepted input, including deletions whose source is empty, hides any earlier
                // error, including errors set by the OK handler.
                return null;
            }
        };

        // LengthFilter comes first and caps the text at 16 chars before the character filter sees
        // what is left.
        mInputET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16), inputFilter});
        mInputET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon appears only while there is text to clear.
                if (s.length() == 0) {
                    mClearIV.setVisibility(View.GONE);
                } else {
                    mClearIV.setVisibility(View.VISIBLE);
                }
            }
        });

        mClearIV.setOnClickListener((v) -> {
            mInputET.getText().clear();
        });

        mNegativeBtn.setOnClickListener((v) -> {
            dismiss();
        });

        mPositiveBtn.setOnClickListener((v) -> {
            String name = mInputET.getText().toString();

            // Covers "" only. A name made only of spaces gets past here and is caught by the loop
            // below.
            if (TextUtils.isEmpty(name)) {
                mErrorTV.setVisibility(View.VISIBLE);
                mErrorTV.setText("デバイスの名前を入力してください。");
                return;
            }

            // The loop leaves checkResult true only if every char is whitespace. For " a", index 1
            // gives false and the loop breaks; for "  " it stays true. Empty names never reach
            // this point, so the initial false is never the final result.
            boolean checkResult = false;

            for (int i = 0; i < name.length(); i++) {
                checkResult = Character.isWhitespace(name.charAt(i));
                if (!checkResult) {
                    break;
                }
            }

            if (checkResult) {
                mErrorTV.setVisibility(View.VISIBLE);
                mErrorTV.setText("デバイスの名前を入力してください。");
                return;
            }

            // 本体重複チェック
            for (MachineInfo machineInfo : MachineBroker.getInstance().getOnlineMachineInfo()) {
                // A null name in either list stops the rename with a generic error message,
                // without going on to compare the remaining entries.
                String machineName = machineInfo.getName();
                if (machineName == null) {
                    mErrorTV.setVisibility(View.VISIBLE);
                    mErrorTV.setText("デバイス名を更新する際に、問題発生しました。");
                    return;
                }
                // The comparison is exact and case-sensitive, so "Tab" and "tab" count as
                // different names.
                if (machineName.equals(name)) {
                    mErrorTV.setVisibility(View.VISIBLE);
                    mErrorTV.setText("同じ名前のデバイスがすでにグループ内に存在しています。ほかの名前を入力してください。");
                    return;
                }
            }

            // Mcs重複チェック
            for (MachineInfo machineInfo : AppSettingBroker.getInstance().getGroupInfo().getMachines()) {
                // The same checks are repeated against the machine list from the stored group
                // info.
                String machineName = machineInfo.getName();
                if (machineName == null) {
                    mErrorTV.setVisibility(View.VISIBLE);
                    mErrorTV.setText("デバイス名を更新する際に、問題発生しました。");
                    return;
                }
                if (machineName.equals(name)) {
                    mErrorTV.setVisibility(View.VISIBLE);
                    mErrorTV.setText("同じ名前のデバイスがすでにグループ内に存在しています。ほかの名前を入力してください。");
                    return;
                }
            }

            // The name is persisted only after both duplicate scans finish without a match.
            AppSettingBroker.getInstance().setLocalMachineName(name);

            if (mPositiveBtnListener != null) {
                mPositiveBtnListener.onClick(v);
            }
            dismiss();
        });
        
        return view;
    }

    public void show(FragmentManager manager) {
        super.show(manager, TAG);
    }

    public void setPositiveBtnListener(PositiveBtnListener positiveBtnListener) {
        mPositiveBtnListener = positiveBtnListener;
    }

    public interface PositiveBtnListener {
        void onClick(View v);
    }

}
