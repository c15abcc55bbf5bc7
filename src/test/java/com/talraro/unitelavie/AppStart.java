/*
 * Drives the app from system properties in a single Robolectric test. start() reads every option
 * and moves one AppHost through fixed phases: launch, an optional explicit start and an optional
 * share. After each phase, and after each item, it lets the same number of seconds pass. Every
 * item is followed by a numbered screenshot. act() turns one parsed item into a single AppHost
 * call and reports whether it found its target. shared() builds the intent that start() hands
 * over.
 */
package com.talraro.unitelavie;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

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
 * types the text into that field; "long:", "touch:X,Y", "key:NAME", "scroll:", "turn:DEGREES",
 * "close" and "launch" do the host's other parts (README). -Dpick answers the system's folder
 * picker with that folder. Each screen lists the toasts shown since the one before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The property is read as a boolean, so only "true" sends Robolectric's log output to the
        // console.
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        String qualifiers = System.getProperty("qualifiers");
        if (qualifiers != null) {
            // The qualifiers are set before the AppHost exists, so the app sees this device
            // configuration from its first activity on.
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        AppHost host = new AppHost();
        host.launch();
        // One wait length, 5 seconds by default, is reused after every phase and every item; for
        // example, -Dseconds=2 makes each pause two seconds of app time.
        int seconds = Integer.getInteger("seconds", 5);
        host.run(Duration.ofSeconds(seconds));
        String start = System.getProperty("start");
        if (start != null) {
            // setClassName with the application as context targets the named class inside the
            // app's own package.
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
        // The post-increment writes screen-0 and leaves shot at 1, so screen-N is the state after
        // the N-th item.
        host.print(new File("target/screens/screen-" + shot++ + ".png"));
        String taps = System.getProperty("taps", "");
        String pick = System.getProperty("pick");
        // An item that is an empty string is skipped below; with -Dtaps unset, only screen-0 is
        // saved.
        for (String item : taps.split("\\|")) {
            if (item.isEmpty()) {
                continue;
            }
            // The order of the checks matters. "#name=text" is tested first, so a typed value that
            // contains ':' still counts as typing. A keyword such as "touch:10,20" gives its
            // prefix, "touch". Anything else, including a plain "#name", is a tap.
            String kind = item.matches("#[^=]+=.*") ? "type"
                    : item.matches("(long|touch|key|scroll|turn):.*|close|launch") ? item.replaceFirst(":.*", "") : "tap";
            // For type and tap the whole item is kept; otherwise the value is the text after the
            // first ':'. For "close" and "launch", indexOf returns -1, so substring(0) gives the
            // item itself; that equals the kind, which keeps ": value" out of the printout.
            String value = kind.equals("type") || kind.equals("tap") ? item : item.substring(item.indexOf(':') + 1);
            System.out.println("-- " + kind + (value.equals(kind) ? "" : ": " + value)
                    + (act(host, kind, value) ? "" : " (not on the screen)"));
            // The picker is answered after every item, because any item may be the one that opened
            // it; a false result from pick() prints nothing.
            if (pick != null && host.pick(pick)) {
                System.out.println("-- pick: " + pick);
            }
            host.run(Duration.ofSeconds(seconds));
            host.print(new File("target/screens/screen-" + shot++ + ".png"));
        }
    }

    private static boolean act(AppHost host, String kind, String value) throws ReflectiveOperationException {
        switch (kind) {
            case "type":
                // The value still starts with '#', so the field name runs from index 1 to the
                // first '='; for example, "#note=a=b" types "a=b" into field "note".
                int equals = value.indexOf('=');
                try {
                    host.type(value.substring(1, equals), value.substring(equals + 1));
                    return true;
                } catch (IllegalArgumentException noField) {
                    return false;
                }
            case "long":
                return host.longTap(value);
            case "touch":
                // Expects "X,Y". With a missing part, xy[1] throws ArrayIndexOutOfBoundsException
                // and the test ends.
                String[] xy = value.split(",");
                return host.touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            case "key":
                // A number is used as the key code directly. A name is read by reflection as a
                // KeyEvent constant, so "BACK" reads KEYCODE_BACK; an unknown name throws
                // NoSuchFieldException, which act declares.
                return host.key(value.matches("\\d+") ? Integer.parseInt(value)
                        : KeyEvent.class.getField("KEYCODE_" + value).getInt(null));
            case "scroll":
                return host.scroll(value);
            case "turn":
                // turn, close and launch have no target to miss, so they always report success.
                host.turn(Integer.parseInt(value));
                return true;
            case "close":
                host.close();
                return true;
            case "launch":
                host.launch();
                return true;
            default:
                // Windows are searched first; only when that fails and the item is "#name" does it
                // look in the posted notifications, with the '#' removed.
                return host.tap(value) || value.startsWith("#") && host.tapNotification(value.substring(1));
        }
    }

    /** What another app shares: the files of -Dshare-files, else the text of -Dshare-text. */
    private static Intent shared() {
        // Files take precedence: when both properties are set, -Dshare-text is ignored.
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
        // A null result means neither property is set, and start() then skips the share phase.
        return text == null ? null : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }
}
