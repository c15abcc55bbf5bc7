/*
 * Drives the app's start under Robolectric: through AppHost, from launch via the splash and the
 * announcement to the main screen and its menu, or out of the app when the user declines. One test
 * uses an ActivityController on StartupActivity alone, without a host, so the service never starts
 * and the start's failure dialog has to be restored after a return from the background. Another
 * builds the update notification directly and reads its button. AppHost.closeAll ends the hosts
 * after each test.
 */
package com.talraro.unitelavie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talraro.unitelavie.activity.AboutUsActivity;
import com.talraro.unitelavie.activity.AnnouncementActivity;
import com.talraro.unitelavie.activity.MainActivity;
import com.talraro.unitelavie.activity.StartupActivity;
import com.talraro.unitelavie.manager.FinishActivityManager;
import com.talraro.unitelavie.notification.ResidentNotificationHelper;
import com.talraro.unitelavie.service.LAVIEService;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The start: splash, update check, service, announcement, main screen and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @After
    public void closeApps() {
        // Ends every app host the test opened; the controller-based test tears itself down
        // instead.
        AppHost.closeAll();
    }

    @Test
    public void firstStartLeadsThroughTheAnnouncementToTheMainScreenAndItsMenu() {
        // Access asked for three times, then allowed in the system's settings.
        SharedPreferencesUtil.putInt(RuntimeEnvironment.getApplication(), "requestPermissionCount", 3);
        // Media access is already granted when the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSION_LIST_MEDIA);
        AppHost host = new AppHost();
        host.launch();
        host.run(Duration.ofSeconds(5));
        // a loaded machine may take longer to start
        host.runUntil(() -> host.current() instanceof AnnouncementActivity, Duration.ofSeconds(20));
        // By the time the announcement shows, the app's service must be running.
        assertNotNull(host.service(LAVIEService.class));
        assertTrue(host.current() instanceof AnnouncementActivity);
        assertTrue(host.tap("同意する"));
        assertTrue(host.tap("OK"));
        host.run(Duration.ofSeconds(1));
        assertTrue(host.current() instanceof MainActivity);
        // Agreeing stores 1, and the permission count that was set to 3 before the start is
        // expected to read 1 afterwards.
        assertEquals(1, SharedPreferencesUtil.getInt(host.current(), "isAgree", 0));
        assertEquals(1, SharedPreferencesUtil.getInt(host.current(), "requestPermissionCount", 0));
        // The activity tracker must also see the main screen as the current one.
        assertTrue(FinishActivityManager.getInstance().currentActivity() instanceof MainActivity);

        assertTrue(host.tap("#activity_base_menu"));
        host.run(Duration.ofSeconds(1));
        assertTrue(host.tap("このアプリについて"));
        host.run(Duration.ofSeconds(1));
        assertTrue(host.current() instanceof AboutUsActivity);
        // The about screen shows the build's own version name.
        assertTrue(host.texts().contains("バージョン：" + BuildConfig.VERSION_NAME));
    }

    @Test
    public void disagreeingStopsTheServiceAndEndsTheApp() {
        AppHost host = new AppHost();
        host.launch();
        host.run(Duration.ofSeconds(5));
        // a loaded machine may take longer to start
        host.runUntil(() -> host.current() instanceof AnnouncementActivity, Duration.ofSeconds(20));
        assertTrue(host.tap("同意しない（アプリを終了します）"));
        assertTrue(host.tap("OK"));
        // Declining must both end the app and stop its service.
        assertTrue(host.exited());
        assertNull(host.service(LAVIEService.class));
    }

    @Test
    public void aStartThatFailsWhileTheAppIsAwayShowsItsDialogOnItsReturn() {
        // Without the host the service never starts, so the start's 20 s watchdog fires.
        ActivityController<StartupActivity> start = Robolectric.buildActivity(StartupActivity.class).setup();
        // Three seconds pass, then the start goes to the background with its state saved.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        start.pause().saveInstanceState(new Bundle()).stop();
        // Another 20 s in the background: 3 + 20 = 23 s, past the 20 s watchdog, so it fires while
        // the activity is stopped.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        start.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // After the return, the failure dialog is looked up by its tag and must be showing.
        DialogFragment failed = (DialogFragment) start.get().getSupportFragmentManager().findFragmentByTag("appInitFailDialog");
        assertTrue(failed.requireDialog().isShowing());
        // Tears the controller down itself, since AppHost.closeAll does not know about it.
        start.pause().stop().destroy();
    }

    @Test
    public void aDownloadedUpdateIsOfferedOnTheNotificationsVisibleButton() {
        AppHost host = new AppHost();
        ResidentNotificationHelper.getInstance().buildAppUpdateNotification(RuntimeEnvironment.getApplication());
        // The update's confirm button is the notification's save view.
        TextView confirm = host.notification(ResidentNotificationHelper.NOTIFICATION_ID_UPDATE).findViewById(R.id.notification_common_save);
        assertEquals("更新", confirm.getText().toString());
    }
}
