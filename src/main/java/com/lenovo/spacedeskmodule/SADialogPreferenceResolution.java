/*
 * Edits a custom display resolution as a width and a height, with a spinner of preset sizes that
 * fills in both boxes. Each time the dialog view is bound, the preset list is rebuilt from the
 * settings singleton's custom list, keeping only sizes that fit within the device's native
 * resolution. The bounds run from 320 x 240 up to that native size, and the boxes are then loaded
 * with the saved custom resolution. Pressing the positive button runs the checks in order and
 * saves both values to the settings singleton only if all of them pass.
 */
package com.lenovo.spacedeskmodule;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

class SADialogPreferenceResolution extends DialogPreference
{
	private Context mContext;

	private EditText mEtResX, mEtResY;
	private Spinner mSpinnerRes;
	private List<String> mSpinnerResList = new ArrayList<String>();

	private SASettings mSettings;
	private int mMinResX, mMinResY;
	private int mMaxResX, mMaxResY;
	private double mAspectRatio;

	public SADialogPreferenceResolution(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;

		mSettings = SASettings.getInstance();
		if (mSettings.getSharedPreferences() == null)
			mSettings.setSharedPreferences(context.getApplicationContext());

		setDialogLayoutResource(R.layout.dialog_preference_custom_resolutions);
	}

	@Override
	protected void onBindDialogView(View view)
	{
		// Native aspect ratio, compared exactly with each preset's ratio in SetupResolutionData,
		// so it must be set before that call.
		mAspectRatio = (double) mSettings.getNativeResX() / mSettings.getNativeResY();
		SetupResolutionData();

		mEtResX = view.findViewById(R.id.etPrefResX);
		mEtResY = view.findViewById(R.id.etPrefResY);

		if(mEtResX != null)
			SetupEditTextForResolution(mEtResX);

		if(mEtResY != null)
			SetupEditTextForResolution(mEtResY);

		mSpinnerRes = view.findViewById(R.id.spinnerPrefRes);
		if(mSpinnerRes!=null)
		{
			// The placeholder sits at position 0, which the listener ignores; SetupResolutionData
			// creates a fresh list on each bind, so the placeholder is not added twice.
			mSpinnerResList.add(0,mContext.getString(R.string.spResFirstElement));

			ArrayAdapter<String> spinnerResArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, mSpinnerResList);
			mSpinnerRes.setAdapter(spinnerResArrayAdapter);
			mSpinnerRes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
				{
					if(position!=0&&mSpinnerRes.getAdapter().getItem(position)!=null)
					{
						// A starred item such as "*1280 x 720" loses its star, is split on "x" and
						// trimmed, giving "1280" and "720".
						String spinnerValueSelected_ResolutionX = mSpinnerRes.getAdapter().getItem(position).toString().replace("*", "").split("x")[0].trim();
						String spinnerValueSelected_ResolutionY = mSpinnerRes.getAdapter().getItem(position).toString().replace("*", "").split("x")[1].trim();

						if (mEtResX != null)
							mEtResX.setText(spinnerValueSelected_ResolutionX);

						if (mEtResY != null)
							mEtResY.setText(spinnerValueSelected_ResolutionY);

						// Going back to the placeholder lets the same preset be picked again,
						// because the listener only fires when the selection changes.
						mSpinnerRes.setSelection(0);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0){}
			});
		}

		// Runs after the spinner setup so the boxes show the saved custom resolution when the
		// dialog opens.
		LoadResolutions();

		super.onBindDialogView(view);
	}

	private void SetupResolutionData()
	{
		int deviceResX = mSettings.getNativeResX();
		int deviceResY = mSettings.getNativeResY();

		mSpinnerResList = new ArrayList<String>();
		// Reads custom-list entries 0 to 28 and keeps each one no larger than native in both axes,
		// except the native size itself.
		for (int i = 0; i <= 28; i++)
		{
			if (mSettings.getCustomListResX(i) <= deviceResX && mSettings.getCustomListResY(i) <= deviceResY &&
				!(mSettings.getCustomListResX(i) == deviceResX && mSettings.getCustomListResY(i) == deviceResY))
			{
				String resolutionItem = mSettings.getCustomListResX(i) + " x " + mSettings.getCustomListResY(i);

				double resAspectRatio = 0;
				// A zero height leaves the ratio at 0 and avoids dividing by zero.
				if (mSettings.getCustomListResY(i) != 0)
					resAspectRatio = (double) mSettings.getCustomListResX(i) / mSettings.getCustomListResY(i);

				// Presets with exactly the native ratio are starred: on a 1920 x 1080 display,
				// 1280 x 720 gives the same quotient and is shown as "*1280 x 720".
				if (Double.compare(resAspectRatio, mAspectRatio) == 0)
					resolutionItem = "*" + resolutionItem;

				mSpinnerResList.add(resolutionItem);
			}
		}

		// Bounds used by onClick: the minimum is fixed and the maximum is the native resolution.
		mMinResX = 320;
		mMinResY = 240;
		mMaxResX = deviceResX;
		mMaxResY = deviceResY;
	}

	private void LoadResolutions()
	{
		if (mEtResX != null)
			mEtResX.setText(Integer.toString(mSettings.getCustomResX()));

		if (mEtResY != null)
			mEtResY.setText(Integer.toString(mSettings.getCustomResY()));
	}

	private void SaveResolutions()
	{
		if (mEtResX != null)
			mSettings.setCustomResX(mEtResX.getText().toString().trim());

		if (mEtResY != null)
			mSettings.setCustomResY(mEtResY.getText().toString().trim());
	}

	private void SetupEditTextForResolution(EditText t)
	{
		InputFilter[] filters = new InputFilter[1];
		// Four digits at most, so values up to 9999 can be typed.
		filters[0] = new InputFilter.LengthFilter(4);
		t.setInputType(InputType.TYPE_CLASS_NUMBER);
		t.setFilters(filters);

		t.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s)
			{
				if (s.toString().equals(""))
					return;

				// Any non-digit character, for example in pasted text, clears the whole entry
				// rather than just that character.
				for(int i = 0; i< s.toString().length(); i++)
				{
					if(!Character.isDigit(s.toString().charAt(i)))
					{
						s.clear();
						return;
					}
				}
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			// Checks run in this order, and each failure shows its toast and returns, leaving the
			// saved values unchanged: empty, odd, not a number, above native, below the minimum.
			if (mEtResX.getText().toString().equals("") || mEtResY.getText().toString().equals(""))
			{
				Toast.makeText(mContext,R.string.prefDlgResValidationFailedTxtEmpty,Toast.LENGTH_SHORT).show();
				return;
			}

			try
			{
				// Both values must be even, so 1281 x 720 is rejected; a parse failure here is
				// caught below, and the later parses only see text that has already parsed.
				if (Integer.parseInt(mEtResX.getText().toString()) % 2 != 0 || Integer.parseInt(mEtResY.getText().toString()) % 2 != 0)
				{
					Toast.makeText(mContext,R.string.prefDlgResValidationFailedTxtMultiple,Toast.LENGTH_SHORT).show();
					return;
				}
			}
			catch(NumberFormatException e)
			{
				Toast.makeText(mContext,R.string.prefDlgResValidationFailedTxtNumeric,Toast.LENGTH_SHORT).show();
				return;
			}

			if (Integer.parseInt(mEtResX.getText().toString()) > mMaxResX || Integer.parseInt(mEtResY.getText().toString()) > mMaxResY)
			{
				Toast.makeText(mContext,
					mContext.getString(R.string.prefDlgResValidationFailedTxtBigger) + mMaxResX + " x " + mMaxResY +
					mContext.getString(R.string.prefDlgResValidationFailedTxtNative), Toast.LENGTH_SHORT).show();
				return;
			}

			if (Integer.parseInt(mEtResX.getText().toString()) < mMinResX || Integer.parseInt(mEtResY.getText().toString()) < mMinResY)
			{
				Toast.makeText(mContext,
					mContext.getString(R.string.prefDlgResValidationFailedTxtSmaller) + mMinResX + " x " + mMinResY, Toast.LENGTH_SHORT).show();
				return;
			}

			// Values are saved as trimmed text; the settings singleton receives strings, not
			// parsed numbers.
			SaveResolutions();
			Toast.makeText(mContext,R.string.prefDlgResValidationTxtChangesApplied,Toast.LENGTH_SHORT).show();

			// The exact minimum of 320 x 240 is accepted and saved, but it also gets a longer
			// extra notice.
			if (Integer.parseInt(mEtResX.getText().toString()) == mMinResX && Integer.parseInt(mEtResY.getText().toString()) == mMinResY)
			{
				Toast.makeText(mContext, mMinResX + " x " + mMinResY + " - " +
					mContext.getString(R.string.prefDlgResValidationFailedTxtSmallestWin81), Toast.LENGTH_LONG).show();
			}

			dialog.dismiss();
		}
		else
		if (which == DialogInterface.BUTTON_NEGATIVE)
		{
			Toast.makeText(mContext,R.string.prefDlgResTxtAborted,Toast.LENGTH_SHORT).show();

			dialog.dismiss();
		}
	}
}
