package com.lenovo.spacedeskmodule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Dialog for the sonar pen: its status, and the layout's buttons to turn it on or off and to
 * close (the dialog's own buttons are hidden). The pen helper starts each time the dialog opens
 * and stops when it is dismissed or cancelled.
 */
public class SADialogPreferenceSonarPen extends DialogPreference
{
	private Context mContext;

	private SAPenThirdParty mPenThirdParty;

	private SASettings mSettings;


	public SADialogPreferenceSonarPen(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;

		mPenThirdParty = new SAPenThirdParty();

		mSettings = SASettings.getInstance();
		if(mSettings.getSharedPreferences() == null)
			mSettings.setSharedPreferences(context.getApplicationContext());

		// hides the cancel/ok buttons at the bottom of the dialog
		setPositiveButtonText(null);
		setNegativeButtonText(null);

		setDialogLayoutResource(R.layout.dialog_preference_ktm_sonarpen);
	}

	@Override
	protected void onBindDialogView(View view)
	{
		// Started on each opening, as each dismissal stops it.
		mPenThirdParty.Start();

		// The dialog has no buttons of its own: its actions are the layout's buttons.
		TextView tvMain = view.findViewById(R.id.tvSonarPenMain);
		if(tvMain != null)
			tvMain.setText(GetTvMainText());

		Button btnEnableDisable = view.findViewById(R.id.btnSonarPenEnableDisable);
		if(btnEnableDisable != null)
		{
			btnEnableDisable.setText(mSettings.IsKtmSonarpenEnabled() ? R.string.display_dlg_sonarpen_disable : R.string.display_dlg_sonarpen_enable);
			btnEnableDisable.setOnClickListener(v -> onEnableDisable());
		}

		Button btnCancel = view.findViewById(R.id.btnSonarPenCancel);
		if(btnCancel != null)
			btnCancel.setOnClickListener(v -> onCancel());

		super.onBindDialogView(view);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Stopping before super.onDismiss releases the pen helper on every kind of dismissal.
		mPenThirdParty.Stop();

		super.onDismiss(dialog);
	}

	private void onEnableDisable()
	{
		// This toggles the current state. Only disabling shows a toast.
		if(mSettings.IsKtmSonarpenEnabled())
		{
			mSettings.EnableSonarPen(false);
			SAUtil.GuiMessageToastShow((Activity)mContext, getContext().getString(R.string.sonarPenToastSonarPenDisabled), Toast.LENGTH_SHORT);
		}
		else
		{
			mSettings.EnableSonarPen(true);
		}

		getDialog().dismiss();
	}

	private void onEnableDisablePalmRejection()
	{
		// It disables/enables palm rejection based on current value
		mSettings.EnableSonarPenPalmRejection(!mSettings.IsKtmSonarPenPalmRejectionEnabled());
		getDialog().dismiss();
	}

	private void onCalibrate()
	{
		if(mPenThirdParty.IsCalibrateAppInstalled())
		{
			// Manual calibration is forced before the calibrate app opens. If the app is missing,
			// its download is started instead.
			mPenThirdParty.ForceUsingManualCalibrate(true);
			mPenThirdParty.StartCalibrateApp();
		}
		else
		{
			mPenThirdParty.StartDownloadCalibrateApp();
		}

		getDialog().dismiss();
	}

	private void onVisitWebsite()
	{
	}

	private void onCancel()
	{
		mPenThirdParty.Stop();
		getDialog().dismiss();
	}

	private String GetTvMainText()
	{
		// Built as main text, a blank line, enabled or disabled status, then calibration state in
		// parentheses.
		String result = getContext().getString(R.string.sonarPenPrefMainText)
						+ "\n\n"
						+ (mSettings.IsKtmSonarpenEnabled() ?
						   getContext().getString(R.string.sonarPenPrefMainTextStatusEnabled)
						   :
						   getContext().getString(R.string.sonarPenPrefMainTextStatusDisabled))
						+ " ("
						+ (mPenThirdParty.IsUsingManualCalibrate() ?
						   getContext().getString(R.string.sonarPenPrefMainTextStatusEnabledCalibrated)
						   :
						   getContext().getString(R.string.sonarPenPrefMainTextStatusEnabledNotCalibrated))
						+")"
						;

		return result;
	}
}
