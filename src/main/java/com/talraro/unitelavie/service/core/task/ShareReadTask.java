/*
 * Receives one shared file set from a peer over a Machine and writes it to disk under savePath.
 * run registers this task's message and close listeners on the machine, moves the state from
 * Preparing to Transfering and starts a timer that reports progress once a second. Incoming
 * messages carrying this task's id are routed by type: the file list sets the expected count and
 * byte total, data chunks go to per-file writers kept in fileWriters by file id, and error or
 * completion messages count finished files. Completion is reported once through
 * onNotifyTransferDataCompleted, which sets Completed and tells the peer to close; close detaches
 * from the machine, stops the timer and deletes files still open. workLock serialises these state
 * changes and the creation of writers.
 */
package com.talraro.unitelavie.service.core.task;

import android.util.Log;

import com.talraro.unitelavie.service.common.DataTransferError;
import com.talraro.unitelavie.service.common.DataTransferRole;
import com.talraro.unitelavie.service.common.DataTransferState;
import com.talraro.unitelavie.service.common.DataTransferType;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.TransferType;
import com.talraro.unitelavie.service.common.models.ProgressInfo;
import com.talraro.unitelavie.service.core.Machine;
import com.talraro.unitelavie.service.core.protocol.CancelTransferDataMessage;
import com.talraro.unitelavie.service.core.protocol.CloseTransferDataMessage;
import com.talraro.unitelavie.service.core.protocol.FileDataMessage;
import com.talraro.unitelavie.service.core.protocol.FileListConfirmMessage;
import com.talraro.unitelavie.service.core.protocol.FileListMessage;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.TransferErrorMessage;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ShareReadTask extends AbstractTask{
    private final static String TAG = "ShareReadTask";
    /**
     * Milliseconds every tryLock on workLock waits; on timeout the guarded step is skipped rather
     * than blocking.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 3000L;
    private final Machine machine;
    private final TransferType transferType;
    private List<String> contents;
    private Long contentsTotalSize;
    private Long currentTransferred;
    private Long previousTransferred;
    /**
     * Files finished either way, successfully written or failed; compared with contents.size() to
     * decide when the transfer is over.
     */
    private Integer transferredFileCount;
    /**
     * Files fully and successfully written, reported to listeners as the file count.
     */
    private Integer transferCompleteFileCount;
    private DataTransferState state;
    private String currentTransferFile;
    private Timer timer;
    private String savePath;
    private final ShareType shareType;
    /**
     * Open writers keyed by the sender's file id; an entry is removed once its file completes, so
     * anything left is unfinished.
     */
    private final ConcurrentHashMap<String, FileWriter> fileWriters;

    private final ReentrantLock workLock;

    public ShareReadTask(String id, ShareType shareType, Machine machine) {
        super(id, TaskType.SHARE_READ);
        this.machine = machine;

        this.transferType = TransferType.Share;
        this.state = DataTransferState.Preparing;
        this.contentsTotalSize = 0L;
        this.currentTransferred = 0L;
        this.previousTransferred = 0L;
        // Both counters start at 0 through a chained assignment.
        this.transferCompleteFileCount = this.transferredFileCount = 0;
        this.currentTransferFile = "";
        this.savePath = "";
        this.shareType = shareType;
        this.fileWriters = new ConcurrentHashMap<>();
        this.workLock = new ReentrantLock();
    }

    @Override
    public void run() {
        try {
            // tryLock comes first, so a timeout skips the state check; a second call finds the
            // state no longer Preparing and does nothing.
            if(this.workLock.tryLock(DEFAULT_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)
                    && this.state.equals(DataTransferState.Preparing)) {
                if(this.machine != null){
                    // this.toString() is the key used to register here and to unregister in close,
                    // so both must use the same key.
                    this.machine.registryOnMessageListener(this.toString(), onMessage());
                    this.machine.registryOnClosedListener(this.toString(), onMachineClosed());
                }

                this.state = DataTransferState.Transfering;
                this.timer = new Timer();
                // First tick after 500 ms, then every 1000 ms, so the byte difference between
                // ticks in onProgress is roughly bytes per second.
                this.timer.schedule(new ProgressTask(this::onProgress), 500, 1000);
            }
        }catch (Exception ex){
            Log.e(TAG, "method: run, exception: " + ex.getMessage());
        } finally {
            // The lock is released only if tryLock actually took it; unlocking an unheld
            // ReentrantLock throws.
            if (this.workLock.isHeldByCurrentThread()) this.workLock.unlock();
        }
    }

    @Override
    public void cancel() {
        try {
            // Already completed transfers are neither cancelled nor reported again.
            if(this.workLock.tryLock(DEFAULT_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)
                    && !this.state.equals(DataTransferState.Completed)) {
                if(this.machine != null){
                    this.machine.send(new CancelTransferDataMessage(this.getId(), transferType));
                }

                // Runs while this thread holds workLock; the lock is reentrant, so the nested
                // tryLock succeeds and each finally releases one hold.
                onNotifyTransferDataCompleted(DataTransferError.ErrorCancel);
            }
        }catch (Exception ex){
            Log.e(TAG, "method: cancel, exception: " + ex.getMessage());
        } finally {
            if (this.workLock.isHeldByCurrentThread()) this.workLock.unlock();
        }
    }

    @Override
    public void close() {
        try {
            if(this.workLock.tryLock(DEFAULT_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                // Setting Completed first makes later machine-closed events, progress ticks and
                // completion calls do nothing; close itself sends no report to the listener.
                this.state = DataTransferState.Completed;

                if(this.machine != null){
                    this.machine.unregisterOnMessageListener(this.toString());
                    this.machine.unregisterOnClosedListener(this.toString());
                }

                if(this.timer != null){
                    this.timer.cancel();
                    this.timer = null;
                }

                // Writers still in the map never completed, so their partial files are deleted.
                closeAllFileWriters();

                Log.d(TAG, "task is closed");
            }
        }catch (Exception ex){
            Log.e(TAG, "method: close exception: " + ex.getMessage());
        } finally {
            if (this.workLock.isHeldByCurrentThread()) this.workLock.unlock();
        }
    }

    public Machine getMachine() {
        return machine;
    }

    public DataTransferState getState() {
        return this.state;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public ShareType getShareType(){
        return this.shareType;
    }

    private Machine.OnMessageListener onMessage(){
        return (socket, message) -> {
            try {
                // The machine is shared with other tasks, so only messages whose id matches this
                // task are handled.
                if (message == null || !getId().equals(message.getId())) return;

                switch (message.getMsgType()){
                    case FileList:
                        this.onFileListHandler(message);
                        break;
                    case FileData:
                        this.onFileDataHandler(message);
                        break;
                    case TransferError:
                        this.onTransferError(message);
                        break;
                    case TransferDataCompleted:
                        this.onTransferDataCompleted(message);
                        break;
                    case CancelTransferData:
                        this.onCancelTransferData(message);
                        break;
                }
            }
            catch (Exception ex){
                Log.e(TAG, "method: onMessage, exception: " + ex.getMessage() + "\n json: " + message);
            }
        };
    }

    private Machine.OnClosedListener onMachineClosed(){
        return machine -> {
            // A dropped connection counts as a failure only while the transfer is still running.
            if (this.state != DataTransferState.Completed) {
                this.onNotifyTransferDataCompleted(DataTransferError.ErrorNetworkDisconnected);
            }
        };
    }

    private void onProgress(){
        try {
            // A fraction from 0 to 1, not a percentage.
            Double percent = (Double.valueOf(currentTransferred) / contentsTotalSize);
            // Bytes since the previous tick. Example: total 10485760, current 3145728, previous
            // 2097152 gives speed 1048576, remaining 7340032 / 1048576 = 7 seconds, shown as
            // "0:0:7".
            Long speed = currentTransferred - previousTransferred;
            String dSpeed = "0 KB/s";
            String dRemainTime = "99:99:99";
            previousTransferred = currentTransferred;

            // With no progress since the last tick, the placeholders "0 KB/s" and "99:99:99" are
            // kept.
            if (speed > 0) {
                long remainTimeHH = (contentsTotalSize - currentTransferred) / speed / 3600;
                long remainTimeMM = ((contentsTotalSize - currentTransferred) / speed / 60) % 60;
                long remainTimeSS = (contentsTotalSize - currentTransferred) / speed % 60;

                // Hours are capped at 99; the fields are not zero-padded.
                dRemainTime = String.format("%s:%s:%s", remainTimeHH > 99 ? 99 : remainTimeHH, remainTimeMM, remainTimeSS);

                DecimalFormat df = new DecimalFormat("0.0#");

                // The MB unit applies only above 1048576 bytes, so exactly 1048576 shows as
                // "1024.0 KB/s".
                if (speed > 1024 * 1024) {
                    dSpeed = String.format("%s MB/s", df.format((double) speed / (1024.0 * 1024)));
                } else {
                    dSpeed = String.format("%s KB/s", df.format((double) speed / (1024.0)));
                }
            }

            // An exception on any step of a tick, such as contents not yet set, is logged and that
            // tick is skipped.
            Log.d(TAG, String.format("method: onProgress, Speed: %s, RemainTime: %s, Transfer: %s, Count:%s", dSpeed, dRemainTime, transferCompleteFileCount, contents.size()));
            if (this.processListener != null && this.state != DataTransferState.Completed) {
                ProgressInfo progressInfo = new ProgressInfo();

                progressInfo.setId(this.getId());
                progressInfo.setRole(DataTransferRole.RECEIVER);
                progressInfo.setSpeed(dSpeed);
                progressInfo.setRemainTime(dRemainTime);
                progressInfo.setState(this.state);
                progressInfo.setError(DataTransferError.ErrorNoError);
                progressInfo.setType(DataTransferType.ShareFile);
                progressInfo.setCurrentTransferFile(this.currentTransferFile);
                progressInfo.setTransferRate(percent);
                progressInfo.setTotalFile(contents.size());
                progressInfo.setFileCount(transferCompleteFileCount);

                this.processListener.onProcess(this, progressInfo);
            }
        }
        catch (Exception ex){
            Log.e(TAG, "method: onProgress, exception: " + ex.getMessage());
        }
    }

    private void onFileListHandler(Message message){
        FileListMessage rcvMsg = (FileListMessage) message;

        // The list size is the number of files that must finish before the transfer can complete,
        // and the total size is the denominator for progress.
        this.contents = rcvMsg.getFileList();
        this.contentsTotalSize = rcvMsg.getTotalSize();

        // The sender is told the list was received.
        this.machine.send(new FileListConfirmMessage(this.getId()));
    }

    private void onCancelTransferData(Message message){
        Log.d(TAG, String.format("method: onCancelTransferData, Transfer: %s, Count:%s", transferCompleteFileCount, contents == null ? 0 : contents.size()));
        onNotifyTransferDataCompleted(DataTransferError.ErrorCancel);
    }

    private void onTransferDataCompleted(Message message){
        // Ignored until every listed file is accounted for; otherwise the last data or error
        // message triggers completion.
        if(contents.size() == transferredFileCount) {
            Log.d(TAG, String.format("method: onTransferDataCompleted, Transfer: %s, Count:%s", transferCompleteFileCount, contents.size()));
            onNotifyTransferDataCompleted(DataTransferError.ErrorNoError);
        }
    }

    private void onTransferError(Message message){
        TransferErrorMessage rcvMsg = (TransferErrorMessage) message;

        // global error
        if (rcvMsg.getFileId() == null || (rcvMsg.getFileId() != null && rcvMsg.getFileId().isEmpty())) {
            Log.d(TAG, String.format("method: 111 onTransferError, Transfer: %s, Count:%s", transferCompleteFileCount, contents == null ? 0 : contents.size()));
            onNotifyTransferDataCompleted(rcvMsg.getError());
        }
        // file error
        else if (rcvMsg.getFileId() != null && !rcvMsg.getFileId().isEmpty()) {
            // A failed file still counts toward the total, so the transfer can finish without it.
            transferredFileCount++;

            // When the failed file is the last outstanding one, the transfer is reported without
            // error.
            if(contents.size() == transferredFileCount) {
                Log.d(TAG, String.format("method: 222 onTransferError, Transfer: %s, Count:%s", transferCompleteFileCount, contents.size()));
                onNotifyTransferDataCompleted(DataTransferError.ErrorNoError);
            }
            else {
                // Otherwise the partial file is closed and deleted; its writer is left for close
                // to clean up when it is the last one.
                closeFileWriter(rcvMsg.getFileId());
            }
        }
    }

    private void onFileDataHandler(Message message){
        FileDataMessage rcvMsg = (FileDataMessage) message;
        DataTransferError errorCode = DataTransferError.ErrorNoError;

        try{
            FileWriter fw = getFileWriter(rcvMsg.getFileId(), rcvMsg.getFileName(), rcvMsg.getFileLength());

            // Each chunk carries its own offset, so the writer places data by position, not by
            // arrival order.
            fw.write(rcvMsg.getBufferLength(), rcvMsg.getOffset(), rcvMsg.getData());
            this.currentTransferFile = fw.getFile().getName();
            currentTransferred += rcvMsg.getBufferLength();

            if(fw.isCompleted()) {
                // Removes the entry only while it still maps to this writer.
                fileWriters.remove(rcvMsg.getFileId(), fw);
                fw.close();

                transferredFileCount++;
                transferCompleteFileCount++;
            }
        }
        catch (Exception ex){
            Log.w(TAG, "onFileDataHandler exception: " + ex);
            // Any failure, whether creating the writer or writing, marks this file finished as
            // failed and reports it to the peer under its file id.
            transferredFileCount++;
            errorCode = DataTransferError.ErrorParentMachineInternalError;

            machine.send(new TransferErrorMessage(this.getId(), rcvMsg.getFileId(), DataTransferError.ErrorParentMachineInternalError));
        }
        finally {
            // Runs after success and failure alike, so the final file ends the transfer with this
            // chunk's error code.
            if(contents.size() == transferredFileCount) {
                Log.d(TAG, String.format("method: onFileDataHandler, Transfer: %s, Count:%s", transferCompleteFileCount, contents.size()));
                onNotifyTransferDataCompleted(errorCode);
            }
        }
    }

    /**
     * The map is checked once without the lock, then again under it, so two threads racing on a
     * new file id create only one writer. If the lock times out, null is returned and the caller's
     * write fails into its catch.
     */
    private FileWriter getFileWriter(String fileId, String fileName, Long fileLength) throws Exception{
        FileWriter fileWriter = fileWriters.get(fileId);

        if(fileWriter == null) {
            try {
                if (this.workLock.tryLock(DEFAULT_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    fileWriter = fileWriters.get(fileId);

                    if (fileWriter == null) {
                        // Both paths are made canonical so that ".." parts or links in the
                        // sender's file name are resolved before the check.
                        String filePath = savePath + File.separator + fileName;
                        File baseDir = new File(savePath + File.separator).getCanonicalFile();
                        File target = new File(filePath).getCanonicalFile();

                        if (!isWithin(baseDir, target)) {
                            throw new IOException("Invalid file name: " + fileName);
                        }

                        // The writer is built from the uncanonicalised path that passed the check.
                        fileWriter = new FileWriter(filePath, fileLength);

                        fileWriters.put(fileId, fileWriter);
                    }
                }
            }
            finally {
                if (this.workLock.isHeldByCurrentThread()) this.workLock.unlock();
            }
        }

        return fileWriter;
    }

    /**
     * Walks up from the target's parent and compares each ancestor with baseDir. Example: base
     * /data/share with target /data/share/a/b.txt meets /data/share/a, then /data/share, so it
     * returns true; a target resolved to /data/x.txt meets only /data and /, so it returns false.
     * A target equal to baseDir returns false because the walk starts at its parent.
     */
    private static boolean isWithin(File baseDir, File target) {
        for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(baseDir)) {
                return true;
            }
        }

        return false;
    }

    private void onNotifyTransferDataCompleted(DataTransferError error){
        try {
            // This is the single point where the task becomes Completed; the state check makes any
            // later call, for instance from a late message or a machine close, do nothing.
            if(this.workLock.tryLock(DEFAULT_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)
                    && this.state != DataTransferState.Completed) {
                this.state = DataTransferState.Completed;

                if (this.processListener != null) {
                    ProgressInfo progressInfo = new ProgressInfo();

                    progressInfo.setCurrentTransferFile(this.currentTransferFile);
                    progressInfo.setError(error);
                    progressInfo.setId(this.getId());
                    progressInfo.setRole(DataTransferRole.RECEIVER);
                    progressInfo.setState(DataTransferState.Completed);
                    progressInfo.setType(DataTransferType.ShareFile);

                    // contents is null when the transfer ends before a file list arrived, and then
                    // no total is set.
                    if(contents != null){
                        progressInfo.setTotalFile(contents.size());
                    }

                    progressInfo.setFileCount(transferCompleteFileCount);

                    this.processListener.onProcess(this, progressInfo);
                }

                if(this.machine != null) {
                    // Tells the peer to close the transfer; close here is left to the owner
                    // through close().
                    this.machine.send(new CloseTransferDataMessage(this.getId(), this.transferType));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onNotifyTransferDataCompleted: ", ex);
        } finally {
            if (this.workLock.isHeldByCurrentThread()) this.workLock.unlock();
        }
    }

    private void closeFileWriter(String fileId){
        FileWriter fileWriter = fileWriters.get(fileId);

        if (fileWriter != null) {
            fileWriter.close();
            fileWriters.remove(fileId);
            // The partial file of a failed transfer is removed from disk.
            fileWriter.getFile().delete();
        }
    }

    private void closeAllFileWriters(){
        for (FileWriter fileWriter: fileWriters.values()) {
            fileWriter.close();

            // Null-checked before deleting, unlike in closeFileWriter.
            if(fileWriter.getFile() != null) {
                fileWriter.getFile().delete();
            }
        }

        fileWriters.clear();
    }
}
