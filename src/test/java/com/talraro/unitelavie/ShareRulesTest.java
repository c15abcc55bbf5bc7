/*
 * Checks the rules behind file sharing: the byte layout of a FileDataMessage chunk and its round
 * trip through DataPacket, FileWriter placing chunks by offset and naming received files, and how
 * share answers and early cancels are handled. The lastChunk helper builds one fixed chunk of a
 * 20000-byte file, used for both the raw layout and the parsed result. The written helper makes a
 * one-byte file and returns the name FileWriter chose. Private methods of MachineManager and
 * ShareReadTask are reached by reflection.
 */
package com.talraro.unitelavie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talraro.unitelavie.service.common.DataTransferError;
import com.talraro.unitelavie.service.common.DataTransferState;
import com.talraro.unitelavie.service.common.DataTransferType;
import com.talraro.unitelavie.service.common.ShareError;
import com.talraro.unitelavie.service.common.ShareState;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.TransferType;
import com.talraro.unitelavie.service.common.models.ProgressInfo;
import com.talraro.unitelavie.service.core.Machine;
import com.talraro.unitelavie.service.core.MachineManager;
import com.talraro.unitelavie.service.core.net.packet.DataPacket;
import com.talraro.unitelavie.service.core.protocol.CancelTransferDataMessage;
import com.talraro.unitelavie.service.core.protocol.FileDataMessage;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.MessageConverter;
import com.talraro.unitelavie.service.core.protocol.TransferErrorMessage;
import com.talraro.unitelavie.service.core.task.FileWriter;
import com.talraro.unitelavie.service.core.task.ShareReadTask;
import com.talraro.unitelavie.utils.FileUtils;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The rules the share jobs rest on: file data on the wire, writing received files, share answers. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

    /**
     * Each test gets a fresh empty root, so numbered names such as a(1).txt start counting from
     * nothing.
     */
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    /** The last 8 KB chunk of a 20000-byte file, built as ShareWriteTask builds it. */
    private static FileDataMessage lastChunk(byte[] file) {
        FileDataMessage chunk = new FileDataMessage("share-1", DataTransferType.ShareFile, "file-1", "", "写真.jpg");
        // 20000 = 16384 + 3616, so the last chunk has 3616 real bytes. copyOf pads it to a full
        // 8192-byte buffer of zeros, and setBufferLength(3616) marks how many bytes count.
        chunk.setData(Arrays.copyOf(Arrays.copyOfRange(file, 16384, 20000), 8192));
        chunk.setOffset(16384L);
        chunk.setBufferLength(3616);
        chunk.setFileLength(20000L);
        return chunk;
    }

    @Test
    public void aFileChunkIsLittleEndianWithUtf16NamesAndCarriesOnlyItsCountedBytes() {
        byte[] file = new byte[20000];
        new Random(1).nextBytes(file);
        byte[] bytes = lastChunk(file).toBytes();

        // Read in order: four strings, each a little-endian int byte count and then its UTF-16LE
        // bytes, then the offset long, buffer length int, file length long and data type int. For
        // example "share-1" is 7 chars, so its count is 14, and the empty string is a count of 0
        // with no bytes.
        ByteBuffer wire = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (String text : new String[]{"share-1", "file-1", "", "写真.jpg"}) {
            byte[] utf16 = text.getBytes(StandardCharsets.UTF_16LE);
            assertEquals(utf16.length, wire.getInt());
            byte[] read = new byte[utf16.length];
            wire.get(read);
            assertArrayEquals(utf16, read);
        }
        assertEquals(16384L, wire.getLong());
        assertEquals(3616, wire.getInt());
        assertEquals(20000L, wire.getLong());
        assertEquals("ShareFile is 15 on the wire", 15, wire.getInt());

        // Through the packet, as the peer reads it: the rest of the 8 KB buffer is not data.
        FileDataMessage parsed = (FileDataMessage) MessageConverter.parse(DataPacket.parse(new DataPacket(lastChunk(file)).toBytes()));
        assertEquals("share-1", parsed.getId());
        assertEquals("file-1", parsed.getFileId());
        assertEquals("写真.jpg", parsed.getFileName());
        assertEquals(16384L, (long) parsed.getOffset());
        assertEquals(20000L, (long) parsed.getFileLength());
        assertEquals(DataTransferType.ShareFile, parsed.getDataType());
        // Only the 3616 counted bytes come back, not the zero padding up to 8192.
        assertArrayEquals(Arrays.copyOfRange(file, 16384, 20000), parsed.getData());

        // A damaged chunk is refused, not read past its end.
        byte[] cut = Arrays.copyOf(bytes, 60);
        assertThrows(IndexOutOfBoundsException.class, () -> FileDataMessage.parse(cut, true));
        byte[] badType = bytes.clone();
        // The data type int was just read, so it sits at wire.position() - 4. The absolute putInt
        // overwrites it with 99 without moving either buffer, and parse must refuse that value
        // too.
        ByteBuffer.wrap(badType).order(ByteOrder.LITTLE_ENDIAN).putInt(wire.position() - 4, 99);
        assertThrows(IndexOutOfBoundsException.class, () -> FileDataMessage.parse(badType, true));
    }

    @Test
    public void chunksWrittenAtTheirOffsetsInAnyOrderMakeTheWholeFile() throws Exception {
        byte[] file = new byte[20000];
        new Random(2).nextBytes(file);
        File target = new File(mFolder.getRoot(), "in/parts/photo.jpg");
        FileWriter writer = new FileWriter(target.getPath(), 20000L);
        // 16384 + 8192 = 24576 runs past the declared 20000, so the write throws. The loop below
        // still sees the file incomplete, so the refused chunk is not counted.
        assertThrows("a chunk past the end", IOException.class,
                () -> writer.write(8192, 16384L, Arrays.copyOf(file, 8192)));
        // The chunks arrive out of order; Math.min trims the one at 16384 to 3616 bytes, and the
        // file is complete only after all three and close.
        for (int offset : new int[]{16384, 0, 8192}) {
            assertFalse(writer.isCompleted());
            byte[] data = Arrays.copyOfRange(file, offset, Math.min(offset + 8192, file.length));
            writer.write(data.length, (long) offset, data);
        }
        writer.close();
        assertTrue(writer.isCompleted());
        assertArrayEquals(file, Files.readAllBytes(target.toPath()));

        FileWriter empty = new FileWriter(new File(mFolder.getRoot(), "empty.txt").getPath(), 0L);
        empty.write(0, 0L, new byte[0]);
        empty.close();
        assertTrue("an empty file ends with its one empty chunk", empty.isCompleted());
    }

    @Test
    public void aReceivedFileKeepsTheOnesBeforeItAndATooLongNameIsCutAsTheNotificationShowsIt() throws Exception {
        File folder = mFolder.getRoot();
        assertEquals("a.txt", written(folder, "a.txt"));
        assertEquals("a(1).txt", written(folder, "a.txt"));
        assertEquals("a(2).txt", written(folder, "a.txt"));
        written(folder, "archive.tar.gz");
        assertEquals("archive.tar(1).gz", written(folder, "archive.tar.gz"));
        written(folder, ".profile");
        assertEquals(".profile(1)", written(folder, ".profile"));

        // savePath points at the folder being written to, so formatFileName and FileWriter measure
        // the long name against the same path.
        SharedPreferencesUtil.putString(RuntimeEnvironment.getApplication(), "savePath", folder.getPath());
        // 120 characters plus ".pdf", which is 364 bytes in UTF-8, too long for one name. The
        // saved name must keep ".pdf", keep the whole path within 255 bytes, and match
        // formatFileName.
        String longName = "報告書".repeat(40) + ".pdf";
        String saved = written(folder, longName);
        assertTrue(saved.endsWith(".pdf"));
        assertTrue(new File(folder, saved).getPath().getBytes().length <= 255);
        assertEquals(saved, FileUtils.formatFileName(RuntimeEnvironment.getApplication(), longName));

        // A long name without a dot, in a folder with one, is cut the same way, written as shown.
        File dotted = mFolder.newFolder("saved.files");
        SharedPreferencesUtil.putString(RuntimeEnvironment.getApplication(), "savePath", dotted.getPath());
        String plain = "報告書".repeat(40);
        String shown = FileUtils.formatFileName(RuntimeEnvironment.getApplication(), plain);
        assertEquals(written(dotted, plain), shown);
        assertTrue(plain.startsWith(shown));
        assertTrue(new File(dotted, shown).getPath().getBytes().length <= 255);
    }

    private static String written(File folder, String name) throws Exception {
        // Declares a length of 1 and writes that one byte, so every call yields a finished file
        // whose actual name shows how collisions were resolved.
        FileWriter writer = new FileWriter(new File(folder, name).getPath(), 1L);
        writer.write(1, 0L, new byte[]{1});
        writer.close();
        return writer.getFile().getName();
    }

    @Test
    public void aPcsAnswerToAShareMapsBackToTheStateTheAppAnswersWith() throws Exception {
        // Both mappings are private to MachineManager: the one the app answers with and the one it
        // reads the PC's answer by.
        Method toError = MachineManager.class.getDeclaredMethod("getShareError", ShareState.class);
        Method toState = MachineManager.class.getDeclaredMethod("getShareState", ShareError.class);
        toError.setAccessible(true);
        toState.setAccessible(true);
        MachineManager manager = MachineManager.getInstance();
        // For every ShareError, turning it into a ShareState and back must give the same error, so
        // no two errors share a state.
        for (ShareError error : ShareError.values()) {
            assertEquals(error, toError.invoke(manager, toState.invoke(manager, error)));
        }
    }

    @Test
    public void aSenderThatCancelsOrFailsBeforeItsFileListEndsTheReceivingTask() throws Exception {
        // onMessage returns the task's listener, which is called directly with a null machine,
        // after run has started and before any file list arrives.
        Method onMessage = ShareReadTask.class.getDeclaredMethod("onMessage");
        onMessage.setAccessible(true);
        for (Message message : new Message[]{new CancelTransferDataMessage("share-1", TransferType.Share),
                new TransferErrorMessage("share-1", null, DataTransferError.ErrorNotExist)}) {
            ShareReadTask task = new ShareReadTask("share-1", ShareType.File, null);
            List<ProgressInfo> reports = new ArrayList<>();
            task.setOnProcessListener((sender, info) -> reports.add(info));
            task.run();
            ((Machine.OnMessageListener) onMessage.invoke(task)).onMessage(null, message);
            task.close();
            assertEquals(1, reports.size());
            assertEquals(DataTransferState.Completed, reports.get(0).getState());
        }
    }

    @Test
    public void aShareTaskInterruptedWhileWaitingForItsLockReturnsQuietly() {
        ShareReadTask read = new ShareReadTask("share-2", ShareType.File, null);
        GroupTest.callInterrupted(read::run, read::cancel, read::close);
    }
}
