/*
 * Holds the discovered host's info, answers whether that host offers the pen and audio features,
 * and shows a one-time notice when the pen feature is missing.
 */
package com.lenovo.spacedeskmodule;

import android.content.Context;
import android.view.View;

public class SADisplaySession
{
    private PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2    mHostInfo;
    private SASettings mSettings;

    private boolean mDlgServerFeaturePenNotAvailableAlreadyShown = false; // we want to show it only once
    
    public SADisplaySession(PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 hostInfo, SASettings settings)
    {
        mHostInfo = hostInfo;
        mSettings = settings;
    }

    public boolean IsServerFeaturePenAvailable()
    {
        // With discovery switched off, the host info is not consulted and the feature counts as
        // available; otherwise a feature value of 0x5 gives 5 & 3 = 1, so the pen is reported
        // missing.
        if (!mSettings.IsDiscoveryEnabled())
            return true;       

        // both pen feature bits must be set by the host
        return (mHostInfo.getSpacedeskBitmapFeatures1() & 3L) == 3L;
    }
    
    public boolean IsServerFeatureAudioAvailable()
    {
        if (!mSettings.IsDiscoveryEnabled())
            return true;
        
        // audio feature bit set by the host
        return (mHostInfo.getSpacedeskBitmapFeatures1() & 8L) == 8L;
    }  
    
    public void ShowDialogServerFeaturePenNotAvailable(final Context context)
    {
        // The flag is set before the dialog is shown, so later calls on this session return at
        // once even while it is still open; the dialog cannot be cancelled, so only its yes button
        // closes it.
        if (mDlgServerFeaturePenNotAvailableAlreadyShown)
            return;
        
        mDlgServerFeaturePenNotAvailableAlreadyShown = true;
        
        final SADialog dlgPenNotAvailable = new SADialog(
                context,
                CONST.GuiDialogBrandingType.AndroidOS,
                context.getString(R.string.dlgTitleServerRestrictionMain),
                context.getString(R.string.dlgTextServerRestrictionPen),
                context.getString(android.R.string.yes), null);
        
        dlgPenNotAvailable.setCancelable(false);
        dlgPenNotAvailable.setPositiveButtonOnClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dlgPenNotAvailable.dismiss();
            }
        });
        
        dlgPenNotAvailable.show();
    }
}
