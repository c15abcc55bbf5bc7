package com.talraro.unitelavie;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The app's start under Robolectric (README): launches the app as its host would, lets time
 * pass, starts the activity named by -Dstart with an explicit intent if given (the display
 * module's entry), taps the texts given in -Dtaps (separated by '|'; "#name" taps the view with
 * that id), and prints and saves each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        AppHost host = new AppHost();
        host.launch();
        int seconds = Integer.getInteger("seconds", 5);
        host.run(Duration.ofSeconds(seconds));
        String start = System.getProperty("start");
        if (start != null) {
            host.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), start));
            host.run(Duration.ofSeconds(seconds));
        }
        int shot = 0;
        host.print(new File("target/screens/screen-" + shot++ + ".png"));
        String taps = System.getProperty("taps", "");
        for (String text : taps.split("\\|")) {
            if (text.isEmpty()) {
                continue;
            }
            System.out.println("-- tap: " + text + (host.tap(text) ? "" : " (not on the screen)"));
            host.run(Duration.ofSeconds(seconds));
            host.print(new File("target/screens/screen-" + shot++ + ".png"));
        }
    }
}
