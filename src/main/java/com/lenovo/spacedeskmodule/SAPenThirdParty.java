/*
 * Gives the display view a pen-integration interface covering setup, start and stop, pen and
 * button detection, and calibration, all doing nothing, so other code can call it unconditionally.
 */
package com.lenovo.spacedeskmodule;

import android.view.KeyEvent;
import android.view.View;

/* Third-party pen support; every method is a no-op */
class SAPenThirdParty
{
    public SAPenThirdParty()
    {
    }
    public void Initialize(View view, boolean UsingExtendedTouch)
    {
    }

    public void Start()
    {
    }

    public void Stop()
    {
    }

    /**
     * All queries here and below return false, so callers always take the path for no third-party
     * pen and no calibration app.
     */
    public boolean IsThirdPartyPenOnScreen()
    {
        return false;
    }

    public boolean IsThirdPartyPenButton(KeyEvent Event)
    {
        return false;
    }

    public void ForceUsingManualCalibrate(boolean UsingManualCalibration)
    {
    }

    public boolean IsUsingManualCalibrate()
    {
        return false;
    }

    public boolean IsCalibrateAppInstalled()
    {
        return false;
    }

    public void StartCalibrateApp()
    {
    }

    public void StartDownloadCalibrateApp()
    {
    }
}
