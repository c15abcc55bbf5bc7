/*
 * Runs projection scenarios on a 1280x800 landscape tablet configuration. Every test starts from
 * GroupTest.joined. Then either the tablet asks, through askToProject, or the PC program is told
 * to ask through send, and the test follows the exchange through the lines that PcProcess.await
 * returns. session() chains joining, asking and the offer and answer to reach a viewer that shows
 * the PC's screen. The assertions read screen texts, the current activity, shared preferences,
 * posted notifications and Robolectric's captured log messages for the renderer and DataChannel
 * tags.
 */
package com.talraro.unitelavie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talraro.unitelavie.activity.DeviceListActivity;
import com.talraro.unitelavie.activity.PerformShareActivity;
import com.talraro.unitelavie.activity.SettingsProjectionActivity;
import com.talraro.unitelavie.notification.ResidentNotificationHelper;
import com.talraro.unitelavie.service.core.MachineManager;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;
import com.talraro.unitelavie.view.PerformShareEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Projection of the PC's screen and remote input on a tablet, against the PC stand-in on the LAN
 * of the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class ProjectionTest {

    private static final String PC = "PC-STANDIN";
    /**
     * ASK and REQUEST begin with PC, so they match only a PC named PC-STANDIN.
     */
    private static final String ASK = PC + "のディスプレイとして、このデバイスを使用しますか？";
    private static final String REQUEST = PC + "から、このデバイスをディスプレイとして使用する要求が届きました。許可しますか？";
    private static final String DONT_ASK = "今後このパソコンからの要求では確認しない";
    private static final String REFUSED = "接続先のパソコンで、ディスプレイの接続が拒否されました。";
    private static final String BUSY = "接続先のパソコンは、ほかのデバイスとディスプレイを接続中です。しばらくしてから、もう一度お試しください。";
    private static final String LOADING = "パソコンに接続を要求しています…\nしばらくお待ちください。";
    private static final String INTERRUPTED = "ディスプレイの接続が切れました。";

    @After
    public void closeApps() {
        AppHost.closeAll();
    }

    /** Taps the online PC in the device list and confirms: the app asks the PC to project. */
    private static void askToProject(AppHost host) {
        assertTrue(host.tap("#item_device_list_img"));
        assertTrue(host.texts().contains(ASK));
        assertTrue(host.tap("はい"));
    }

    /** The viewer shows the PC's screen: its tip is gone and the floating button is shown. */
    private static boolean showing(AppHost host) {
        // Both conditions must hold: the viewer is the current activity and the floating button is
        // found.
        return host.current() instanceof PerformShareActivity && host.find("#activity_perform_share_floating") != null;
    }

    /** From the first start to a session the tablet asked for. */
    private static AppHost session(PcProcess pc) {
        AppHost host = GroupTest.joined(pc);
        askToProject(host);
        // Unmatched lines are kept by PcProcess, so the answer may already have arrived while the
        // offer is being awaited.
        pc.await("offer ", host, Duration.ofSeconds(10));
        pc.await("answer stream=", host, Duration.ofSeconds(5));
        assertTrue(host.runUntil(() -> showing(host), Duration.ofSeconds(5)));
        return host;
    }

    private static List<String> logs(String tag) {
        // Keeps only each entry's message, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Taps the floating button and then the item of its popup menu with the title. The popup is a
     * window of its own, so it is looked up among the windows of the process.
     */
    @SuppressWarnings("unchecked")
    private static void tapMenu(AppHost host, String title) throws Exception {
        assertTrue(host.tap("#activity_perform_share_floating"));
        // Gives the popup time to appear before searching.
        host.run(Duration.ofMillis(300));
        // WindowManagerGlobal is a hidden class, so its singleton and its private list of root
        // views are reached by reflection; the list is copied before use.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field field = global.getDeclaredField("mViews");
        field.setAccessible(true);
        List<View> windows = new ArrayList<>((List<View>) field.get(instance));
        // Searches from the last view in the list back to the first, so a popup added after the
        // activity's window is searched before that window.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View item = findText(windows.get(i), title);
            if (item == null) {
                continue;
            }
            // Climbs from the matched text to the row that is a direct child of the AdapterView.
            while (!(item.getParent() instanceof AdapterView)) {
                item = (View) item.getParent();
            }
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            // performItemClick invokes the list's item click listener for that row and position.
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
            host.run(Duration.ofMillis(300));
            return;
        }
        throw new AssertionError("no menu item " + title);
    }

    private static View findText(View view, String text) {
        // Only shown views count, so a hidden view with the same text is skipped; the search is
        // depth-first and returns the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aTabletAsksThePcAndShowsItsScreenUntilThePcStops() throws Exception {
        try (PcProcess pc = GroupTest.pc()) {
            AppHost host = GroupTest.joined(pc);
            askToProject(host);
            // With no quality chosen, both the device size and the custom size equal the
            // configured 1280x800.
            assertEquals("init-projection role=Client device=1280x800 custom=1280x800",
                    pc.await("init-projection", host, Duration.ofSeconds(5)));
            assertTrue(host.runUntil(() -> host.current() instanceof PerformShareActivity, Duration.ofSeconds(5)));
            // The viewer shows this text until the offer is answered.
            assertTrue(host.texts().contains("接続しています…"));
            pc.await("webrtc-ready", host, Duration.ofSeconds(5));
            assertEquals("offer sections=video,application bitrate=10000", pc.await("offer ", host, Duration.ofSeconds(5)));
            pc.await("answer stream=", host, Duration.ofSeconds(5));
            assertTrue(host.runUntil(() -> showing(host), Duration.ofSeconds(5)));
            // The remote stream's video track reaches the viewer's renderer.
            assertEquals(Arrays.asList("first frame 1920x1080"), logs("SurfaceViewRenderer"));

            // The PC ending the projection must bring the app back to the device list.
            pc.send("stop-projection");
            assertTrue(host.runUntil(() -> host.current() instanceof DeviceListActivity, Duration.ofSeconds(5)));
        }
    }

    @Test
    public void refusedBusyAndUnansweredRequestsShowTheirTips() throws Exception {
        try (PcProcess pc = GroupTest.pc()) {
            AppHost host = GroupTest.joined(pc);
            // Each round sets the PC's answer mode before asking, then dismisses the resulting tip
            // with OK.
            String[][] cases = {{"refuse", REFUSED}, {"busy", BUSY}};
            for (String[] answer : cases) {
                pc.send("projection-mode " + answer[0]);
                askToProject(host);
                pc.await("init-projection", host, Duration.ofSeconds(5));
                assertTrue(answer[0], host.runUntil(() -> host.texts().contains(answer[1]), Duration.ofSeconds(5)));
                assertTrue(host.tap("OK"));
            }
            pc.send("projection-mode silent");
            // The time is taken just before the ask; with the PC silent, the loading text must
            // stay until the interruption tip appears.
            long asked = SystemClock.uptimeMillis();
            askToProject(host);
            pc.await("init-projection", host, Duration.ofSeconds(5));
            assertTrue(host.texts().contains(LOADING));
            assertTrue(host.runUntil(() -> host.texts().contains(INTERRUPTED), Duration.ofSeconds(12)));
            // The tip appears no sooner than 10 seconds after the ask, and the 12-second wait
            // bounds it from above.
            assertTrue(SystemClock.uptimeMillis() - asked >= 10_000);
            assertFalse(host.texts().contains(LOADING));
            assertTrue(host.current() instanceof DeviceListActivity);
        }
    }

    @Test
    public void aPcRequestIsAskedAboutAndNotAgainOnceTheUserSaysSo() throws Exception {
        try (PcProcess pc = GroupTest.pc()) {
            AppHost host = GroupTest.joined(pc);
            // A remembered machine whose id merely begins with the PC's does not spare the PC the question.
            String id = MachineManager.getInstance().getMachineByAddress(PcProcess.address()).getId();
            SharedPreferencesUtil.putString(host.current(), "projectionMachineIdDialogList", id + "0");
            pc.send("project");
            assertTrue(host.runUntil(() -> host.texts().contains(REQUEST), Duration.ofSeconds(5)));
            assertTrue(host.texts().contains(DONT_ASK));
            assertTrue(host.tap("いいえ"));
            // Declining reports ErrorUserRefused to the PC and leaves the app on the device list.
            assertEquals("init-result error=ErrorUserRefused", pc.await("init-result", host, Duration.ofSeconds(5)));
            assertTrue(host.current() instanceof DeviceListActivity);

            pc.send("project");
            assertTrue(host.runUntil(() -> host.texts().contains(REQUEST), Duration.ofSeconds(5)));
            // DONT_ASK is tapped before accepting; the third request below is then accepted
            // without any question.
            assertTrue(host.tap(DONT_ASK));
            assertTrue(host.tap("はい"));
            assertEquals("init-result error=NoError", pc.await("init-result", host, Duration.ofSeconds(5)));
            pc.await("answer stream=", host, Duration.ofSeconds(10));
            assertTrue(host.runUntil(() -> showing(host), Duration.ofSeconds(5)));

            tapMenu(host, "切断");
            assertTrue(host.texts().contains("ディスプレイの接続を終了して、パソコンとの接続を切断しますか？"));
            assertTrue(host.tap("はい"));
            // Disconnecting from the menu must close the PC's WebRTC side and return to the device
            // list.
            pc.await("webrtc-closed", host, Duration.ofSeconds(5));
            assertTrue(host.runUntil(() -> host.current() instanceof DeviceListActivity, Duration.ofSeconds(2)));

            pc.send("project");
            assertEquals("init-result error=NoError", pc.await("init-result", host, Duration.ofSeconds(5)));
            assertTrue(host.runUntil(() -> host.current() instanceof PerformShareActivity, Duration.ofSeconds(2)));
        }
    }

    @Test
    public void theSessionMenuSwitchesAudioAndButtonSizeAndTheBackgroundPostsTheNotification() throws Exception {
        try (PcProcess pc = GroupTest.pc()) {
            AppHost host = session(pc);
            Activity viewer = host.current();

            // This menu item leads to a reconnect: the PC reports reconnect-projection, the new
            // offer adds an audio section, and AUDIO_SWITCH is stored as true.
            tapMenu(host, "音声をこのデバイスから出力");
            assertTrue(host.tap("はい"));
            assertEquals("reconnect-projection error=NoError", pc.await("reconnect-projection", host, Duration.ofSeconds(5)));
            assertTrue(pc.await("offer ", host, Duration.ofSeconds(5)).startsWith("offer sections=video,audio,application "));
            pc.await("answer stream=", host, Duration.ofSeconds(5));
            assertTrue(host.runUntil(() -> showing(host), Duration.ofSeconds(5)));
            assertTrue(SharedPreferencesUtil.getBoolean(viewer, "AUDIO_SWITCH", false));
            // A second first-frame log shows that the renderer received the reconnected stream.
            assertEquals(2, logs("SurfaceViewRenderer").size());

            View button = host.find("#activity_perform_share_floating");
            // The height is read before shrinking; integer division means 97 px, for example, must
            // become 48.
            int height = button.getHeight();
            tapMenu(host, "ボタンを小さくする");
            host.run(Duration.ofSeconds(1));
            assertEquals(height / 2, button.getHeight());
            // State 1 is stored for the small button; the default of 0 in this read means a pass
            // requires a real write.
            assertEquals(1, SharedPreferencesUtil.getInt(viewer, "projection_floating_btn_state", 0));
            tapMenu(host, "ボタンを大きくする");
            host.run(Duration.ofSeconds(1));
            // This read defaults to 1, so reading 0 proves the value was written back.
            assertEquals(0, SharedPreferencesUtil.getInt(viewer, "projection_floating_btn_state", 1));

            NotificationManager notifications = viewer.getSystemService(NotificationManager.class);
            // Starting a plain Activity on top puts the viewer in the background, which must post
            // the projection notification.
            host.start(new Intent().setClassName(viewer, Activity.class.getName()));
            assertNotNull(shadowOf(notifications).getNotification(ResidentNotificationHelper.NOTIFICATION_ID_PROJECTION));
            // a text from the PC meanwhile leaves the session's notification in place
            pc.send("offer-text hello");
            assertTrue(host.runUntil(() -> shadowOf(notifications)
                    .getNotification(ResidentNotificationHelper.NOTIFICATION_ID_RECEIVE) != null, Duration.ofSeconds(5)));
            assertNotNull(shadowOf(notifications).getNotification(ResidentNotificationHelper.NOTIFICATION_ID_PROJECTION));
            // Finishing the top activity returns to the viewer, which must then cancel the
            // projection notification.
            host.current().finish();
            host.run(Duration.ofSeconds(1));
            assertSame(viewer, host.current());
            assertNull(shadowOf(notifications).getNotification(ResidentNotificationHelper.NOTIFICATION_ID_PROJECTION));
        }
    }

    @Test
    public void aSessionWhoseOfferIsNotAnsweredEndsAfter20Seconds() throws Exception {
        try (PcProcess pc = GroupTest.pc()) {
            AppHost host = GroupTest.joined(pc);
            // The PC is silent and asks itself, so after the tablet accepts, its offer is never
            // answered.
            pc.send("projection-mode silent");
            pc.send("project");
            assertTrue(host.runUntil(() -> host.texts().contains(REQUEST), Duration.ofSeconds(5)));
            assertTrue(host.tap("はい"));
            pc.await("webrtc-ready", host, Duration.ofSeconds(5));
            // Time runs from webrtc-ready; the interruption tip must appear no sooner than 20
            // seconds later and within the 22-second wait.
            long ready = SystemClock.uptimeMillis();
            pc.await("offer ", host, Duration.ofSeconds(5));
            assertTrue(host.texts().contains("接続しています…"));
            assertTrue(host.runUntil(() -> host.texts().contains(INTERRUPTED), Duration.ofSeconds(22)));
            assertTrue(SystemClock.uptimeMillis() - ready >= 20_000);
            assertTrue(host.current() instanceof DeviceListActivity);
        }
    }

    @Test
    public void thePcLeavingTheGroupEndsTheSession() throws Exception {
        try (PcProcess pc = GroupTest.pc()) {
            AppHost host = session(pc);
            pc.send("leave-group");
            assertTrue(host.runUntil(() -> host.current() instanceof DeviceListActivity, Duration.ofSeconds(3)));
        }
    }

    @Test
    public void touchMouseAndKeysOnTheViewAreSentAsHidCommands() throws Exception {
        try (PcProcess pc = GroupTest.pc()) {
            AppHost host = session(pc);
            Activity viewer = host.current();
            // All the events below share this time as both down time and event time.
            long time = SystemClock.uptimeMillis();

            // Each event dispatched to the activity must appear as one DataChannel text, in order.
            // The touch texts carry 2 for down, 1 for move and 4 for up, unlike MotionEvent's 0, 2
            // and 1.
            viewer.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, 100, 120));
            // Seven fingers give count 7; the other fingers get ids 0x10000 * k | 1, from 65537 to
            // 393217.
            viewer.dispatchTouchEvent(touch(time, MotionEvent.ACTION_MOVE, 110, 130, 300, 320, 500, 520, 700, 720,
                    900, 920, 1000, 600, 1100, 700));
            viewer.dispatchTouchEvent(touch(time, MotionEvent.ACTION_UP, 110, 130));
            // Hover, secondary-button down and button release give 1, 8 and 16 at the mouse's
            // unchanged (200,150).
            viewer.dispatchGenericMotionEvent(mouse(time, MotionEvent.ACTION_HOVER_MOVE, 0, 200, 150, 0));
            viewer.dispatchTouchEvent(mouse(time, MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_SECONDARY, 200, 150, 0));
            viewer.dispatchTouchEvent(mouse(time, MotionEvent.ACTION_UP, 0, 200, 150, 0));
            // A full notch of -1 becomes -360.
            viewer.dispatchGenericMotionEvent(mouse(time, MotionEvent.ACTION_SCROLL, 0, 200, 150, -1));
            // Half a notch either way is two thirds of the full value.
            viewer.dispatchGenericMotionEvent(mouse(time, MotionEvent.ACTION_SCROLL, 0, 200, 150, 0.5F));
            viewer.dispatchGenericMotionEvent(mouse(time, MotionEvent.ACTION_SCROLL, 0, 200, 150, -0.5F));
            // Caps Lock down and up together give one text with key code 115. The A key with caps
            // on then gives key code 29 with 0 for down and 2 for up, and no character.
            viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPS_LOCK));
            viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAPS_LOCK));
            viewer.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0,
                    KeyEvent.META_CAPS_LOCK_ON));
            viewer.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0,
                    KeyEvent.META_CAPS_LOCK_ON));
            // The on-screen keyboard types "a ", then replaces the space with "b".
            Settings.Secure.putString(viewer.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "ime");
            // Committing "a " gives 'a' as character 97 and the space as key code 62. Selecting
            // the space and committing "b" gives key code 67, then character 98.
            InputConnection keyboard = new PerformShareEditText(viewer, null).onCreateInputConnection(new EditorInfo());
            keyboard.commitText("a ", 1);
            keyboard.setSelection(1, 2);
            keyboard.commitText("b", 1);

            // Every DataChannel message is masked with HidTest.fixed, so only the counter and time
            // are ignored; the list must match in full and in order.
            List<String> sent = logs("DataChannel").stream().map(HidTest::fixed)
                    .collect(Collectors.toList());
            assertEquals(Arrays.asList(
                    "12,2,#,#,65539,100,120,1280,800,1",
                    "12,1,#,#,65539,110,130,1280,800,7,300,320,65537,500,520,131073,700,720,196609,"
                            + "900,920,262145,1000,600,327681,1100,700,393217",
                    "12,4,#,#,65539,110,130,1280,800,1",
                    "10,1,#,#,65539,200,150,1280,800,0",
                    "10,8,#,#,65539,200,150,1280,800,0",
                    "10,16,#,#,65539,200,150,1280,800,0",
                    "10,2048,#,#,65539,200,150,1280,800,-360",
                    "10,2048,#,#,65539,200,150,1280,800,240",
                    "10,2048,#,#,65539,200,150,1280,800,-240",
                    "11,32768,#,#,115,0,0,3",
                    "11,0,#,#,29,0,0,3",
                    "11,2,#,#,29,0,0,3",
                    "11,4,#,#,0,97,0,3",
                    "11,65536,#,#,62,0,0,3",
                    "11,65536,#,#,67,0,0,3",
                    "11,4,#,#,0,98,0,3"), sent);
        }
    }

    @Test
    public void theQualityChosenInSettingsIsTheBitrateOfTheNextSession() throws Exception {
        try (PcProcess pc = GroupTest.pc()) {
            AppHost host = GroupTest.joined(pc);
            host.tap("#activity_base_menu");
            host.run(Duration.ofSeconds(1));
            assertTrue(host.tap("設定"));
            assertTrue(host.tap("#activity_settings_projection"));
            assertTrue(host.current() instanceof SettingsProjectionActivity);
            assertTrue(host.tap("#activity_settings_projection_high"));
            // Two finishes close the projection settings and the settings screen, returning to the
            // device list.
            host.current().finish();
            host.run(Duration.ofSeconds(1));
            host.current().finish();
            host.run(Duration.ofSeconds(1));
            assertTrue(host.current() instanceof DeviceListActivity);

            askToProject(host);
            // The high setting raises the custom size to 1920x1200 and the offer's bitrate from
            // 10000 to 15000.
            assertEquals("init-projection role=Client device=1280x800 custom=1920x1200",
                    pc.await("init-projection", host, Duration.ofSeconds(5)));
            assertTrue(pc.await("offer ", host, Duration.ofSeconds(5)).endsWith(" bitrate=15000"));
        }
    }

    /** A touch event with one finger per x,y pair. */
    private static MotionEvent touch(long time, int action, float... xy) {
        // Every pointer has pressure 1, and both times are the same.
        return AppHost.touchscreen(time, time, action, MotionEvent.TOOL_TYPE_FINGER, 1, xy);
    }

    private static MotionEvent mouse(long time, int action, int buttons, int x, int y, float vscroll) {
        // Builds one mouse pointer at (x,y) from SOURCE_MOUSE with the given buttons and vertical
        // scroll; meta state, device id, edge flags and flags are 0, and both precisions are 1.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);
        return MotionEvent.obtain(time, time, action, 1, properties, coords, 0, buttons, 1, 1, 0, 0,
                InputDevice.SOURCE_MOUSE, 0);
    }
}
