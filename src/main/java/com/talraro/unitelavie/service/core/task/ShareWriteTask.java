/*
 * Sends a list of files to a remote Machine as the sending side of a share. run registers message
 * and close listeners, starts a once-per-second progress timer and hands doWork to a shared
 * executor. doWork then walks three steps, each gated by a fair one-permit semaphore: send the
 * prepare request, send the file list after the receiver's prepare result releases the permit, and
 * stream file chunks after the receiver's file-list confirmation releases it again. The state
 * field moves from Preparing through Transfering to Completed, and workLock serializes run,
 * cancel, close and the completion report so the final ProgressInfo is delivered at most once.
 */
package com.talraro.unitelavie.service.core.task;

import android.util.Log;

import com.talraro.unitelavie.service.common.DataTransferError;
import com.talraro.unitelavie.service.common.DataTransferRole;
import com.talraro.unitelavie.service.common.DataTransferState;
import com.talraro.unitelavie.service.common.DataTransferType;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.TransferType;
import com.talraro.unitelavie.service.common.models.DataItem;
import com.talraro.unitelavie.service.common.models.ProgressInfo;
import com.talraro.unitelavie.service.core.Machine;
import com.talraro.unitelavie.service.core.executor.DefaultExecutorProvider;
import com.talraro.unitelavie.service.core.protocol.CancelTransferDataMessage;
import com.talraro.unitelavie.service.core.protocol.FileDataMessage;
import com.talraro.unitelavie.service.core.protocol.FileListMessage;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.PrepareDataTransferMessage;
import com.talraro.unitelavie.service.core.protocol.PrepareDataTransferResultMessage;
import com.talraro.unitelavie.service.core.protocol.TransferDataCompletedMessage;
import com.talraro.unitelavie.service.core.protocol.TransferErrorMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends shared files to a machine: prepares the receiver, syncs the file list,
 * then streams the file data.
 */
public class ShareWriteTask extends AbstractTask {
    private static final String TAG = ShareWriteTask.class.getName();
    /**
     * Bytes read from the input stream for each FileDataMessage chunk.
     */
    private static final int DEFAULT_TRANSFER_DATA_BUFFER_SIZE = 8192;

    /**
     * Milliseconds to wait for workLock in run, cancel, close and the completion report; if the
     * lock isn't obtained in time, the call returns having done nothing.
     */
    private static final long DEFAULT_OPERATION_TIMEOUT = 30000;
    /**
     * Used with TimeUnit.SECONDS, so each handshake step waits up to ten minutes for the receiver
     * to release the semaphore before that step fails.
     */
    private static final long DEFAULT_WAITING_FOR_WORKING_TIMEOUT = 600;
    private final Machine machine;
    /**
     * Gates the three doWork steps: it starts with one permit so the prepare step proceeds at
     * once, and later permits come from the receiver's PrepareDataTransferResult and
     * FileListConfirm replies, or from close.
     */
    private Semaphore workSemaphore;
    private final List<DataItem> contents;
    /**
     * Preparing until run starts the transfer, Transfering while work is under way, and Completed
     * once finished, cancelled, failed or closed; the worker, timer and listener code all check it
     * to stop early.
     */
    private DataTransferState state;

    /**
     * Sum of item lengths, filled in by syncFileList and zero until then.
     */
    private Long contentsTotalSize;
    /**
     * Bytes sent so far across all files, advanced by the worker thread and read by the progress
     * timer.
     */
    private Long currentTransferred;
    /**
     * Value of currentTransferred at the previous progress tick, so the difference is the bytes
     * sent in about one second.
     */
    private Long previousTransferred;

    private Timer timer;

    private final ShareType shareType;
    private final TransferType transferType;
    /**
     * Reentrant, so cancel can hold it while onNotifyTransferDataCompleted locks it a second time
     * on the same thread.
     */
    private final ReentrantLock workLock; // create lock object
    /**
     * Counts files whose data was fully sent; items without a stream or failing mid-send are not
     * counted.
     */
    private Integer transferCompleteFileCount = 0;
    private String currentTransferFile = "";

    /**
     * Uses the given items as they are, including their streams, and always sets the share type to
     * File.
     */
    public ShareWriteTask(String id, List<DataItem> items, Machine machine) {
        super(id, TaskType.SHARE_WRITE);
        this.machine = machine;
        this.transferType = TransferType.Share;
        this.state = DataTransferState.Preparing;

        this.contentsTotalSize = 0L;
        this.currentTransferred = 0L;
        this.previousTransferred = 0L;
        this.transferCompleteFileCount = 0;
        this.currentTransferFile = "";

        this.shareType = ShareType.File;
        this.workLock = new ReentrantLock();
        this.contents = new ArrayList<>();
        this.initDataItem(items);
    }

    /**
     * Opens a stream on each existing path during construction; those streams stay open until sent
     * or until close.
     */
    public ShareWriteTask(String id, ShareType shareType, List<String> paths, Machine machine) {
        super(id, TaskType.SHARE_WRITE);
        this.machine = machine;
        this.transferType = TransferType.Share;
        this.state = DataTransferState.Preparing;

        this.contentsTotalSize = 0L;
        this.currentTransferred = 0L;
        this.previousTransferred = 0L;
        this.transferCompleteFileCount = 0;
        this.currentTransferFile = "";

        this.shareType = shareType;
        this.workLock = new ReentrantLock();
        this.contents = new ArrayList<>();
        this.initFile(paths);
    }

    /**
     * A null list leaves the task with no contents.
     */
    private void initDataItem(List<DataItem> items) {
        if (items != null) {
            this.contents.addAll(items);
        }
    }

    /**
     * A path that doesn't exist still becomes an item, with length 0 and no stream, so
     * transferData later reports ErrorNotExist for it; a path whose opening throws is logged and
     * left out.
     */
    private void initFile(List<String> paths) {
        for (String path : paths) {
            try {
                long fileSize = 0;
                final File pathObj = new File(path);
                InputStream inputStream = null;
                if (pathObj.exists()) {
                    inputStream = Files.newInputStream(pathObj.toPath());
                    fileSize = pathObj.length();
                }

                contents.add(new DataItem(pathObj.getName(), fileSize, inputStream));
            } catch(Exception ex) {
                Log.e(TAG, "initFile: ", ex);
            }
        }
    }

    /**
     * Starts the transfer only once: a second call, or one after cancel or close, finds state no
     * longer Preparing and returns. The work runs asynchronously, so run returns before any data
     * is sent.
     */
    @Override
    public void run() {
        try {
            if (!workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                return;
            }

            if (state != DataTransferState.Preparing) {
                return;
            }

            if (machine != null) {
                // Listeners are keyed by this task's toString, and close removes them with the
                // same key.
                machine.registryOnMessageListener(this.toString(), onMessage());
                machine.registryOnClosedListener(this.toString(), onMachineClosed());
            }
            this.state = DataTransferState.Transfering;

            // Fair, one permit: the first acquire in doWork succeeds immediately and each later
            // step waits for a release.
            this.workSemaphore = new Semaphore(1, true);
            this.timer = new Timer();
            // First tick after 500 ms, then every 1000 ms, which makes each tick's byte delta a
            // per-second rate.
            this.timer.schedule(new ProgressTask(this::onProgress), 500, 1000);

            CompletableFuture.runAsync(this::doWork, DefaultExecutorProvider.getInstance().getExecutor());
        } catch (Exception ex) {
            Log.e(TAG, "run: " + ex.getMessage());
        } finally {
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }

    /**
     * Tells the peer to cancel and reports completion with ErrorCancel; does nothing once
     * Completed. Because workLock is held here, the nested tryLock in
     * onNotifyTransferDataCompleted succeeds by reentrancy, and each finally releases one hold.
     */
    @Override
    public void cancel() {
        try {
            if (!workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                return;
            }

            if (state == DataTransferState.Completed) {
                return;
            }

            if (this.machine != null) {
                this.machine.send(new CancelTransferDataMessage(this.getId(), this.transferType));
            }
            this.onNotifyTransferDataCompleted(DataTransferError.ErrorCancel);
        } catch (Exception ex) {
            Log.e(TAG, "cancel: " + ex.getMessage());
        } finally {
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }

    /**
     * Ends the task without reporting progress: it marks it Completed, removes listeners, stops
     * the timer, and releases a permit so a worker blocked in a handshake wait wakes, sees
     * Completed and gives up.
     */
    @Override
    public void close() {
        try {
            if (!workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                return;
            }
            state = DataTransferState.Completed;
            if (this.machine != null) {
                this.machine.unregisterOnMessageListener(this.toString());
                this.machine.unregisterOnClosedListener(this.toString());
            }

            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }

            if (this.workSemaphore != null) {
                this.workSemaphore.release();
            }

            // Closes any streams transferFileData has not consumed; close errors are ignored so
            // every item gets its turn.
            for (DataItem item: this.contents) {
                try {
                    if (item.getInputStream() != null) {
                        item.getInputStream().close();
                    }
                } catch (Exception ignored) {}
            }

            this.contents.clear();
            Log.d(TAG, "task is closed");
        } catch (Exception ex) {
            Log.e(TAG, "close: " + ex.getMessage());
        } finally {
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }

    public Machine getMachine() {
        return this.machine;
    }

    public DataTransferState getState() {
        return this.state;
    }

    public ShareType getShareType() {
        return this.shareType;
    }

    /**
     * Runs on the timer thread each second, builds speed and remaining-time strings from the bytes
     * sent since the previous tick, and forwards them to the listener unless the task is
     * Completed.
     */
    private void onProgress() {
        try {
            // Floating-point division, so while both counts are still zero before syncFileList
            // sets the total, the rate is NaN rather than an exception.
            double rate = (double)currentTransferred / this.contentsTotalSize;
            long deltaTransferred = this.currentTransferred - previousTransferred;

            // These defaults are reported when nothing moved during the last second.
            String sRemainTime = "99:99:99";
            String sSpeed = "0 KB/s";

            this.previousTransferred = this.currentTransferred;

            if (deltaTransferred > 0) {
                // Remaining bytes divided by bytes per tick give seconds left, split into hours,
                // minutes and seconds: 8,000,000 bytes left at 1,000,000 per tick is 8 seconds,
                // formatted as 0:0:8 without zero padding.
                long hoursRemaining = (this.contentsTotalSize - this.currentTransferred) / deltaTransferred / 3600;
                long minutesRemaining = (this.contentsTotalSize - this.currentTransferred) / deltaTransferred / 60 % 60;
                long secondsRemaining = (this.contentsTotalSize - this.currentTransferred) / deltaTransferred % 60;

                if (hoursRemaining > 99) {
                    hoursRemaining = 99;
                }

                sRemainTime = String.format("%s:%s:%s", hoursRemaining, minutesRemaining, secondsRemaining);
                final DecimalFormat decimalFormat = new DecimalFormat("0.0#");
                // Above 1 MiB per tick the speed is shown in MB/s, otherwise in KB/s; 1,000,000
                // bytes gives 976.56 KB/s with the 0.0# pattern.
                if (deltaTransferred > 1024 * 1024) {
                    sSpeed = String.format("%s MB/s", decimalFormat.format((double)deltaTransferred / 1048576.0d));
                }
                else {
                    sSpeed = String.format("%s KB/s", decimalFormat.format((double)deltaTransferred / 1024.0d));
                }
            }

            Log.d(TAG, String.format("method: onProgress, Speed: %s, RemainTime: %s", sSpeed, sRemainTime));

            if (processListener != null && state != DataTransferState.Completed) {
                final ProgressInfo info = new ProgressInfo();
                info.setId(getId());
                info.setRole(DataTransferRole.SENDER);
                info.setSpeed(sSpeed);
                info.setRemainTime(sRemainTime);
                info.setState(state);
                info.setError(DataTransferError.ErrorNoError);
                info.setType(DataTransferType.ShareFile);
                info.setCurrentTransferFile(currentTransferFile);
                info.setTransferRate(rate);
                info.setTotalFile(this.contents.size());
                info.setFileCount(transferCompleteFileCount);
                processListener.onProcess(this, info);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "method: onProgress, exception: " + ex.getMessage());
        }
    }

    /**
     * Runs the three steps in order on the executor thread, and the first false result stops the
     * rest. A failure is reported as ErrorParentMachineInternalError; on success nothing is
     * reported here and the task stays Transfering until the receiver's CloseTransferData, a
     * cancel or close.
     */
    private void doWork() {
        DataTransferError error = DataTransferError.ErrorNoError;
        try {
            if(!prepareDataTransfer()) {
                throw new Exception("prepare data transfer failed");
            }

            if (!syncFileList()) {
                throw new Exception("sync file list failed");
            }

            if (!transferData()) {
                throw new Exception("transfer data failed");
            }
        }
        catch (Exception ex) {
            error = DataTransferError.ErrorParentMachineInternalError;
            Log.e(TAG, "method: doWork, exception: " + ex.getMessage());
        }
        finally {
            // Skips the report when a cancel, close or receiver message has already completed the
            // task.
            if (state != DataTransferState.Completed && error != DataTransferError.ErrorNoError) {
                this.onNotifyTransferDataCompleted(error);
            }
        }
    }

    /**
     * Takes the initial permit without waiting; returns false if the wait times out or the task
     * has already completed, which doWork treats as failure.
     */
    private boolean prepareDataTransfer() {
        try {
            if (workSemaphore.tryAcquire(DEFAULT_WAITING_FOR_WORKING_TIMEOUT, TimeUnit.SECONDS) && state != DataTransferState.Completed) {
                this.machine.send(new PrepareDataTransferMessage(this.getId(), TransferType.Share, this.machine.getId()));
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "method: prepareDataTransfer, exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Waits for the permit released by a positive prepare result, then sends every item name with
     * the summed length; items for missing paths add 0 to the total.
     */
    private boolean syncFileList() {
        try {
            if (workSemaphore.tryAcquire(DEFAULT_WAITING_FOR_WORKING_TIMEOUT, TimeUnit.SECONDS) && state != DataTransferState.Completed) {
                List<String> fileNames = new ArrayList<>();
                if (this.contents != null) {
                    for (DataItem item : this.contents) {
                        contentsTotalSize += item.getLength();
                        fileNames.add(item.getName());
                    }
                }
                machine.send(new FileListMessage(this.getId(), contentsTotalSize, fileNames));
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "method: syncFileList, exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Waits for the receiver's file-list confirmation, then sends each item in order under a fresh
     * random file id, followed by a TransferDataCompletedMessage.
     */
    private boolean transferData() {
        try {
            if (workSemaphore.tryAcquire(DEFAULT_WAITING_FOR_WORKING_TIMEOUT, TimeUnit.SECONDS) && state != DataTransferState.Completed) {
                for (DataItem item : this.contents) {
                    // Stops between files once cancel, close or a receiver message completes the
                    // task.
                    if (state == DataTransferState.Completed) {
                        break;
                    }

                    this.currentTransferFile = item.getName();
                    final String fileId = UUID.randomUUID().toString();
                    // Items without a stream, such as paths that didn't exist, are reported per
                    // file and skipped without being counted.
                    if (item.getInputStream() == null) {
                        this.machine.send(new TransferErrorMessage(this.getId(), fileId, DataTransferError.ErrorNotExist));
                        continue;
                    }

                    boolean success = transferFileData(fileId, item);
                    if (success) {
                        this.transferCompleteFileCount++;
                    }
                }

                // Sent once the loop ends, whether it went through every item or stopped early.
                this.machine.send(new TransferDataCompletedMessage(this.getId(), DataTransferType.ShareFile));

                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "method: transferData, " + ex.getMessage());
        }
        return false;
    }

    /**
     * Only messages carrying this task's id are handled, and message types not listed are ignored.
     */
    private Machine.OnMessageListener onMessage() {
        return (handler, msg) -> {
            try {
                if (msg != null && getId().equals(msg.getId())) {
                    switch (msg.getMsgType()) {
                        case PrepareDataTransferResult:
                            this.onPrepareDataTransferResultHandler(msg);
                            break;
                        case FileListConfirm:
                            this.onFileListConfirmHandler(msg);
                            break;
                        case CancelTransferData:
                            this.onCancelTransferData(msg);
                            break;
                        case TransferError:
                            this.onTransferError(msg);
                            break;
                        case CloseTransferData:
                            this.onCloseTransferData(msg);
                            break;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "method: onMessage, exception: " + ex.getMessage());
            }
        };
    }

    /**
     * A dropped connection completes the task with ErrorNetworkDisconnected unless it has already
     * finished.
     */
    private Machine.OnClosedListener onMachineClosed() {
        return handler -> {
            if (state != DataTransferState.Completed) {
                this.onNotifyTransferDataCompleted(DataTransferError.ErrorNetworkDisconnected);
            }
        };
    }

    /**
     * A refusal completes the task with an internal error and releases no permit, so syncFileList
     * stays blocked until its wait times out or close releases it; acceptance releases the permit
     * syncFileList is waiting for.
     */
    private void onPrepareDataTransferResultHandler(Message msg) {
        final PrepareDataTransferResultMessage realMsg = (PrepareDataTransferResultMessage)msg;
        if (!realMsg.isPrepared()) {
            this.onNotifyTransferDataCompleted(DataTransferError.ErrorParentMachineInternalError);
            return;
        }
        if (workSemaphore != null) {
            workSemaphore.release();
        }
    }

    /**
     * Releases the permit that transferData waits on.
     */
    private void onFileListConfirmHandler(Message msg) {
        if (workSemaphore != null) {
            workSemaphore.release();
        }
    }

    private void onCancelTransferData(Message msg) {
        this.onNotifyTransferDataCompleted(DataTransferError.ErrorCancel);
    }

    private void onTransferError(Message msg) {
        final TransferErrorMessage realMsg = (TransferErrorMessage) msg;
        this.onNotifyTransferDataCompleted(realMsg.getError());
    }

    /**
     * A close from the receiver ends the task and is reported with ErrorNoError.
     */
    private void onCloseTransferData(Message msg) {
        this.onNotifyTransferDataCompleted(DataTransferError.ErrorNoError);
    }

    /**
     * Streams one item in fixed-size chunks, each carrying its byte offset, the whole file length
     * and the count of valid bytes; try-with-resources closes the item's stream whatever the
     * outcome. A 20,000-byte file goes out as chunks at offsets 0, 8192 and 16384 with lengths
     * 8192, 8192 and 3616, then read returns -1 and the method returns true.
     */
    private boolean transferFileData(String fileId, DataItem dataItem) {
        try (InputStream inputStream = dataItem.getInputStream()) {
            long offset = 0;
            // An empty file is sent as a single zero-length chunk at offset 0 instead of entering
            // the read loop.
            if (dataItem.getLength() == 0) {
                FileDataMessage fileDataMessage = new FileDataMessage(this.getId(), DataTransferType.ShareFile, fileId, "", dataItem.getName());
                fileDataMessage.setData(new byte[0]);
                fileDataMessage.setOffset(offset);
                fileDataMessage.setFileLength(dataItem.getLength());
                fileDataMessage.setBufferLength(0);
                machine.send(fileDataMessage);
                return true;
            }

            while (state != DataTransferState.Completed) {
                byte[] buffer = new byte[DEFAULT_TRANSFER_DATA_BUFFER_SIZE];
                int readAmt = inputStream.read(buffer);
                if (readAmt < 0) {
                    return true;
                }

                FileDataMessage fileDataMessage = new FileDataMessage(this.getId(), DataTransferType.ShareFile, fileId, "", dataItem.getName());
                // The whole buffer is attached even after a short read; setBufferLength gives how
                // many leading bytes are valid.
                fileDataMessage.setData(buffer);
                fileDataMessage.setOffset(offset);
                fileDataMessage.setFileLength(dataItem.getLength());
                fileDataMessage.setBufferLength(readAmt);
                machine.send(fileDataMessage);

                offset += readAmt;
                currentTransferred += readAmt;
            }

            // Leaving the loop because the task completed also returns true, so transferData
            // counts the file as done.
            return true;
        }
        catch (Exception ex) {
            // A failed read or send is reported to the receiver for this file id, and transferData
            // moves on to the next item.
            TransferErrorMessage msg =  new TransferErrorMessage();
            msg.setId(this.getId());
            msg.setFileId(fileId);
            msg.setError(DataTransferError.ErrorParentMachineInternalError);
            machine.send(msg);
            Log.i(TAG, "method: transferFileData, exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Marks the task Completed and sends the final ProgressInfo; the state check under workLock
     * means only the first caller reports. If the lock can't be taken within 30 seconds, the call
     * returns without changing state.
     */
    private void onNotifyTransferDataCompleted(DataTransferError error) {
        try {
            if (!workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                return;
            }
            if (state == DataTransferState.Completed) {
                return;
            }
            state = DataTransferState.Completed;

            if (processListener != null) {
                ProgressInfo info = new ProgressInfo();
                info.setCurrentTransferFile(currentTransferFile);
                info.setError(error);
                info.setId(getId());
                info.setRole(DataTransferRole.SENDER);
                info.setState(DataTransferState.Completed);
                info.setType(DataTransferType.ShareFile);
                info.setTotalFile(this.contents.size());
                info.setFileCount(transferCompleteFileCount);
                processListener.onProcess(this, info);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "onNotifyTransferDataCompleted: " + ex.getMessage());
        }
        finally {
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }
}
