/*
 * Lets the user enter an automatic-connect IPv4 address in four separate boxes. When the dialog
 * view is bound, each box gets a watcher that checks a full three-digit octet and moves focus on,
 * and the boxes are prefilled from the address held by the settings singleton. Pressing the
 * positive button joins the boxes with dots, strips whitespace and checks the result against the
 * platform's IP address pattern. If it matches, the address is written to the default shared
 * preferences; a toast reports the outcome either way.
 */
package com.lenovo.spacedeskmodule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class SADialogPreferenceAutomaticConnectIp extends DialogPreference
{
	private final Context mContext;
	private EditText EditTextIpBox1, EditTextIpBox2, EditTextIpBox3, EditTextIpBox4;
	private final SASettings mSettings;

	public SADialogPreferenceAutomaticConnectIp(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;

		// Shared preferences are attached to the singleton only when it has none, so an existing
		// set is kept.
		mSettings = SASettings.getInstance();
		if (mSettings.getSharedPreferences() == null)
			mSettings.setSharedPreferences(context.getApplicationContext());

		setDialogLayoutResource(R.layout.dialog_preference_autoconnect_ip_edittext);
	}

	@Override
	protected void onBindDialogView(View view)
	{
		EditTextIpBox1 = (EditText) view.findViewById(R.id.edit1);
		EditTextIpBox2 = (EditText) view.findViewById(R.id.edit2);
		EditTextIpBox3 = (EditText) view.findViewById(R.id.edit3);
		EditTextIpBox4 = (EditText) view.findViewById(R.id.edit4);

		EditText[] EditTextIpBoxesArray = {EditTextIpBox1,EditTextIpBox2,EditTextIpBox3,EditTextIpBox4};

		for(int i = 0 ; i < 4 ; i++)
		{
			// Copy of the loop index for the anonymous watcher, which can only capture effectively
			// final locals.
			final int tempFinalCount = i;
			EditTextIpBoxesArray[i].addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s)
				{
					// Only a full three-digit entry is checked: "256" is cleared, "192" moves
					// focus to the next box, and the modulo wraps the fourth box back to the
					// first, as (3 + 1) % 4 is 0.
					if(s.length() == 3)
					{
						if(Integer.parseInt( s.toString() ) > 255)
							s.clear();
						else
							EditTextIpBoxesArray[ (tempFinalCount + 1) % 4].requestFocus();
					}
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}

		String ip = mSettings.getAutoConnectIP();

		if (null != ip && !ip.equals(""))
		{
			EditTextIpBox1.setText(ip.split("\\.")[0]);
			EditTextIpBox2.setText(ip.split("\\.")[1]);
			EditTextIpBox3.setText(ip.split("\\.")[2]);
			EditTextIpBox4.setText(ip.split("\\.")[3]);
		}

		super.onBindDialogView(view);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(which!=DialogInterface.BUTTON_POSITIVE)
			return;

		// The boxes are only assigned in onBindDialogView, so they are null if the dialog view was
		// never bound.
		if (EditTextIpBox1 == null || EditTextIpBox2 == null || EditTextIpBox3 == null || EditTextIpBox4 == null)
		{
			SAUtil.GuiMessageToastShow((Activity) mContext, mContext.getResources().getString(R.string.toastTxtAutoConIpNotSaved), Toast.LENGTH_SHORT);
			return;
		}

		String IPEntered = EditTextIpBox1.getText().toString() + "." + EditTextIpBox2.getText().toString() +
						   "." + EditTextIpBox3.getText().toString() + "." + EditTextIpBox4.getText().toString();

		IPEntered = IPEntered.replaceAll("\\s+","");

		if (Patterns.IP_ADDRESS.matcher(IPEntered).matches() == true)
		{
			SAUtil.GuiMessageToastShow((Activity) mContext, mContext.getResources().getString(R.string.toastTxtAutoConIpSaved), Toast.LENGTH_SHORT);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
			SharedPreferences.Editor mPreferencesEditor = prefs.edit();
			mPreferencesEditor.putString((mContext.getString(R.string.pref_key_auto_connect_ip)), IPEntered);
			mPreferencesEditor.apply();
		}
		else
			SAUtil.GuiMessageToastShow((Activity) mContext, mContext.getResources().getString(R.string.toastTxtInvalidIp), Toast.LENGTH_SHORT);
	}
}
