/*
 * Custom dialog with a title, a message, up to two buttons and an optional check box, shown in one
 * of two branding layouts. The constructor and setters only store values. onCreate, run on first
 * show, picks the layout and applies cancelability, texts and click listeners, so setters must be
 * called before show to take effect. A null button text hides and disables that button, and the
 * check box is shown only when non-empty text was set. getCheckBoxIsChecked reads the box back
 * from the view.
 */
package com.lenovo.spacedeskmodule;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

class SADialog extends Dialog{

    private boolean mCancelable = true;
    private View.OnClickListener mPositiveOnClick;
    private View.OnClickListener mNegativeOnClick;
    private final String mTitle;
    private final String mMessage;
    private final String mPosBtnText;
    private final String mNegBtnText;
    /**
     * Starts as the empty string and never becomes null, which the equals test in onCreate relies
     * on.
     */
    private String mChkText;
    /**
     * Chooses the layout in onCreate: the branded one without a window title, or the plain Android
     * one.
     */
    private final CONST.GuiDialogBrandingType mGuiDialogBrandingType;


    public SADialog(Context context, CONST.GuiDialogBrandingType guiDialogBrandingType,
                    String titleText, String messageText, String posBtnText, String negBtnText)
    {
        super(context);
        this.mGuiDialogBrandingType = guiDialogBrandingType;
        this.mTitle = titleText;
        this.mMessage = messageText;
        this.mPosBtnText = posBtnText;
        this.mNegBtnText = negBtnText;
        this.mChkText = "";
    }

    public void setPositiveButtonOnClick(View.OnClickListener onClick){
        mPositiveOnClick = onClick;
    }

    public void setNegativeButtonOnClick(View.OnClickListener onClick){
        mNegativeOnClick = onClick;
    }

    // only stores the value, it is applied in onCreate
    @Override
    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    public void setCheckBoxText(String chkText)
    {
        if(chkText == null) return;

        mChkText = chkText;
    }

    /**
     * Reports false when the box is missing from the layout or hidden with GONE.
     */
    public boolean getCheckBoxIsChecked()
    {
        CheckBox mChkDontShowCheckBox = findViewById(R.id.chkDlgMain);
        
        if(mChkDontShowCheckBox != null && mChkDontShowCheckBox.getVisibility() == View.GONE)
            return false;
            
        return mChkDontShowCheckBox != null && mChkDontShowCheckBox.isChecked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(mGuiDialogBrandingType == CONST.GuiDialogBrandingType.spacedesk)
        {
            InitializeBrandingSpacedesk();
        }
        else
        {
            InitializeBrandingAndroidOS();
        }

        // Applies the stored flag after the layout is set, so a setCancelable call made before
        // show takes effect.
        super.setCancelable(mCancelable);

        Button btnPositive = findViewById(R.id.btnPositiveDlg);
        if (mPosBtnText == null && btnPositive != null)
        {
            // if positive text is null we disable the button
            btnPositive.setVisibility(View.GONE);
            btnPositive.setEnabled(false);
        }
        else if (btnPositive != null)
        {
            btnPositive.setText(mPosBtnText);
            btnPositive.setOnClickListener(mPositiveOnClick);
        }

        Button btnNegative = findViewById(R.id.btnNegativeDlg);
        if (mNegBtnText == null && btnNegative != null)
        {
            // if negative text is null we disable the button
            btnNegative.setVisibility(View.GONE);
            btnNegative.setEnabled(false);
        }
        else if(btnNegative != null)
        {
            btnNegative.setText(mNegBtnText);
            btnNegative.setOnClickListener(mNegativeOnClick);
        }

        TextView tvMessage = findViewById(R.id.tvTextDlg);
        if (tvMessage != null)
        {
            tvMessage.setText(mMessage);
        }

        TextView tvTitle = findViewById(R.id.tvTitleDlg);
        if (tvTitle != null)
        {
            tvTitle.setText(mTitle);
        }

        // The box is reset to unchecked each time onCreate shows it.
        if (!mChkText.equals(""))
        {
            CheckBox mChkDontShowCheckBox = findViewById(R.id.chkDlgMain);

            if(mChkDontShowCheckBox != null)
            {
                mChkDontShowCheckBox.setText(mChkText);
                mChkDontShowCheckBox.setVisibility(View.VISIBLE);
                mChkDontShowCheckBox.setChecked(false);
            }
        }
    }

    /**
     * requestWindowFeature must come before setContentView, otherwise the window rejects the
     * feature request once content exists.
     */
    private void InitializeBrandingSpacedesk()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_main_branding_spacedesk);
    }

    private void InitializeBrandingAndroidOS()
    {
        setContentView(R.layout.dialog_main_branding_android_os);
    }
}
