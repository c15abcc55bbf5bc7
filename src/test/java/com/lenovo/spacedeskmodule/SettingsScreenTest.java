/*
 * Walks the settings screens through the real interface. Each test starts the module, dismisses
 * the startup dialog, and opens Settings from the floating menu and then one header; it then taps
 * preferences and dialogs as a user would. Results are checked through the SASettings singleton
 * and the latest toast, which proves both that the screen wrote a value and that the getter reads
 * it in that type. tap only finds shown views and does not scroll, hence the tall screen
 * qualifier.
 */
package com.lenovo.spacedeskmodule;

import static com.lenovo.spacedeskmodule.ModuleHost.field;
import static com.lenovo.spacedeskmodule.ModuleHost.tap;
import static com.lenovo.spacedeskmodule.ModuleHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.talraro.unitelavie.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * SAActivitySettings from the module's start (menu, Settings, a header): each screen stores its
 * values with the types SASettings reads them back with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // a screen where each list shows all its rows
public class SettingsScreenTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SASettings mSettings = SASettings.getInstance();

    /**
     * The first OK dismisses the startup message box, which is on by default. Each tap fails the
     * test when its label is missing, so a changed string or layout shows up here.
     */
    private AppHost open(int header) {
        AppHost host = ModuleHost.start();
        tap(host, "OK");
        tap(host, "#fabMenuConnect");
        tap(host, "Settings");
        tap(host, mApp.getString(header));
        assertTrue(host.current() instanceof SAActivitySettings);
        return host;
    }

    /**
     * Back goes to the topmost window, so it closes an open dialog before it leaves the screen;
     * the 300 ms run lets the activity stack settle.
     */
    private void back(AppHost host) {
        assertTrue(host.key(KeyEvent.KEYCODE_BACK));
        host.run(Duration.ofMillis(300));
    }

    @Test
    public void compressionRotationAndMenuStoreListsNumbersAndSwitches() {
        AppHost host = open(R.string.display_pref_header_compression);
        // List preferences open a dialog whose rows are tapped by their visible labels.
        tap(host, mApp.getString(R.string.display_pref_color_depth));
        tap(host, "4:4:4");
        tap(host, mApp.getString(R.string.display_pref_bmp_cnf));
        tap(host, "ARGB 8888 (4 bytes per pixel)");
        tap(host, mApp.getString(R.string.display_pref_compression_quality));
        // setText goes straight to the field without a host step; the OK tap that follows does the
        // step.
        field(host, "edit").setText("85");
        tap(host, "OK");
        // an empty entry keeps the stored number
        tap(host, mApp.getString(R.string.display_pref_compression_quality));
        field(host, "edit").setText("");
        tap(host, "OK");
        // Checked after both edits, so 85 must still be stored after the empty entry.
        assertEquals(CONST.TJSAMP.TJSAMP_444, mSettings.getSubsampling());
        assertEquals(Bitmap.Config.ARGB_8888, mSettings.getBitmapConfig());
        assertEquals(85, mSettings.getImageQuality());
        back(host);

        tap(host, mApp.getString(R.string.display_pref_header_rotation));
        // Auto rotation starts on, so one tap turns it off; the startup message switch below works
        // the same way.
        tap(host, mApp.getString(R.string.display_pref_autorotation));
        assertFalse(mSettings.IsAutoRotationEnabled());
        back(host);

        tap(host, mApp.getString(R.string.display_pref_header_menu));
        tap(host, mApp.getString(R.string.display_pref_startup_message));
        assertFalse(mSettings.IsStartupMessageBoxEnabled());
    }

    @Test
    public void resolutionKeepsOneOfNativeAndCustomAndChecksTheCustomOne() {
        AppHost host = open(R.string.display_pref_header_resolution);
        // Native is switched off and custom on; the assertions show that the two switches end up
        // opposite.
        tap(host, mApp.getString(R.string.display_pref_native_resolution));
        tap(host, mApp.getString(R.string.display_pref_custom_resolution));
        assertFalse(mSettings.IsNativeResEnabled());
        assertTrue(mSettings.IsCustomResEnabled());

        tap(host, mApp.getString(R.string.display_pref_custom_resolution_dialog));
        // The dialog opens with the stored custom width, which is still the getter's default of
        // 1024.
        assertEquals("1024", field(host, "etPrefResX").getText().toString());
        // A width of 401 is rejected with the validation toast and nothing is stored; 400 by 300
        // is then accepted.
        field(host, "etPrefResX").setText("401");
        field(host, "etPrefResY").setText("300");
        tap(host, "OK");
        assertEquals(mApp.getString(R.string.prefDlgResValidationFailedTxtMultiple), ShadowToast.getTextOfLatestToast());
        tap(host, mApp.getString(R.string.display_pref_custom_resolution_dialog));
        field(host, "etPrefResX").setText("400");
        field(host, "etPrefResY").setText("300");
        tap(host, "OK");
        assertEquals(400, mSettings.getCustomResX());
        assertEquals(300, mSettings.getCustomResY());
    }

    @Test
    public void connectionKeepsAutoConnectOnlyWithAnAddressAndStoresTimeoutAndEncryption() {
        AppHost host = open(R.string.display_pref_header_connection);
        // Auto connect is switched on while no address is stored yet.
        tap(host, mApp.getString(R.string.display_pref_auto_connect));
        // the screen is left (for the headers, then another screen): without an address it goes off
        back(host);
        tap(host, mApp.getString(R.string.display_pref_header_connection));
        assertFalse(mSettings.IsAutoConnectionEnabled());
        assertEquals(mApp.getString(R.string.toastTxtAutoConIpDisabled), ShadowToast.getTextOfLatestToast());

        tap(host, mApp.getString(R.string.display_pref_auto_connect_ip));
        // The address dialog has four fields, one for each part of the address.
        field(host, "edit1").setText("192");
        field(host, "edit2").setText("0");
        field(host, "edit3").setText("2");
        field(host, "edit4").setText("10");
        tap(host, "OK");
        // With an address stored, switching auto connect on again stays on.
        tap(host, mApp.getString(R.string.display_pref_auto_connect));
        tap(host, mApp.getString(R.string.display_pref_timeout_auto_connect));
        // The timeout is typed as text and read back as an int.
        field(host, "edit").setText("30");
        tap(host, "OK");
        tap(host, mApp.getString(R.string.display_pref_encryption));
        tap(host, "TLS 1.3");
        assertTrue(mSettings.IsAutoConnectionEnabled());
        assertEquals("192.0.2.10", mSettings.getAutoConnectIP());
        assertEquals(30, mSettings.getTimeOutAutoConnect());
        assertEquals(CONST.EncryptionType.TLS1_3, mSettings.getEncryptionType());
    }

    @Test
    public void extendedStoresTheTouchTypeAndThePenDialogTurnsThePenOnAndOff() {
        AppHost host = open(R.string.display_pref_header_extended);
        // The touch type list stores its choice, and the relative touchpad row reads back as 1.
        tap(host, mApp.getString(R.string.display_pref_ktm_touch_type));
        tap(host, "Touchpad (relative)");
        assertEquals(1, mSettings.getKtmTouchType());

        tap(host, mApp.getString(R.string.display_pref_ktm_sonarpen));
        // Before the pen is enabled, the dialog's main text is followed by a blank line and then
        // the status built from the disabled and not-calibrated strings.
        assertTrue(texts(host).contains(mApp.getString(R.string.sonarPenPrefMainText) + "\n\n"
                + mApp.getString(R.string.sonarPenPrefMainTextStatusDisabled) + " ("
                + mApp.getString(R.string.sonarPenPrefMainTextStatusEnabledNotCalibrated) + ")"));
        // The enable and disable buttons toggle the setting, and disabling also shows a toast.
        tap(host, mApp.getString(R.string.display_dlg_sonarpen_enable));
        assertTrue(mSettings.IsKtmSonarpenEnabled());
        tap(host, mApp.getString(R.string.display_pref_ktm_sonarpen));
        tap(host, mApp.getString(R.string.display_dlg_sonarpen_disable));
        assertFalse(mSettings.IsKtmSonarpenEnabled());
        assertEquals(mApp.getString(R.string.sonarPenToastSonarPenDisabled), ShadowToast.getTextOfLatestToast());
    }
}
