/*
 * Dialog for entering an IPv4 address in four fields, with a spinner of recent addresses that
 * fills them. onCreate inflates the layout and sets the positive button text by whether discovery
 * is enabled in SASettings. It also wires the stored click listeners and adds per-field watchers
 * that clear an over-range octet or move focus to the next field. Callers read the result through
 * getIpAddressInput and isIpAddressInputValid. Both read the fields onCreate looks up, so they
 * work only after the dialog has been shown.
 */
package com.lenovo.spacedeskmodule;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;
import java.util.regex.Pattern;

class SADialogIpAdd extends Dialog{

    private Context mContext;
    private View.OnClickListener mPositiveOnClick;
    private View.OnClickListener mNegativeOnClick;
    private SASettings mSettings;
    /**
     * Filled in onCreate; all four entries stay null until then.
     */
    private EditText[] mEditTextIpInputs = new EditText[4];

    /**
     * Gives the SASettings singleton preferences from the application context if it has none,
     * since onCreate reads the discovery flag and recent list through it.
     */
    public SADialogIpAdd(Context context){
        super(context);
        mContext = context;
        mSettings = SASettings.getInstance();
        if(mSettings.getSharedPreferences() == null){
            mSettings.setSharedPreferences(mContext.getApplicationContext());
        }
    }

    public void setPositiveButtonOnClick(View.OnClickListener onClick){
        mPositiveOnClick = onClick;
    }
    public void setNegativeButtonOnClick(View.OnClickListener onClick){
        mNegativeOnClick = onClick;
    }

    /**
     * matches requires the whole joined string to fit Patterns.IP_ADDRESS, so an empty field,
     * giving for example "192..1.10", fails.
     */
    public boolean isIpAddressInputValid(){
        String ipAddress = getIpAddressInput();

        Pattern p = Patterns.IP_ADDRESS;

        if (p.matcher(ipAddress).matches())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String getIpAddressInput()
    {
        String ipAddress = mEditTextIpInputs[0].getText().toString() + "." +
                mEditTextIpInputs[1].getText().toString() + "." +
                mEditTextIpInputs[2].getText().toString() + "." +
                mEditTextIpInputs[3].getText().toString();
        ipAddress = ipAddress.replaceAll("\\s+","");
        return ipAddress;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_ip);

        Button button = findViewById(R.id.btnPositiveDlg);
        if(button != null){
            // The positive button's text depends on whether discovery is enabled.
            String posBtnText = mSettings.IsDiscoveryEnabled() ? mContext.getString(R.string.dlg_add_ip_btn_pos) :
                    mContext.getString(R.string.dlg_add_ip_btn_pos_discovery_off);
            button.setText(posBtnText);
            button.setOnClickListener(mPositiveOnClick);
        }
        button = findViewById(R.id.btnNegativeDlg);
        if(button != null){
            button.setOnClickListener(mNegativeOnClick);
        }

        mEditTextIpInputs[0] = findViewById(R.id.etIp1);
        mEditTextIpInputs[1] = findViewById(R.id.etIp2);
        mEditTextIpInputs[2] = findViewById(R.id.etIp3);
        mEditTextIpInputs[3] = findViewById(R.id.etIp4);

        // Each watcher captures its own index, so focus moves from field i to field (i+1) % 4, and
        // the last field wraps back to the first.
        for (int i = 0; i < mEditTextIpInputs.length; i++)
        {
            // declare index local variable for usage in anonymous class scope
            final int index = i;
            mEditTextIpInputs[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Only a third character triggers the check: "256" is cleared and "192" moves
                    // focus on, while shorter input stays in place.
                    if(s.length() == 3){
                        if(Integer.parseInt(s.toString()) > 255){
                            s.clear();
                        }else {
                            // request focus on next field
                            mEditTextIpInputs[(index+1) % 4].requestFocus();
                        }
                    }
                }
            });
        }

        initializeRecentIpSpinner();
    }

    /**
     * With no recent addresses the spinner is hidden and an empty-list label is shown instead;
     * INVISIBLE keeps the spinner's space in the layout.
     */
    private void initializeRecentIpSpinner(){
        List<String> recentList = mSettings.getRecentIpAddressList();
        Spinner spinner = findViewById(R.id.spinnerRecentIp);

        if(spinner != null && recentList.size() == 0)
        {
            View textViewListEmpty = findViewById(R.id.tvListEmpty);
            if (textViewListEmpty != null) {
                textViewListEmpty.setVisibility(View.VISIBLE);
            }
            spinner.setVisibility(View.INVISIBLE);
            return;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext.getApplicationContext(),
                android.R.layout.simple_spinner_item, recentList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        if (spinner != null) {
            spinner.setAdapter(dataAdapter);
            // A spinner reports its first selection once laid out, so the fields start with the
            // first recent address. Choosing another address splits it on literal dots (escaped
            // for the regex) into the four fields, where the watchers above may move focus as
            // three-digit parts arrive.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    String recentIp = recentList.get(position);
                    String[] ips = recentIp.split("\\.");
                    mEditTextIpInputs[0].setText(ips[0]);
                    mEditTextIpInputs[1].setText(ips[1]);
                    mEditTextIpInputs[2].setText(ips[2]);
                    mEditTextIpInputs[3].setText(ips[3]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }
            });
        }
    }
}
