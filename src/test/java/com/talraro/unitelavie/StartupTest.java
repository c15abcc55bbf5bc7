package com.talraro.unitelavie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talraro.unitelavie.activity.AboutUsActivity;
import com.talraro.unitelavie.activity.AnnouncementActivity;
import com.talraro.unitelavie.activity.MainActivity;
import com.talraro.unitelavie.manager.FinishActivityManager;
import com.talraro.unitelavie.service.LAVIEService;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The start: splash, update check, service, announcement, main screen and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @After
    public void closeApps() {
        AppHost.closeAll();
    }

    @Test
    public void firstStartLeadsThroughTheAnnouncementToTheMainScreenAndItsMenu() {
        AppHost host = new AppHost();
        host.launch();
        host.run(Duration.ofSeconds(5));
        // a loaded machine may take longer to start
        host.runUntil(() -> host.current() instanceof AnnouncementActivity, Duration.ofSeconds(20));
        assertNotNull(host.service(LAVIEService.class));
        assertTrue(host.current() instanceof AnnouncementActivity);
        assertTrue(host.tap("同意する"));
        assertTrue(host.tap("OK"));
        host.run(Duration.ofSeconds(1));
        assertTrue(host.current() instanceof MainActivity);
        assertEquals(1, SharedPreferencesUtil.getInt(host.current(), "isAgree", 0));
        assertTrue(FinishActivityManager.getInstance().currentActivity() instanceof MainActivity);

        assertTrue(host.tap("#activity_base_menu"));
        host.run(Duration.ofSeconds(1));
        assertTrue(host.tap("このアプリについて"));
        host.run(Duration.ofSeconds(1));
        assertTrue(host.current() instanceof AboutUsActivity);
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
        assertTrue(host.exited());
        assertNull(host.service(LAVIEService.class));
    }
}
