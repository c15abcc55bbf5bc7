/*
 * Tests group membership end to end. The helpers agreed(), join() and joined() build on one
 * another: from a fresh launch through the first-start screens, the search, entering the code and
 * a name, to the device list with the PC online. Each wait on the PC process passes the host to
 * PcProcess.await, so app time keeps running while the test waits for the PC's report.
 * ProjectionTest reuses pc(), joined() and the constants. The last four tests call the settings
 * managers and the service directly instead of going through the screens. closeApps() calls
 * AppHost.closeAll() after every test.
 */
package com.talraro.unitelavie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.talraro.unitelavie.activity.AnnouncementActivity;
import com.talraro.unitelavie.activity.DeviceListActivity;
import com.talraro.unitelavie.activity.DiscoverResultActivity;
import com.talraro.unitelavie.activity.MainActivity;
import com.talraro.unitelavie.service.LAVIEService;
import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.core.AppsSettingManager;
import com.talraro.unitelavie.service.core.GroupManager;
import com.talraro.unitelavie.service.core.Machine;
import com.talraro.unitelavie.service.core.net.channel.SocketChannel;
import com.talraro.unitelavie.utils.ConfigHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

/** Finding, joining and keeping a PC's group, against the PC stand-in on the LAN of the run. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @After
    public void closeApps() {
        AppHost.closeAll();
    }

    /**
     * The group code the PC process is started with; join() compares the typed code with it to
     * know which result the PC should report.
     */
    static final String CODE = "246810";
    /**
     * The PC's name, passed to the process; the tests then expect it in the device list and, with
     * " group" appended, as the stored group's name.
     */
    static final String PC = "PC-STANDIN";

    /** From the first start through search and join to the device list. */
    /** The first start, agreed to: the main screen. */
    static AppHost agreed() {
        AppHost host = new AppHost();
        host.launch();
        host.run(Duration.ofSeconds(5));
        // a loaded machine may take longer to start
        host.runUntil(() -> host.current() instanceof AnnouncementActivity, Duration.ofSeconds(20));
        host.tap("同意する");
        host.tap("OK");
        host.run(Duration.ofSeconds(1));
        return host;
    }

    static AppHost join(PcProcess pc, String code) {
        AppHost host = agreed();
        // Each tap must find its target, and the sequence must end on DiscoverResultActivity
        // before the PC is expected to see a search.
        assertTrue(host.tap("グループに参加"));
        assertTrue(host.tap("はい"));
        assertTrue(host.tap("グループに参加"));
        assertTrue(host.current() instanceof DiscoverResultActivity);
        // The PC must report the app's discovery before the code field is looked for; await keeps
        // the app running meanwhile.
        pc.await("discovery from=", host, Duration.ofSeconds(10));
        assertTrue(host.runUntil(() -> host.find("#view_discover_result_verify_input") != null,
                Duration.ofSeconds(5)));
        host.type("view_discover_result_verify_input", code);
        assertTrue(host.tap("#view_discover_result_verify_next"));
        host.type("view_discover_result_username_input", "Tablet");
        assertTrue(host.tap("#view_discover_result_username_next"));
        // The expected report depends on the code: CODE waits for "connect code=ok", while
        // "135790" waits for "connect code=wrong".
        pc.await("connect code=" + (CODE.equals(code) ? "ok" : "wrong"), host, Duration.ofSeconds(10));
        return host;
    }

    static AppHost joined(PcProcess pc) {
        AppHost host = join(pc, CODE);
        assertTrue(host.runUntil(() -> host.find("#view_discover_result_success_ok") != null,
                Duration.ofSeconds(5)));
        assertTrue(host.tap("#view_discover_result_success_ok"));
        host.run(Duration.ofSeconds(1));
        assertTrue(host.current() instanceof DeviceListActivity);
        // Polls online() for up to 10 seconds of app time after the device list opens.
        assertTrue(host.runUntil(() -> online(host), Duration.ofSeconds(10)));
        return host;
    }

    static PcProcess pc() throws Exception {
        return new PcProcess("--code", CODE, "--name", PC);
    }

    /** The PC's picture in the device list is shown full (online) rather than faded (offline). */
    static boolean online(AppHost host) {
        View image = host.find("#item_device_list_img");
        // All three conditions must hold: the image exists, the PC's name is among the screen
        // texts, and the alpha is exactly 1.0. Any lower alpha counts as offline.
        return image != null && host.texts().contains(PC) && ((ImageView) image).getAlpha() == 1.0F;
    }

    @Test
    public void joiningWithTheRightCodeStoresTheGroupAndListsThePcOnline() throws Exception {
        try (PcProcess pc = pc()) {
            AppHost host = joined(pc);
            GroupInfo group = ConfigHelper.getInstance().getGroupInfo();
            assertNotNull(group);
            assertEquals(PC + " group", group.getName());
            // After the join, the PC must also receive a heartbeat within 15 seconds.
            pc.await("heartbeat from=", host, Duration.ofSeconds(15));
        }
    }

    @Test
    public void aWrongCodeIsRejectedAndTheVerifyFailurePanelShows() throws Exception {
        try (PcProcess pc = pc()) {
            AppHost host = join(pc, "135790");
            pc.await("reject IncorrectGroupPwd", host, Duration.ofSeconds(5));
            assertTrue(host.runUntil(() -> host.find("#view_discover_result_verify_fail") != null,
                    Duration.ofSeconds(5)));
            // A rejected code leaves no group stored.
            assertNull(ConfigHelper.getInstance().getGroupInfo());
        }
    }

    @Test
    public void whenThePcStopsItShowsOfflineAndCanBeDeleted() throws Exception {
        AppHost host;
        try (PcProcess pc = pc()) {
            // Leaving the try block closes the PC process, while host stays usable for the rest of
            // the test.
            host = joined(pc);
        }
        // Allows up to 40 seconds of app time for the PC's picture to drop below full alpha.
        assertTrue(host.runUntil(() -> !online(host), Duration.ofSeconds(40)));
        assertTrue(host.longTap("#item_device_list_img"));
        assertTrue(host.tap("はい"));
        host.run(Duration.ofSeconds(1));
        assertFalse(host.texts().contains(PC));
        // The delete must also remove the PC from the stored group's machines, not only from the
        // screen.
        assertTrue(ConfigHelper.getInstance().getGroupInfo().getMachines().stream()
                .noneMatch(machine -> PC.equals(machine.getName())));
    }

    @Test
    public void renamingTellsThePcAndLeavingTheGroupTellsItAndForgetsTheGroup() throws Exception {
        try (PcProcess pc = pc()) {
            AppHost host = joined(pc);
            host.tap("#activity_base_menu");
            host.run(Duration.ofSeconds(1));
            assertTrue(host.tap("設定"));
            assertTrue(host.tap("#activity_settings_group"));
            // The group settings screen must show the group code CODE.
            assertTrue(host.texts().contains(CODE));
            assertTrue(host.tap("#activity_settings_group_updateName"));
            // A name with a backslash in it is refused whole.
            host.type("dialog_update_name_input", "Tab\\let");
            // After the backslash name is typed, the field must read empty.
            assertEquals("", host.field("dialog_update_name_input").getText().toString());
            host.type("dialog_update_name_input", "Tablet 2");
            assertTrue(host.tap("#dialog_update_name_ok"));
            // The PC's machine-info report must end with the new name.
            assertTrue(pc.await("machine-info id=", host, Duration.ofSeconds(5)).endsWith("name=Tablet 2"));

            assertTrue(host.tap("#activity_settings_group_exit"));
            assertTrue(host.tap("はい"));
            pc.await("exit-group id=", host, Duration.ofSeconds(5));
            host.run(Duration.ofSeconds(2));
            assertTrue(host.current() instanceof MainActivity);
            assertNull(ConfigHelper.getInstance().getGroupInfo());
        }
    }

    @Test
    public void aSecondStartWithTheGroupStoredGoesToTheDeviceListAndReconnects() throws Exception {
        try (PcProcess pc = pc()) {
            AppHost host = joined(pc);
            host.close();
            // The host is passed as null because the app is closed; await then only polls the PC's
            // output, 100 ms at a time.
            pc.await("disconnected from=", null, Duration.ofSeconds(5));
            host.launch();
            host.run(Duration.ofSeconds(5));
            // With the group stored, the relaunch opens the device list directly, and the PC must
            // then see a new successful connect.
            assertTrue(host.current() instanceof DeviceListActivity);
            pc.await("connect code=ok", host, Duration.ofSeconds(15));
            assertTrue(host.runUntil(() -> online(host), Duration.ofSeconds(10)));
        }
    }

    @Test
    public void interruptedWhileWaitingForTheirLocksTheSettingsGroupAndMachineReturnQuietly() throws Exception {
        // Passes as long as none of the calls throws while the interrupt flag is set.
        AppsSettingManager settings = AppsSettingManager.getInstance();
        MachineInfo local = settings.getLocalMachineInfo();
        // A loopback server with backlog 1, plus a client connected to it, gives Machine a real
        // SocketChannel without a PC; accept() is never called, so the connection stays in the
        // backlog.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            Machine machine = new Machine(new SocketChannel(socket));
            callInterrupted(settings::initialize, () -> settings.updateGroupMember(local),
                    GroupManager.getInstance()::initialize, machine::run, machine::close);
            // close() is called again, after the interrupted close, this time without the flag.
            machine.close();
        }
    }

    /** Makes each call with the thread's interrupt flag set, as a lock wait that is interrupted. */
    static void callInterrupted(Runnable... calls) {
        for (Runnable call : calls) {
            // Sets the interrupt flag on the current thread just before each call.
            Thread.currentThread().interrupt();
            try {
                call.run();
            } finally {
                // Thread.interrupted() clears the flag in finally, so it never carries into the
                // next call or a later test, even when a call throws.
                Thread.interrupted();
            }
        }
    }

    @Test
    public void aGroupMadeAfterTheDevicesRecordWasDeletedHasTheDeviceAsItsMember() {
        AppsSettingManager settings = AppsSettingManager.getInstance();
        // The local record is deleted first, yet the new group's first member must have the id
        // that getLocalMachineInfo returns afterwards.
        settings.deleteLocalMachineInfo();
        GroupInfo group = settings.createGroup("group-1", PC + " group", "pwd");
        settings.deleteGroupInfo();
        assertEquals(settings.getLocalMachineInfo().getId(), group.getMachines().get(0).getId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theServiceDeletesThePcTheListNamesWhereverItStandsInItsOwnList() throws Exception {
        LAVIEService service = Robolectric.buildService(LAVIEService.class).get();
        // The service's private list is reached by reflection and filled directly, so no PC or
        // screen is involved.
        Field field = LAVIEService.class.getDeclaredField("mMachineInfoList");
        field.setAccessible(true);
        List<MachineInfo> list = (List<MachineInfo>) field.get(service);
        for (String id : new String[]{"pc-1", "pc-2"}) {
            MachineInfo pc = new MachineInfo();
            pc.setId(id);
            list.add(pc);
        }
        // The id to delete is the second entry; only pc-1 may remain. The call passes flags 0 and
        // startId 1.
        service.onStartCommand(new Intent().putExtra(DeviceListActivity.DELETE_MACHINE, "pc-2"), 0, 1);
        assertEquals(1, list.size());
        assertEquals("pc-1", list.get(0).getId());
    }
}
