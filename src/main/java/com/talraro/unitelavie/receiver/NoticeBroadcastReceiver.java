/*
 * Handles notification button intents for incoming shares and app updates, branching on the intent
 * action. Every intent first reads the share id, machine id and share type from the extras and
 * clears all notifications before branching. Open and save accept the share through the
 * MachineBroker singleton. For file shares they then show a loading notification and record the
 * save path and chosen action on the ResidentNotificationHelper singleton, and a later open-file
 * intent reads that path back to find the file. Text and other shares are handled at once from the
 * content extra.
 */
package com.talraro.unitelavie.receiver;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.talraro.unitelavie.notification.ResidentNotificationHelper;
import com.talraro.unitelavie.service.common.ShareState;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.core.brokers.MachineBroker;
import com.talraro.unitelavie.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NoticeBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = "NoticeBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String shareId = bundle.getString(ResidentNotificationHelper.SHARE_ID);
        String machineId = bundle.getString(ResidentNotificationHelper.MACHINE_ID);
        ShareType shareType = (ShareType)bundle.getSerializable(ResidentNotificationHelper.SHARE_TYPE);
        ResidentNotificationHelper.getInstance().clearAllNotification(context);
        // The save path is computed for every action and passed to the broker even when the share
        // is rejected.
        String savePath = FileUtils.getSavePath(context);

        if(ResidentNotificationHelper.ACTION_OPEN.equals(intent.getAction())) {
            MachineBroker.getInstance().acceptShareContents(machineId, shareId, shareType, ShareState.ACCEPTED, savePath);
            ResidentNotificationHelper.getInstance().setSavePath(savePath);

            // File shares only show a loading notification here and record ACTION_OPEN on the
            // helper; nothing is opened in this call.
            if(shareType == ShareType.File) {
                ResidentNotificationHelper.getInstance().buildLoadingNotification(context, shareId, machineId);
                ResidentNotificationHelper.getInstance().setAction(ResidentNotificationHelper.ACTION_OPEN);
            }else if(shareType == ShareType.Text) {
                String text = bundle.getString(ResidentNotificationHelper.CONTENT);
                File file = new File(savePath);
                // The result of mkdirs is not checked; if the directory cannot be made, the write
                // below fails inside the thread's catch.
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Disk writing runs on a new thread because onReceive runs on the main thread.
                new Thread(()->{
                    // The millisecond timestamp in the name keeps texts received at different
                    // times from overwriting each other.
                    File textFile = new File(savePath + File.separator +
                            "unitelavie_receive_text_" + System.currentTimeMillis() + ".txt");

                    try {
                        try (FileOutputStream fos = new FileOutputStream(textFile)) {
                            // getBytes() uses the platform default charset, which is UTF-8 on
                            // Android.
                            fos.write(text.getBytes());
                            fos.flush();
                        }
                        // The viewer is opened only after try-with-resources has closed the
                        // stream, so the file is complete. Any failure here is only printed.
                        FileUtils.openWithOther(context, textFile.getPath());

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }else {
                // Any share type other than File and Text lands here, and its content is treated
                // as a URL.
                String url = bundle.getString(ResidentNotificationHelper.CONTENT);
                FileUtils.openWithBrowser(context, url);
            }
        }else if (ResidentNotificationHelper.ACTION_SAVE.equals(intent.getAction())) {
            MachineBroker.getInstance().acceptShareContents(machineId, shareId, shareType, ShareState.ACCEPTED, savePath);
            if(shareType == ShareType.File) {
                ResidentNotificationHelper.getInstance().setSavePath(savePath);
                ResidentNotificationHelper.getInstance().buildLoadingNotification(context, shareId, machineId);
                ResidentNotificationHelper.getInstance().setAction(ResidentNotificationHelper.ACTION_SAVE);
            }else {
                // Saving a non-file share means copying its content to the clipboard;
                // "newPlainTextLabel" is only the clip's label.
                ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("newPlainTextLabel",
                        bundle.getString(ResidentNotificationHelper.CONTENT));
                cm.setPrimaryClip(clipData);
            }
        }else if (ResidentNotificationHelper.ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel action is recorded on the helper before the broker cancels the transfer.
            ResidentNotificationHelper.getInstance().setAction(ResidentNotificationHelper.ACTION_CANCEL);
            MachineBroker.getInstance().cancelShare(machineId, shareId);
        }else if (ResidentNotificationHelper.ACTION_REJECT.equals(intent.getAction())) {
            MachineBroker.getInstance().acceptShareContents(machineId, shareId, shareType, ShareState.REJECT, savePath);
        }else if (ResidentNotificationHelper.ACTION_OPEN_FILE.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(ResidentNotificationHelper.FILE_NAME);
            if(fileName == null) {
                Log.w(TAG, "can not get fileName");
                return;
            }

            // This is the path stored by an earlier open or save of a file share.
            String fileDir = ResidentNotificationHelper.getInstance().getSavePath();
            String filePath = fileDir + File.separator + fileName;
            // A name such as "../x.txt" with save path /data/save resolves to /data/x.txt, which
            // lacks the "/data/save/" prefix, so the intent is ignored.
            if (!isInsideDirectory(new File(fileDir + File.separator), new File(filePath))) {
                Log.w(TAG, "fileName is outside of save path");
                return;
            }

            FileUtils.openWithOther(context, filePath);
            // The stored path is reset once the file is opened.
            ResidentNotificationHelper.getInstance().setSavePath("");

        }else if("com.talraro.unitelavie.APP_UPDATE_CONFIRM".equals(intent.getAction())){
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
            // completeUpdate finishes a flexible Play update that has already been downloaded.
            appUpdateManager.completeUpdate();
        }else if("com.talraro.unitelavie.APP_UPDATE_CANCEL".equals(intent.getAction())){
            Log.w(TAG, "user cancel update");
        }
    }

    /**
     * Canonical paths resolve "." and ".." and symbolic links before the check. The trailing
     * separator stops "/data/save2/x" from matching directory "/data/save". An IOException counts
     * as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
