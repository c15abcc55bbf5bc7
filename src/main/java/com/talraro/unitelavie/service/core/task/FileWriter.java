/*
 * Assembles a file of known length from chunks, each written at its own offset through a
 * positional FileChannel write, so the order in which chunks arrive does not matter. The
 * constructor shortens an over-long path, picks a free name with a "(n)" suffix, creates the
 * parent folders and the empty file, and opens the stream. Calls to write are serialised by a lock
 * and count bytes until the expected length is reached; after that, further chunks are ignored.
 * The owner releases the stream and channel with close.
 */
package com.talraro.unitelavie.service.core.task;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class FileWriter {
    private final static String TAG = "FileWriter";

    /**
     * A byte limit in the platform default charset, checked against the whole path rather than
     * just the file name.
     */
    private final static int MAX_PATH = 255;

    private final static Long DEFAULT_OPERATION_TIMEOUT = 3000L;

    private final File file;

    private final FileOutputStream outputStream;

    private final FileChannel channel;

    /**
     * The sum of chunkLength over accepted chunks, not a record of which offsets were filled, so a
     * chunk sent twice is counted twice.
     */
    private Long written;

    private boolean completed;

    private final ReentrantLock lock;

    private final Long fileLength;


    /**
     * fileLength must be non-null, because write unboxes it. The constructor throws if the folders
     * or the file cannot be created.
     */
    public FileWriter(final String filePath, Long fileLength) throws Exception {
        this.file = this.getFile(this.formatFilePath(filePath));
        this.outputStream = new FileOutputStream(this.file);
        this.channel = this.outputStream.getChannel();
        this.written = 0L;
        this.completed = false;
        this.lock = new ReentrantLock();
        this.fileLength = fileLength;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void write(int chunkLength, Long pos, byte[] data) throws IOException, InterruptedException {
        // Waits up to 3000 ms for the lock. On timeout the chunk is not written and the caller is
        // told by an IOException.
        boolean result = this.lock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
        if (!result) {
            //去拿锁超时
            throw new IOException("write lock timeout, pos: " + pos);
        }

        try {
            // Once the file is complete, later chunks return without being validated or written.
            if (completed) {
                //写入完成，直接返回
                return;
            }

            // The chunk must fit inside the file. With fileLength 100 and 10 bytes of data, pos
            // may run from 0 to 90, while 91 would end past the file and is rejected.
            if (data == null || pos == null || chunkLength < data.length || pos < 0
                    || pos > this.fileLength - data.length) {
                throw new IOException("invalid chunk, pos: " + pos + ", chunk length: " + chunkLength);
            }

            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            long offset = pos;
            // A positional write may take fewer bytes than remain, so the loop advances the offset
            // until the buffer is drained; these writes leave the channel's own position
            // unchanged.
            while(byteBuffer.hasRemaining()){
                int writtenBytes = this.channel.write(byteBuffer, offset);
                offset = offset + writtenBytes;
            }

            // For example, fileLength 100 written in chunks of 40, 40 and 20 reaches 100 on the
            // third write, which marks the file complete.
            this.written = this.written + chunkLength;
            if (this.written >= this.fileLength){
                this.completed = true;
            }
        } finally {
            this.lock.unlock();
        }
    }


    public File getFile() {
        return file;
    }

    /**
     * Failures are logged, not thrown. Closing the stream also closes its channel, so the second
     * close does nothing.
     */
    public void close() {
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }

            if (this.channel != null) {
                this.channel.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "method: close, exception: " + ex.getMessage());
        }
    }

    /**
     * When report.txt exists, this tries report(1).txt, then report(2).txt, always building from
     * the original name. A dot at index 0, as in .cfg, counts as no extension, giving .cfg(1).
     */
    private File getFile(String filePath) throws Exception {
        File file = new File(filePath);
        String fileName = file.getName();
        int index = 1;
        while (file.exists()) {
            int i = fileName.lastIndexOf(".");
            String realFileName = i <= 0 ? fileName : fileName.substring(0, i);
            String extensionName = i <= 0 ? "" : fileName.substring(i);
            String name = Objects.requireNonNull(file.getParentFile()).getPath() + File.separator + String.format(Locale.getDefault(), "%s(%d)", realFileName, index) + extensionName;
            file = new File(name);
            index++;
        }
        if (!Objects.requireNonNull(file.getParentFile()).exists()) {
            if (!file.getParentFile().mkdirs()) {
                throw new Exception("mkdirs failed");
            }
        }

        // This fails construction if the chosen name was taken after the exists check.
        if (!file.createNewFile()) {
            throw new Exception("create file failed, file name: " + filePath);
        }
        return file;
    }


    /**
     * Paths of up to 255 bytes pass unchanged. For a 300-byte ASCII path ending in .txt, the first
     * 251 bytes are decoded, one more character is dropped, and .txt is appended, giving 254.
     */
    private String formatFilePath(String filePath) {
        if (filePath.getBytes().length <= MAX_PATH) {
            return filePath;
        }

        // 截断到最大长度并保留扩展名，再去掉可能被截断的末尾字符
        int dot = filePath.lastIndexOf('.');
        // The extension is kept only when the last dot follows the last separator, so a dot in a
        // folder name is ignored.
        String ext = dot > filePath.lastIndexOf(File.separatorChar) ? filePath.substring(dot) : "";
        String file = new String(filePath.getBytes(), 0, MAX_PATH - ext.length());

        return file.substring(0, file.length() - 1) + ext;
    }
}
