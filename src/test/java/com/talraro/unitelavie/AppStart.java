package com.talraro.unitelavie;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The app's start under Robolectric (README): sets up the device that -Dqualifiers names,
 * launches the app as its host would, lets time pass, starts the activity named by -Dstart with an
 * explicit intent if given (the display module's entry), hands the app what another app shares
 * (-Dshare-text, or the files of -Dshare-files separated by ','), then does the items given in
 * -Dtaps (separated by '|') and prints and saves each screen. An item taps the view showing the
 * text, or with the id "#name" (in a posted notification when no window shows it); "#name=text"
 * types the text into that field. -Dpick answers the system's folder picker with that folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        String qualifiers = System.getProperty("qualifiers");
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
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
        Intent shared = shared();
        if (shared != null) {
            System.out.println("-- share: " + shared.getExtras());
            host.share(shared);
            host.run(Duration.ofSeconds(seconds));
        }
        int shot = 0;
        host.print(new File("target/screens/screen-" + shot++ + ".png"));
        String taps = System.getProperty("taps", "");
        String pick = System.getProperty("pick");
        for (String item : taps.split("\\|")) {
            if (item.isEmpty()) {
                continue;
            }
            boolean typing = item.matches("#[^=]+=.*");
            System.out.println("-- " + (typing ? "type: " : "tap: ") + item
                    + (act(host, item, typing) ? "" : " (not on the screen)"));
            if (pick != null && host.pick(pick)) {
                System.out.println("-- pick: " + pick);
            }
            host.run(Duration.ofSeconds(seconds));
            host.print(new File("target/screens/screen-" + shot++ + ".png"));
        }
    }

    private static boolean act(AppHost host, String item, boolean typing) {
        if (typing) {
            int equals = item.indexOf('=');
            try {
                host.type(item.substring(1, equals), item.substring(equals + 1));
                return true;
            } catch (IllegalArgumentException noField) {
                return false;
            }
        }
        return host.tap(item) || item.startsWith("#") && host.tapNotification(item.substring(1));
    }

    /** What another app shares: the files of -Dshare-files, else the text of -Dshare-text. */
    private static Intent shared() {
        String files = System.getProperty("share-files");
        if (files != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : files.split(",")) {
                uris.add(AppHost.otherAppFile(new File(path)));
            }
            return uris.size() == 1
                    ? new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uris.get(0))
                    : new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        String text = System.getProperty("share-text");
        return text == null ? null : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }
}
