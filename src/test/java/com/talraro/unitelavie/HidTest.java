/*
 * Pins the exact comma-separated texts that the HIDEventSendParam factories build for pen,
 * keyboard, mouse and touch input. It also pins how HIDEventAxisData maps points to a given screen
 * size or to a renderer view. fixed() masks the third and fourth fields, a counter shared by all
 * commands and a time, so whole texts can be compared; ProjectionTest applies it to data channel
 * logs. The counter test reads that third field through counter().
 */
package com.talraro.unitelavie;

import static org.junit.Assert.assertEquals;

import android.util.Pair;
import android.view.MotionEvent;

import com.talraro.unitelavie.hid.HIDEventAxisData;
import com.talraro.unitelavie.hid.HIDEventSendParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

/**
 * The remote-input command texts (HIDEventSendParam) and the axes they carry: the rules the
 * texts sent on the data channel rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HidTest {

    /**
     * The size given in place of a renderer; it appears as the fields 1280,800 in the expected
     * texts.
     */
    private static final Pair<Integer, Integer> SCREEN = new Pair<>(1280, 800);

    /** The counter (third field) of a command text. */
    private static int counter(String command) {
        // Field index 2, so "10,1,42,..." gives 42.
        return Integer.parseInt(command.split(",")[2]);
    }

    /** The text without its counter and time, which change from command to command. */
    static String fixed(String command) {
        // Limit -1 keeps trailing empty fields, so the join gives back the same number of fields.
        // The text needs at least four fields, or the assignments throw.
        String[] fields = command.split(",", -1);
        fields[2] = "#";
        fields[3] = "#";
        return String.join(",", fields);
    }

    private static MotionEvent event(int toolType, float pressure, float... xy) {
        // Both times are 0; each x,y pair becomes one pointer.
        return AppHost.touchscreen(0, 0, MotionEvent.ACTION_MOVE, toolType, pressure, xy);
    }

    @Test
    public void eachDeviceHasItsTextLayoutWithTheScreenTheAxesAreRelativeTo() {
        MotionEvent pen = event(MotionEvent.TOOL_TYPE_ERASER, 0.5F, 10, 20);
        // Here 2 is the first argument, 10,20 the point, 1280,800 the screen size and 0.5 the
        // pressure.
        assertEquals("13,2,#,#,65539,10,20,1280,800,0.5,1",
                fixed(HIDEventSendParam.CreatePenCommand(2, new HIDEventAxisData(pen, SCREEN), pen)));

        // The arguments 65536 and 67 land in fields 1 and 4; every keyboard text in these tests
        // ends in 3.
        assertEquals("11,65536,#,#,67,0,0,3", fixed(HIDEventSendParam.CreateKeyboardCommand(65536, 67, 0, 0)));

        // Against the renderer: the position within the view, and the view's size as the screen.
        SurfaceViewRenderer view = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
        // The view is 640x400 and placed at (40,30), so (100,100) becomes (60,70) by subtracting
        // the view's x and y, and 640,400 replaces the screen size.
        view.layout(0, 0, 640, 400);
        view.setX(40);
        view.setY(30);
        assertEquals("10,1,#,#,65539,60,70,640,400,0",
                fixed(HIDEventSendParam.CreateMouseCommand(1, new HIDEventAxisData(100, 100, view))));
        MotionEvent fingers = event(MotionEvent.TOOL_TYPE_FINGER, 1, 100, 100, 200, 150);
        // The second finger, (200,150), shifts by the same offset to (160,120). The 2 before it is
        // the number of fingers sent, and 65538 is 0x10000 * 1 | 2.
        assertEquals("12,2,#,#,65539,60,70,640,400,2,160,120,65538",
                fixed(HIDEventSendParam.CreateTouchCommand(2, new HIDEventAxisData(fingers, null, view))));
        // Without a renderer yet, the points stay as they are.
        assertEquals("10,1,#,#,65539,100,100,0,0,0",
                fixed(HIDEventSendParam.CreateMouseCommand(1, new HIDEventAxisData(100, 100, (SurfaceViewRenderer) null))));
        // With no renderer, the size fields are 0,0 and the points pass through unchanged.
        assertEquals("12,2,#,#,65539,100,100,0,0,2,200,150,65538",
                fixed(HIDEventSendParam.CreateTouchCommand(2, new HIDEventAxisData(fingers, null, null))));
    }

    @Test
    public void aTouchListsItsOtherFingersWithTheirIds() {
        // Nine fingers: the first and seven others are sent, and counted.
        float[] xy = new float[2 * 9];
        // Every coordinate ends in .9 so that rounding and cutting differ: the first finger's 0.9
        // becomes 1, the second finger's 100.9 becomes 100.
        for (int i = 0; i < 9; i++) {
            xy[2 * i] = 100 * i + 0.9F;
            xy[2 * i + 1] = 50 * i + 0.9F;
        }
        // The count is 8, and the ninth finger (800.9, 400.9) is absent; the last id, 458754, is
        // 0x10000 * 7 | 2.
        HIDEventAxisData nine = new HIDEventAxisData(event(MotionEvent.TOOL_TYPE_FINGER, 1, xy), SCREEN);
        // The first finger is rounded, the others cut to whole pixels; ids are 0x10000 * k | action.
        assertEquals("12,2,#,#,65539,1,1,1280,800,8,100,50,65538,200,100,131074,300,150,196610,400,200,262146,"
                        + "500,250,327682,600,300,393218,700,350,458754",
                fixed(HIDEventSendParam.CreateTouchCommand(2, nine)));
    }

    @Test
    public void theCounterIsSharedByAllCommandsAndWrapsAfter65535() {
        HIDEventAxisData point = new HIDEventAxisData(0, 0, SCREEN);
        // The starting value depends on commands made earlier in the process, so only steps from
        // it are asserted.
        int first = counter(HIDEventSendParam.CreateMouseCommand(1, point));
        assertEquals(first + 1, counter(HIDEventSendParam.CreateKeyboardCommand(0, 29, 0, 0)));
        assertEquals(first + 2, counter(HIDEventSendParam.CreateTouchCommand(1, point)));
        int last = first + 2;
        // Makes mouse commands until the counter reads 65535; if first + 2 is already 65535, the
        // loop is skipped. The next two counters must then be 0 and 1.
        while (last != 65535) {
            last = counter(HIDEventSendParam.CreateMouseCommand(1, point));
        }
        assertEquals(0, counter(HIDEventSendParam.CreateMouseCommand(1, point)));
        assertEquals(1, counter(HIDEventSendParam.CreateMouseCommand(1, point)));
    }
}
