/*
 * Starts the display module inside AppHost for screen tests, then reads or taps whatever window is
 * on top. start launches the app and waits for its first activity. It then opens the connect
 * activity and returns the host that every other helper takes, so start must come first in a test.
 */
package com.lenovo.spacedeskmodule;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.talraro.unitelavie.AppHost;
import com.talraro.unitelavie.activity.AnnouncementActivity;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** The display module's start on AppHost, and reading and tapping its topmost window. */
final class ModuleHost {

    private ModuleHost() {
    }

    /**
     * The module's start: the app is launched and its service runs (5 s), then SAActivityConnect
     * is started by an explicit intent. Discovery stays off (its default).
     */
    static AppHost start() {
        Application application = RuntimeEnvironment.getApplication();
        // the settings singleton outlives a test's application: give it this one's preferences
        SASettings.getInstance().setSharedPreferences(application);
        AppHost host = new AppHost();
        host.launch();
        host.run(Duration.ofSeconds(5));
        // a loaded machine may take longer to start
        host.runUntil(() -> host.current() instanceof AnnouncementActivity, Duration.ofSeconds(20));
        // The explicit intent starts the connect activity above the announcement activity, and the
        // 500 ms run lets it finish setting up.
        host.start(new Intent(application, SAActivityConnect.class));
        host.run(Duration.ofMillis(500));
        return host;
    }

    /** The visible texts of the topmost window. */
    static List<String> texts(AppHost host) {
        // roots lists the topmost window first, so index 0 is an open dialog or popup, else the
        // activity; with no activity running the list is empty and get(0) throws.
        return AppHost.texts(host.roots().get(0));
    }

    /** Taps the view showing the text (or with the id "#name") and lets the host do its part. */
    static void tap(AppHost host, String text) {
        // The failure message lists the texts on screen, so a missing or renamed label can be
        // compared with what was shown.
        assertTrue("not on the screen: " + text + " " + texts(host), host.tap(text));
        host.run(Duration.ofMillis(300));
    }

    static TextView field(AppHost host, String idName) {
        return host.field(idName);
    }
}
