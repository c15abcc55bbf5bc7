/*
 * Runs end-to-end sharing scenarios under Robolectric between the app and a separate PC process
 * that is started with the group code, a name and a receive folder. Each test joins the app to
 * that PC through GroupTest.joined. It then either sends share-sheet intents into the app or sends
 * commands to the PC, and checks the app's screens, notifications and the bytes written on each
 * side. The app's looper is advanced with AppHost.run and runUntil, and the PC's output lines are
 * awaited with pc.await, which also receives the host. Files live in a per-test TemporaryFolder:
 * other-app holds what the device shares, pc-received what the PC keeps, and pc-files what the PC
 * offers back.
 */
package com.talraro.unitelavie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.DocumentsContract;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talraro.unitelavie.activity.DeviceListActivity;
import com.talraro.unitelavie.activity.SettingsPathActivity;
import com.talraro.unitelavie.dialog.ShareToPcDialog;
import com.talraro.unitelavie.manager.ShareToPcManager;
import com.talraro.unitelavie.utils.FileUtils;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;
import com.talraro.unitelavie.utils.UriToFilePathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import static com.talraro.unitelavie.notification.ResidentNotificationHelper.NOTIFICATION_ID_LOADING;
import static com.talraro.unitelavie.notification.ResidentNotificationHelper.NOTIFICATION_ID_OPEN_DONE;
import static com.talraro.unitelavie.notification.ResidentNotificationHelper.NOTIFICATION_ID_RECEIVE;

/**
 * Sharing with a PC both ways, against the PC stand-in on the LAN of the run: what the share sheet
 * hands the app goes to the PC the user taps, and what the PC offers arrives through the app's
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * UI texts compared verbatim against host.texts(): TIP is expected right after a share reaches
     * the device list, and DONE and REJECTED tell the result dialog's outcomes apart.
     */
    private static final String TIP = "共有先のパソコンをタップしてください。";
    private static final String DONE = "共有が完了しました。";
    private static final String REJECTED = "共有が拒否されました。";
    /**
     * Compared with the settings screen and with FileUtils.getSavePath once the app restarts and
     * puts its default back.
     */
    private static final String DEFAULT_SAVE_PATH = "/storage/emulated/0/Download/UniteLavie";

    /**
     * The rule creates a fresh root before each test and deletes it afterwards, so files and
     * folders never carry from one test to the next.
     */
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The Robolectric application is used for preferences, permissions, the content resolver,
     * string resources and the clipboard.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /** The folder of the other app that shares its files. */
    private File mOtherApp;
    /** The stand-in's folder for what it receives. */
    private File mPcFolder;

    /**
     * Runs before each test; newFolder throws if the name already exists, which cannot happen
     * because the rule gives each test a new root.
     */
    @Before
    public void folders() throws IOException {
        mOtherApp = mFolder.newFolder("other-app");
        mPcFolder = mFolder.newFolder("pc-received");
    }

    /**
     * Ends every app host the test opened, so no activity, service or notification carries into
     * the next test.
     */
    @After
    public void closeApps() {
        AppHost.closeAll();
    }

    /**
     * Each test gets its own PC process bound to mPcFolder, so counting that folder's entries
     * reflects only this test's transfers; callers close it with try-with-resources.
     */
    private PcProcess pc() throws IOException {
        return new PcProcess("--code", GroupTest.CODE, "--name", GroupTest.PC, "--receive-dir", mPcFolder.getPath());
    }

    // ---- from the share sheet to the PC ---------------------------------------------------------

    @Test
    public void aTextAndALinkFromTheShareSheetGoToTheTappedPc() throws Exception {
        try (PcProcess pc = pc()) {
            AppHost host = GroupTest.joined(pc);
            share(host, text("hello from the tablet"));
            assertTrue(host.texts().contains(TIP));
            assertTrue(host.tap("#item_device_list_img"));
            // The PC reports each share as one line; the prefix selects it and the tail must carry
            // the exact text that was shared.
            assertTrue(pc.await("share type=Text", host, Duration.ofSeconds(5)).endsWith("contents=hello from the tablet"));
            assertTrue(host.runUntil(() -> host.texts().contains(DONE), Duration.ofSeconds(5)));
            assertTrue(host.texts().contains(GroupTest.PC + "に共有"));
            // OK closes the result dialog so the second share starts from the device list again.
            assertTrue(host.tap("OK"));

            // The same EXTRA_TEXT path as above, but this time the PC is expected to log type Url,
            // so the app tells a link from plain text by its content.
            share(host, text("https://example.com/page?q=1"));
            assertTrue(host.tap("#item_device_list_img"));
            assertTrue(pc.await("share type=Url", host, Duration.ofSeconds(5)).endsWith("contents=https://example.com/page?q=1"));
            assertTrue(host.runUntil(() -> host.texts().contains(DONE), Duration.ofSeconds(5)));
        }
    }

    @Test
    public void oneFileAndSeveralFilesArriveByteIdentical() throws Exception {
        // A 20000-byte file of seeded random bytes, served as another app's content URI.
        Uri photo = file("photo.jpg", 20000);
        try (PcProcess pc = pc()) {
            AppHost host = GroupTest.joined(pc);
            share(host, new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo));
            assertTrue(host.texts().contains(TIP));
            assertTrue(host.tap("#item_device_list_img"));
            // For files the share line lists only names; the bytes follow, and transfer-completed
            // marks their end before the received copy is compared.
            assertTrue(pc.await("share type=File", host, Duration.ofSeconds(5)).endsWith("contents=photo.jpg"));
            pc.await("transfer-completed", host, Duration.ofSeconds(10));
            assertTrue(host.runUntil(() -> host.texts().contains(DONE), Duration.ofSeconds(5)));
            assertSameContents("photo.jpg", new File(mPcFolder, "photo.jpg"));
            assertTrue(host.tap("OK"));

            // A large file, a zero-length file and a mid-sized file, so both the empty case and a
            // multi-chunk case pass through one share.
            ArrayList<Uri> files = new ArrayList<>(List.of(file("big.bin", 300_000), file("empty.txt", 0), file("note.txt", 8192)));
            share(host, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
            assertTrue(host.tap("#item_device_list_img"));
            // Names are joined with | in the order of the EXTRA_STREAM list.
            assertTrue(pc.await("share type=File", host, Duration.ofSeconds(5)).endsWith("contents=big.bin|empty.txt|note.txt"));
            assertTrue(pc.await("transfer-completed", host, Duration.ofSeconds(10)).endsWith("files=3 failed=0"));
            assertTrue(host.runUntil(() -> host.texts().contains(DONE), Duration.ofSeconds(5)));
            // The done dialog lists the same names, one per line.
            assertTrue(host.texts().contains("big.bin\nempty.txt\nnote.txt"));
            for (String name : List.of("big.bin", "empty.txt", "note.txt")) {
                assertSameContents(name, new File(mPcFolder, name));
            }
        }
    }

    @Test
    public void aRejectingABusyAndASilentPcAreShown() throws Exception {
        try (PcProcess pc = pc()) {
            AppHost host = GroupTest.joined(pc);
            // Switches how the PC answers the next share: reject here, then busy, then ignore.
            pc.send("share-mode reject");
            share(host, text("not wanted"));
            assertTrue(host.tap("#item_device_list_img"));
            pc.await("share type=Text", host, Duration.ofSeconds(5));
            assertTrue(host.runUntil(() -> host.texts().contains(REJECTED), Duration.ofSeconds(5)));
            // A rejection must not also report success.
            assertFalse(host.texts().contains(DONE));
            assertTrue(host.tap("OK"));

            pc.send("share-mode busy");
            share(host, new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, file("busy.bin", 100)));
            assertTrue(host.tap("#item_device_list_img"));
            pc.await("share type=File", host, Duration.ofSeconds(5));
            assertTrue(host.runUntil(() -> host.texts().contains(REJECTED), Duration.ofSeconds(5)));
            assertTrue(host.tap("OK"));

            pc.send("share-mode ignore");
            share(host, new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, file("late.bin", 100)));
            assertTrue(host.tap("#item_device_list_img"));
            // The share line is kept so its id can later be matched against the PC's cancel line.
            String shared = pc.await("share type=File", host, Duration.ofSeconds(5));
            // The app waits 30 s for the PC's answer, then gives up and tells the PC.
            assertTrue(host.runUntil(() -> host.texts().contains("共有がタイムアウトしました。"), Duration.ofSeconds(35)));
            // idOf pulls the id from the original share line, and the cancel line must end with
            // that same id.
            assertTrue(pc.await("share-cancel id=", host, Duration.ofSeconds(5)).endsWith(idOf(shared)));
            // Nothing was transferred for any of the three shares, so the receive folder stays
            // empty.
            assertEquals(0, mPcFolder.list().length);
        }
    }

    @Test
    public void cancellingDuringATransferStopsItOnBothSides() throws Exception {
        // 32 * 1024 * 1024 = 33,554,432 bytes, so that the transfer is still running when the
        // cancel button is tapped.
        Uri video = file("video.mp4", 32 * 1024 * 1024);
        try (PcProcess pc = pc()) {
            AppHost host = GroupTest.joined(pc);
            share(host, new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video));
            assertTrue(host.tap("#item_device_list_img"));
            String id = idOf(pc.await("share type=File", host, Duration.ofSeconds(5)));
            // Waiting for the file list under this id puts the app in its sharing state, with the
            // name and progress text on screen, before the cancel.
            pc.await("file-list id=" + id, host, Duration.ofSeconds(5));
            assertTrue(host.texts().containsAll(List.of(GroupTest.PC + "に共有", "video.mp4", "共有しています…")));
            assertTrue(host.tap("共有を中止"));
            // Both the transfer cancel and the share cancel must reach the PC under the same id.
            pc.await("transfer-cancelled id=" + id, host, Duration.ofSeconds(5));
            pc.await("share-cancel id=" + id, host, Duration.ofSeconds(5));
            // Gives the dialog time to close before checking that its title view is gone.
            host.run(Duration.ofSeconds(2));
            assertNull(host.find("#dialog_push_to_pc_title"));
            assertEquals("the stand-in keeps no part of the file", 0, mPcFolder.list().length);
        }
    }

    @Test
    public void moreThanTwentyFilesAndANonHttpLinkAreRefusedWithTheirMessages() throws Exception {
        ArrayList<Uri> files = new ArrayList<>();
        // 21 files, one more than the limit of 20 named in the expected message.
        for (int i = 1; i <= 21; i++) {
            files.add(file("f" + i + ".txt", 10));
        }
        try (PcProcess pc = pc()) {
            AppHost host = GroupTest.joined(pc);
            share(host, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
            assertTrue(host.tap("#item_device_list_img"));
            assertTrue(host.texts().contains("一度の共有で選択できるのは20ファイルまでです。"
                    + "\nこれ以上のファイルを共有する場合は、複数回に分けて行ってください。"));
            assertTrue(host.tap("OK"));

            // A URL with the file scheme, refused with the message that only HTTP or HTTPS links
            // can be shared.
            share(host, text("file:///storage/emulated/0/Download/note.txt"));
            assertTrue(host.tap("#item_device_list_img"));
            assertTrue(host.texts().contains("HTTPまたはHTTPSで始まるURLを共有することができます。入力したURLを確認してください。"));
            assertTrue(host.tap("OK"));

            // Neither reached the PC: the next share it sees is this one.
            share(host, text("after the refusals"));
            assertTrue(host.tap("#item_device_list_img"));
            // The bare "share type=" prefix matches a share of any type, so a refused share that
            // had reached the PC would be the line matched here.
            assertTrue(pc.await("share type=", host, Duration.ofSeconds(5)).endsWith("contents=after the refusals"));
        }
    }

    @Test
    public void aPageFromTheBrowserBeforeTheAppRunsIsKeptForTheDeviceList() throws Exception {
        // The list is static and other tests may leave entries in it; a leftover entry would
        // satisfy the isEmpty wait below at once.
        ShareToPcManager.clearConstantsList();
        // Registers BrowserFiles under its authority, so the content URI built below resolves to
        // it.
        Robolectric.setupContentProvider(BrowserFiles.class, BrowserFiles.AUTHORITY);
        // A count of one keeps every openFile call blocked until the test calls countDown.
        BrowserFiles.sOpen = new CountDownLatch(1);
        File page = write(new File(mOtherApp, "page.html"), 100);
        AppHost host = new AppHost();
        host.share(new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_STREAM,
                new Uri.Builder().scheme("content").authority(BrowserFiles.AUTHORITY).path(page.getPath()).build()));
        // The device list closes for the start before the browser hands over the page.
        host.run(Duration.ofSeconds(1));
        // Releases the blocked openFile, after the device list has already closed for the start.
        BrowserFiles.sOpen.countDown();
        assertTrue(host.runUntil(() -> !Constants.ACTION_SEND_CONTENT_LIST.isEmpty(), Duration.ofSeconds(5)));
        // The page is expected to be copied into the app's cache directory under its own name, and
        // that copy's path is what the list holds.
        assertEquals(new File(mApp.getCacheDir(), "page.html").getPath(), Constants.ACTION_SEND_CONTENT_LIST.get(0));
        host.run(Duration.ofSeconds(1));
    }

    /** The browser's files, handed over only once the test lets it. */
    public static class BrowserFiles extends AppHost.OtherAppFiles {
        /**
         * The authority under which the test registers this provider and builds the shared page's
         * URI.
         */
        static final String AUTHORITY = "com.android.chrome.FileProvider";
        /**
         * Static because Robolectric creates the provider instance; the test must assign it before
         * the share, otherwise openFile would dereference null.
         */
        static CountDownLatch sOpen;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Blocks the thread that opens the file until the test counts the latch down.
                sOpen.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared; the file is then opened anyway.
                Thread.currentThread().interrupt();
            }
            return super.openFile(uri, mode);
        }
    }

    @Test
    public void theStorageDialogStillWorksOnceTheDeviceListIsRecreated() throws Exception {
        try (PcProcess pc = pc()) {
            AppHost host = GroupTest.joined(pc);
            // Media access is denied before the recreate, so the recreated device list asks for
            // storage access again.
            shadowOf(mApp).denyPermissions(Constants.PERMISSION_LIST_MEDIA);
            host.current().recreate();
            host.run(Duration.ofSeconds(1));
            assertTrue(host.texts().contains(mApp.getString(R.string.dialog_tip_permissions_storage)));
            // A second recreate while that dialog is showing; its yes button must still act
            // afterwards.
            host.current().recreate();
            host.run(Duration.ofSeconds(1));
            assertTrue(host.tap(mApp.getString(R.string.button_yes)));
            // Tapping yes is expected to end in the toast that says access was allowed.
            assertEquals(mApp.getString(R.string.toast_permissions_allowed), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aPartlyDoneShareShowsItsCountAgainOnceTheScreenIsRecreated() {
        // No PC is needed here: the dialog is built and driven directly on an agreed host.
        AppHost host = GroupTest.agreed();
        ShareToPcDialog dialog = new ShareToPcDialog();
        // Starts the dialog in its pushing state for two files to the named PC.
        dialog.setStateArg(ShareToPcDialog.PUSHING);
        dialog.setPcNameAndContentListArgs(GroupTest.PC, new ArrayList<>(List.of("a.txt", "b.txt")));
        dialog.show(((FragmentActivity) host.current()).getSupportFragmentManager());
        // One file out of two succeeded, which gives the partial-success message with a count of
        // 1.
        dialog.setFileCount(1);
        dialog.refreshState(ShareToPcDialog.SUCCESS_WITH_FILE_COUNT);
        String partly = "1個の項目。一部のファイルのみ共有に成功しました。共有しようとしたファイルが存在することを確認してください。";
        assertTrue(host.texts().contains(partly));
        // The message must survive the recreate, so the count and state have to be restored with
        // the dialog.
        host.current().recreate();
        host.run(Duration.ofSeconds(1));
        assertTrue(host.texts().contains(partly));
    }

    // ---- from the PC to the device --------------------------------------------------------------

    @Test
    public void filesFromThePcAreRejectedSavedOrOpenedAsTheUserPicks() throws Exception {
        // Files the PC offers, written under pc-files rather than other-app, so they are compared
        // through the two-File form of assertSameContents.
        File a = pcFile("a.bin", 2_000_000);
        File b = pcFile("b.txt", 5000);
        try (PcProcess pc = pc()) {
            AppHost host = GroupTest.joined(pc);
            File saved = useSaveFolder();

            // The command carries the files' full paths through File's toString.
            String id = offer(pc, host, "offer-files " + a + " " + b);
            assertTrue(texts(host.notification(NOTIFICATION_ID_RECEIVE)).contains(GroupTest.PC + "から2個のファイルを受信しています"));
            // Cancelling from the notification must reach the PC as a user rejection of this share
            // id.
            assertTrue(host.tapNotification(NOTIFICATION_ID_RECEIVE, "notification_common_cancel"));
            assertTrue(pc.await("share-result id=" + id, host, Duration.ofSeconds(5)).endsWith("error=ErrorUserReject"));

            id = offer(pc, host, "offer-files " + a + " " + b);
            // Open is expected to be unavailable for two files, so tapping it must fail.
            assertFalse("several files can't be opened", host.tapNotification(NOTIFICATION_ID_RECEIVE, "notification_common_open"));
            assertTrue(host.tapNotification(NOTIFICATION_ID_RECEIVE, "notification_common_save"));
            // Saving first shows the loading notification, which is removed once the done
            // notification is posted.
            assertTrue(texts(host.notification(NOTIFICATION_ID_LOADING)).contains("ファイル受信中…"));
            assertTrue(pc.await("share-result id=" + id, host, Duration.ofSeconds(5)).endsWith("error=ErrorNoError"));
            // transfer-closed reports how many files the PC sent for this id.
            assertTrue(pc.await("transfer-closed id=" + id, host, Duration.ofSeconds(10)).endsWith("files=2"));
            assertTrue(host.runUntil(() -> host.notification(NOTIFICATION_ID_OPEN_DONE) != null, Duration.ofSeconds(5)));
            assertTrue(texts(host.notification(NOTIFICATION_ID_OPEN_DONE)).contains(GroupTest.PC + "から2個のファイルを受信しました"));
            assertNull(host.notification(NOTIFICATION_ID_LOADING));
            assertSameContents(a, new File(saved, "a.bin"));
            assertSameContents(b, new File(saved, "b.txt"));

            // A single file: the notification names it, and open becomes available.
            id = offer(pc, host, "offer-files " + b);
            assertTrue(texts(host.notification(NOTIFICATION_ID_RECEIVE)).contains(GroupTest.PC + "から受信しています\nb.txt"));
            assertTrue(host.tapNotification(NOTIFICATION_ID_RECEIVE, "notification_common_open"));
            pc.await("transfer-closed id=" + id, host, Duration.ofSeconds(10));
            // The second b.txt is kept beside the first, and a viewer is asked to open it.
            assertTrue(host.runUntil(() -> !host.outside().isEmpty(), Duration.ofSeconds(5)));
            // The first outgoing intent wraps the view intent in EXTRA_INTENT.
            Intent view = host.outside().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The view intent points at the app's own file provider, not at a raw file path.
            assertEquals("com.talraro.unitelavie.fileProvider", view.getData().getAuthority());
            // Reading through the provider must give back the offered bytes.
            try (InputStream in = mApp.getContentResolver().openInputStream(view.getData())) {
                assertArrayEquals(Files.readAllBytes(b.toPath()), in.readAllBytes());
            }
            // The name is already taken by the earlier save, so the copy gets (1) before its
            // extension.
            assertSameContents(b, new File(saved, "b(1).txt"));
        }
    }

    @Test
    public void aTextAndALinkFromThePcAreCopiedOrOpened() throws Exception {
        // The clipboard is checked after the copy button is tapped.
        ClipboardManager clipboard = mApp.getSystemService(ClipboardManager.class);
        try (PcProcess pc = pc()) {
            AppHost host = GroupTest.joined(pc);
            File saved = useSaveFolder();

            // Text needs no transfer, so the PC's result comes before the user has touched the
            // notification.
            String id = offer(pc, host, "offer-text words from the PC");
            // Text is taken at once; the notification offers to open or copy it.
            assertTrue(pc.await("share-result id=" + id, host, Duration.ofSeconds(5)).endsWith("error=ErrorNoError"));
            assertTrue(texts(host.notification(NOTIFICATION_ID_RECEIVE)).containsAll(
                    List.of(GroupTest.PC + "から受信しています\nwords from the PC", "開く", "コピー")));
            // For text the save-button view carries the copy action, so tapping it puts the text
            // on the clipboard.
            assertTrue(host.tapNotification(NOTIFICATION_ID_RECEIVE, "notification_common_save"));
            assertEquals("words from the PC", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            offer(pc, host, "offer-text a note to read");
            assertTrue(host.tapNotification(NOTIFICATION_ID_RECEIVE, "notification_common_open"));
            assertTrue(host.runUntil(() -> !host.outside().isEmpty(), Duration.ofSeconds(5)));
            // remove rather than get, so the next runUntil waits for a new outgoing intent instead
            // of seeing this one.
            Intent view = host.outside().remove(0).getParcelableExtra(Intent.EXTRA_INTENT);
            try (InputStream in = mApp.getContentResolver().openInputStream(view.getData())) {
                assertEquals("a note to read", new String(in.readAllBytes()));
            }
            // Exactly one text file exists: opening wrote the second text to the save folder,
            // while copying the first wrote nothing there.
            assertEquals(1, saved.list((dir, name) -> name.startsWith("unitelavie_receive_text_")).length);

            // For a link, open sends a view intent for the URL directly, not wrapped in
            // EXTRA_INTENT.
            offer(pc, host, "offer-url https://example.com/from-pc");
            assertTrue(texts(host.notification(NOTIFICATION_ID_RECEIVE)).containsAll(List.of("ウェブサイトを開く", "URLをコピー")));
            assertTrue(host.tapNotification(NOTIFICATION_ID_RECEIVE, "notification_common_open"));
            assertTrue(host.runUntil(() -> !host.outside().isEmpty(), Duration.ofSeconds(5)));
            Intent browse = host.outside().remove(0);
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(Uri.parse("https://example.com/from-pc"), browse.getData());
        }
    }

    // ---- the save path --------------------------------------------------------------------------

    @Test
    public void theSavePathIsChangedInSettingsToAFolderOfTheDevicesOwnStorage() throws Exception {
        // The tree URI of the default save path, with ':' and '/' percent-encoded; the picker must
        // be started with it.
        String initial = "content://com.android.externalstorage.documents/document/primary%3ADownload%2FUniteLavie";
        AppHost host = GroupTest.agreed();
        assertTrue(host.tap("#activity_base_menu"));
        host.run(Duration.ofSeconds(1));
        assertTrue(host.tap("設定"));
        assertTrue(host.tap("#activity_settings_savePath"));
        assertTrue(host.current() instanceof SettingsPathActivity);
        assertTrue(host.texts().contains(DEFAULT_SAVE_PATH));
        // The picker starts at the whole save path, a folder ending in 0 too.
        SharedPreferencesUtil.putString(mApp, "savePath", "/storage/emulated/0/Download/Folder0/Sub");
        // The volume is primary, and the path after /storage/emulated/0 is encoded:
        // Download/Folder0/Sub becomes primary%3ADownload%2FFolder0%2FSub.
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2FFolder0%2FSub"),
                FileUtils.createExtraInitialUri(mApp));
        // Puts the default back, so the picker opened from the dialog starts at the initial URI.
        SharedPreferencesUtil.putString(mApp, "savePath", DEFAULT_SAVE_PATH);
        assertTrue(host.tap("#activity_settings_path_update"));

        // A folder on an SD card is refused: the path stays.
        assertTrue(host.tap("#dialog_update_path_update"));
        // A document id whose volume is not primary stands for removable storage; the app shows a
        // toast and keeps the path.
        pickFolder(host, initial, "1234-5678:Pictures");
        assertEquals("外部ストレージを保存先に指定することはできません。", ShadowToast.getTextOfLatestToast());
        assertTrue(host.texts().contains(DEFAULT_SAVE_PATH));

        assertTrue(host.tap("#dialog_update_path_update"));
        // The primary volume's Documents folder; the app appends its own UniteLavie folder under
        // the external storage directory.
        pickFolder(host, initial, "primary:Documents");
        String chosen = Environment.getExternalStorageDirectory() + "/Documents/UniteLavie";
        assertTrue(host.texts().contains(chosen));
        assertTrue(host.tap("#dialog_update_path_ok"));
        // Confirming closes the update dialog, so its OK button no longer exists.
        assertNull(host.find("#dialog_update_path_ok"));
        assertTrue(host.texts().contains(chosen));
        // Choosing the folder also creates it on disk.
        assertTrue(new File(chosen).isDirectory());
        assertEquals(chosen, FileUtils.getSavePath(mApp));

        // The app puts its default back at the next start, and says so.
        host.close();
        host.launch();
        host.run(Duration.ofSeconds(5));
        // startsWith, because the notice goes on past the quoted folder.
        assertTrue(host.texts().stream().anyMatch(text -> text.startsWith("パソコンから受信したファイルの保存先が「Download\\Unite」に変更されました。")));
        assertEquals(DEFAULT_SAVE_PATH, FileUtils.getSavePath(mApp));
        // The start's progress bar waits hidden behind the notice.
        assertEquals(View.INVISIBLE, host.current().findViewById(R.id.activity_startup_progressBar).getVisibility());
    }

    @Test
    public void aFolderOfTheDownloadsProviderGivesItsRawPathOrTheDownloadsPath() throws Exception {
        // The Downloads provider as a documents provider, and its legacy downloads by number.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.android.providers.downloads.documents";
        provider.packageName = "com.android.providers.downloads";
        provider.name = "com.android.providers.downloads.DownloadStorageProvider";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        // DocumentsContract.isDocumentUri accepts only authorities whose provider answers the
        // PROVIDER_INTERFACE intent, so both the provider and its filter are registered.
        shadowOf(mApp.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(mApp.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(provider.packageName, provider.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // Registered under the authority downloads, so queries for numbered downloads reach
        // LegacyDownloads.
        Robolectric.setupContentProvider(LegacyDownloads.class, "downloads");

        File folder = mFolder.newFolder("Download");
        // A raw: document id gives back the path that follows the prefix.
        assertEquals(folder.getPath(), UriToFilePathUtil.getPath(mApp,
                DocumentsContract.buildDocumentUri(provider.authority, "raw:" + folder.getPath())));
        // A numeric id is resolved through the DATA column that LegacyDownloads returns for id 12.
        assertEquals("/storage/emulated/0/Download/Sub", UriToFilePathUtil.getPath(mApp,
                DocumentsContract.buildDocumentUri(provider.authority, "12")));
    }

    /** The legacy downloads: download 12 is the folder Download/Sub. */
    public static class LegacyDownloads extends AppHost.OtherAppFiles {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One DATA column; for any id other than 12 the cursor has no rows.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            if ("12".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"/storage/emulated/0/Download/Sub"});
            }
            return cursor;
        }
    }

    /**
     * The system's folder picker, as the user picks the folder with the document id: the app asked
     * it to start at the current save path.
     */
    private static void pickFolder(AppHost host, String initial, String documentId) {
        // Waits up to one second for the picker intent the app sends out.
        assertTrue(host.runUntil(() -> !host.outside().isEmpty(), Duration.ofSeconds(1)));
        Intent picker = host.outside().get(0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The picker must start at the tree URI of the current save path.
        assertEquals(Uri.parse(initial), picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        assertTrue(host.pick(documentId));
        // Gives the app time to handle the picked folder before the caller checks the toast or the
        // path.
        host.run(Duration.ofMillis(200));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** The share sheet: the user picks this app for the intent, which the device list must accept. */
    private static void share(AppHost host, Intent intent) {
        // The intent is handed to the app as the share sheet would; the started activity must be
        // the device list.
        assertTrue(host.share(intent) instanceof DeviceListActivity);
        host.run(Duration.ofMillis(500));
    }

    /** The PC offers something; returns the share's id once the app has posted its notification. */
    private static String offer(PcProcess pc, AppHost host, String command) {
        pc.send(command);
        // The share-offered line carries the id that the later share-result and transfer-closed
        // lines are matched against.
        String id = idOf(pc.await("share-offered", host, Duration.ofSeconds(5)));
        // The id is returned only after the receive notification is up, so callers can tap it at
        // once.
        assertTrue(host.runUntil(() -> host.notification(NOTIFICATION_ID_RECEIVE) != null, Duration.ofSeconds(5)));
        return id;
    }

    private static Intent text(String text) {
        // Plain text and links both go through EXTRA_TEXT; classifying them is left to the app.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** A file of another app, of random bytes, as the content:// URI that app hands out. */
    private Uri file(String name, int size) throws IOException {
        // Written into other-app and handed out as that app's content URI.
        return AppHost.otherAppFile(write(new File(mOtherApp, name), size));
    }

    private File pcFile(String name, int size) throws IOException {
        // Shared by every pcFile call in a test; mkdirs just returns false once the folder exists.
        File folder = new File(mFolder.getRoot(), "pc-files");
        folder.mkdirs();
        return write(new File(folder, name), size);
    }

    private static File write(File file, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeded with the size, so the bytes repeat on every run and files of equal size (busy.bin
        // and late.bin, 100 bytes each) have equal contents; size 0 gives an empty file.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Received files go to a folder of the test: the save path setting that Settings writes (the
     * app puts back its default at each start, so it is set once the app runs).
     */
    private File useSaveFolder() throws IOException {
        File folder = mFolder.newFolder("UniteLavie");
        // Written after the app has started, since each start puts the default path back.
        SharedPreferencesUtil.putString(mApp, "savePath", folder.getPath());
        return folder;
    }

    /**
     * Looks the sent file up in other-app by its name.
     */
    private void assertSameContents(String name, File received) throws IOException {
        assertSameContents(new File(mOtherApp, name), received);
    }

    private static void assertSameContents(File sent, File received) throws IOException {
        // Checks existence first, so a missing file fails with its path instead of an exception
        // from readAllBytes.
        assertTrue(received + " is missing", received.isFile());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
    }

    private static String idOf(String event) {
        // Greedy: the last " id=" wins and the id runs to the next whitespace, so "share type=File
        // id=7 contents=a" gives "7"; a line without " id=" is returned unchanged.
        return event.replaceAll(".* id=(\\S+).*", "$1");
    }

    /** The visible texts of a notification's views. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so labels of hidden buttons never show up in the
        // list.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Buttons extend TextView, so button labels are collected as well.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first in child order, so texts come out in layout order.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
