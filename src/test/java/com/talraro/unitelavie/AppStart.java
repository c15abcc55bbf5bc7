package com.talraro.unitelavie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The app's start under Robolectric (README): launches the app as its host would, lets time
 * pass, taps the texts given in -Dtaps (separated by '|'), and prints and saves each screen.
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
