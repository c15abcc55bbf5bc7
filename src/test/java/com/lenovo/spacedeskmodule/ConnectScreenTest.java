/*
 * Robolectric tests that drive the display module's connect screen as a user would, through
 * ModuleHost's start, tap, texts and field helpers over an AppHost. Each test starts the app
 * afresh and checks the screen's texts, the activity on top and the intents it starts. The first
 * test tests the start-up dialog. Later tests tap "OK" first to get past it. Timed runs on the
 * host let activity switches settle before the next tap.
 */
package com.lenovo.spacedeskmodule;

import static com.lenovo.spacedeskmodule.ModuleHost.field;
import static com.lenovo.spacedeskmodule.ModuleHost.tap;
import static com.lenovo.spacedeskmodule.ModuleHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.talraro.unitelavie.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The display module's entry screen from its start: the start-up dialog, the menu, adding a server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {

    /**
     * Shared by all tests to resolve the module's string resources, so expected texts follow the
     * resources and not literals.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theStartUpDialogShowsUntilTheUserTurnsItOff() {
        AppHost host = ModuleHost.start();
        assertTrue(host.current() instanceof SAActivityConnect);
        // The dialog's full text list, in order: title, body, the checkbox label and the OK
        // button.
        assertEquals(List.of(mApp.getString(R.string.dlgInitialInfoTitle), mApp.getString(R.string.dlgInitialInfoText),
                mApp.getString(R.string.dlgInitialInfoCheckboxText), "OK"), texts(host));
        // Ticking the checkbox before OK is what clears the setting read back just below.
        tap(host, mApp.getString(R.string.dlgInitialInfoCheckboxText));
        tap(host, "OK");
        assertFalse(SASettings.getInstance().IsStartupMessageBoxEnabled());

        // A fresh start of the connect screen after the setting is off must show the list straight
        // away, with no dialog in front of it.
        host.start(new Intent(mApp, SAActivityConnect.class));
        host.run(Duration.ofMillis(500));
        assertTrue(texts(host).contains(mApp.getString(R.string.display_connect_add_server)));
    }

    @Test
    public void theMenuOpensSettingsInputDevicesTheWebsiteAndAbout() {
        AppHost host = ModuleHost.start();
        tap(host, "OK");
        // The menu button is named by its view id, not by a visible text.
        tap(host, "#fabMenuConnect");
        assertEquals(List.of("Settings", "Input devices", "Manual", "Support", "About"), texts(host));
        tap(host, "Settings");
        assertTrue(host.current() instanceof SAActivitySettings);
        // Finishing the settings screen and letting 300 ms pass brings the connect screen back on
        // top for the next menu tap.
        host.current().finish();
        host.run(Duration.ofMillis(300));

        tap(host, "#fabMenuConnect");
        tap(host, "Input devices");
        assertTrue(host.current() instanceof SAActivityInputDevices);
        host.current().finish();
        host.run(Duration.ofMillis(300));

        // Manual and Support both open the same website in a browser, so one loop checks both view
        // intents.
        for (String item : List.of("Manual", "Support")) {
            tap(host, "#fabMenuConnect");
            // press is used instead of tap because the browser activity is only recorded by the
            // shadow and not shown.
            assertTrue(host.press(item));
            Intent browser = shadowOf(mApp).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(mApp.getString(R.string.app_website)), browser.getData());
            host.run(Duration.ofMillis(300));
        }

        tap(host, "#fabMenuConnect");
        tap(host, "About");
        // About shows the beta app name, the about message and an OK button; OK returns to the
        // connect screen.
        assertEquals(List.of(mApp.getString(R.string.app_name_beta), SAUtil.GetAboutMessage(), "OK"), texts(host));
        tap(host, "OK");
        assertTrue(host.current() instanceof SAActivityConnect);
        assertTrue(texts(host).contains(mApp.getString(R.string.display_connect_add_server)));
    }

    @Test
    public void addingAServerByIpChecksTheFieldsAndKeepsTheRecentAddresses() {
        AppHost host = ModuleHost.start();
        tap(host, "OK");
        String add = mApp.getString(R.string.display_connect_add_server);
        tap(host, add);
        // With no recent addresses yet, the dialog shows the empty-list text.
        assertTrue(texts(host).contains(mApp.getString(R.string.display_dlg_add_ip_list_empty)));
        // Leaving etIp2 blank makes the address invalid: the toast appends the joined fields,
        // giving "192..2.10", and the dialog closes back to the list.
        field(host, "etIp1").setText("192");
        field(host, "etIp3").setText("2");
        field(host, "etIp4").setText("10");
        tap(host, mApp.getString(R.string.dlg_add_ip_btn_pos_discovery_off));
        assertEquals(mApp.getString(R.string.toastInvalidIpText) + "192..2.10", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(host).contains(add));

        tap(host, add);
        // A part above 255 is rejected as typed, so the field stays empty.
        field(host, "etIp2").setText("300");
        assertEquals("", field(host, "etIp2").getText().toString());
        field(host, "etIp1").setText("192");
        field(host, "etIp2").setText("0");
        field(host, "etIp3").setText("2");
        field(host, "etIp4").setText("10");
        // the session screen would connect: it is looked at, not started
        assertTrue(host.press(mApp.getString(R.string.dlg_add_ip_btn_pos_discovery_off)));
        Intent session = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SAActivityDisplay.class.getName(), session.getComponent().getClassName());
        PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 server = (PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2)
                session.getSerializableExtra(SAActivityConnect.EXTRA_MESSAGE);
        assertEquals("192.0.2.10", server.getIpAddress().getHostAddress());
        // A manual connect sets no EXTRA_MESSAGE2. The auto-connect path sets it to true.
        assertNull(session.getExtras().get(SAActivityConnect.EXTRA_MESSAGE2));
        // The connected address is saved as the only recent address.
        assertEquals(List.of("192.0.2.10"), SASettings.getInstance().getRecentIpAddressList());
        host.run(Duration.ofMillis(300));

        // Reopening the dialog lists the recent address and fills the four fields from it.
        tap(host, add);
        assertTrue(texts(host).contains("192.0.2.10"));
        assertEquals("192", field(host, "etIp1").getText().toString());
        assertEquals("10", field(host, "etIp4").getText().toString());
    }
}
