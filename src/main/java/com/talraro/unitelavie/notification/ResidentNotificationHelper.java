/*
 * Posts and clears the app's status-bar notifications for shares arriving from a PC, transfer
 * progress and results, errors, background projection and app updates. Every builder inflates the
 * same notification_common layout, hides or relabels its open, save and cancel buttons, and wires
 * them to broadcasts restricted to this package. Each notification is posted on one shared channel
 * under a fixed ID per kind, so posting a kind again replaces the one already shown. The single
 * shared instance also carries state between calls. buildReceiveFileNotification stores the sender
 * name, and the caller sets the save path through setSavePath. The done and open-file
 * notifications read both, so they need to come after those calls.
 */
package com.talraro.unitelavie.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.talraro.unitelavie.R;
import com.talraro.unitelavie.activity.PerformShareActivity;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.models.ProgressInfo;
import com.talraro.unitelavie.service.common.models.ShareInfo;
import com.talraro.unitelavie.utils.FileUtils;

/**
 * Reached only through getInstance, so the sender name and save path stored in its fields are seen
 * by every caller.
 */
public class ResidentNotificationHelper {
    private static final String TAG = "ResidentNotificationHelper";


    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ResidentNotificationHelper sInstance;

    /**
     * Every notification kind, not only receive prompts, is posted on this one channel.
     */
    private static final String CHANNEL_RECEIVE_ID = "LAVIE_NOTIFICATION_RECEIVE_ID";
    private static final String CHANNEL_RECEIVE_NAME = "LAVIE_NOTIFICATION_RECEIVE_NAME";

    /**
     * Fixed IDs, one per notification kind: calling notify with an ID already shown replaces that
     * notification, and the receive prompts and clear methods cancel by these IDs.
     */
    public static final int NOTIFICATION_ID_RECEIVE = 1024;      //FoundFile
    public static final int NOTIFICATION_ID_LOADING = 2048;     //Loading
    public static final int NOTIFICATION_ID_OPEN_FILE = 3072;
    public static final int NOTIFICATION_ID_OPEN_DONE = 4096;   //Done
    public static final int NOTIFICATION_ID_ERROR = 5120;
    public static final int NOTIFICATION_ID_PROJECTION = 6144;   //Projection
    public static final int NOTIFICATION_ID_UPDATE = 7168;   //Update



    /**
     * Broadcast actions fired by the buttons; the receive prompt gives its buttons identical
     * extras, so the action alone tells open, save and reject apart.
     */
    public static final String ACTION_OPEN = "com.talraro.unitelavie.OPEN";
    public static final String ACTION_SAVE = "com.talraro.unitelavie.SAVE";
    public static final String ACTION_REJECT = "com.talraro.unitelavie.REJECT";
    public static final String ACTION_OPEN_FILE = "com.talraro.unitelavie.OPEN_FILE";
    public static final String ACTION_CANCEL = "com.talraro.unitelavie.CANCEL";
    public static final String ACTION_APP_UPDATE_CONFIRM = "com.talraro.unitelavie.APP_UPDATE_CONFIRM";
    public static final String ACTION_APP_UPDATE_CANCEL = "com.talraro.unitelavie.APP_UPDATE_CANCEL";


    /**
     * Extra keys for the bundles attached to those broadcasts.
     */
    public static final String MACHINE_ID = "machineId";
    public static final String SHARE_ID = "shareId";
    public static final String FILE_NAME = "fileName";
    public static final String SHARE_TYPE = "shareType";
    public static final String CONTENT = "content";


    private boolean mIsNotificationEnabled;

    /**
     * Sender name kept from the last buildReceiveFileNotification; buildDoneNotification and
     * buildOpenFileNotification put it in their text, so they need a receive prompt first or the
     * text shows null.
     */
    private String mPcName;

    /**
     * Folder name shown only in the partial-failure message of buildDoneNotification; set by the
     * caller through setSavePath.
     */
    private String mSavePath;

    private String mAction;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private ResidentNotificationHelper(){}

    /**
     * The first check skips the lock once the instance exists; the second, inside the lock, stops
     * two threads that both saw null from each creating one.
     */
    public static ResidentNotificationHelper getInstance() {
        if (sInstance == null) {
            synchronized (ResidentNotificationHelper.class) {
                if (sInstance == null) {
                    sInstance = new ResidentNotificationHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Check user set notification enabled
     * @return True if been set, otherwise false
     */
    public boolean isNotificationEnabled() {
        return mIsNotificationEnabled;
    }

    public void setNotificationEnabled(boolean isEnabled) {
        mIsNotificationEnabled = isEnabled;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }


    public String getSavePath() {
        return mSavePath;
    }

    public void setSavePath(String path) {
        mSavePath = path;
    }

    /**
     * Build and show notification in notification bar, this notification will tell user
     * there are some files to receive, with "open" (single file only), "save" and "reject" buttons.
     *
     * @param context - caller context
     * @param pcName - file's from
     */
    public void buildReceiveFileNotification(Context context, String pcName, ShareInfo shareInfo) {
        // These three ids go into one bundle that the open, save and reject intents all copy, so
        // those broadcasts differ only in action.
        String shareId = shareInfo.getShareId();
        String machineId = shareInfo.getMachineId();
        ShareType shareType = shareInfo.getShareType();

        Bundle bundle = new Bundle();
        bundle.putString(MACHINE_ID, machineId);
        bundle.putString(SHARE_ID, shareId);
        bundle.putSerializable(SHARE_TYPE, shareType);

        Log.i(TAG, "MACHINE_ID is: " + machineId);
        Log.i(TAG, "SHARE_ID is: " + shareId);

        // Remembered for the later done and open-file notifications of this transfer;
        // buildReceiveTextNotification does not update it.
        mPcName = pcName;

        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_common);
        // An empty contents list takes the else branch and reports zero files; contents[0] is read
        // only when there is exactly one entry.
        String[] contents = shareInfo.getContents().toArray(new String[0]);

        // Open is offered only for a single file, shown with its formatted name; with several
        // files the open button is removed and the text gives the count instead, so three files
        // show 3.
        if (shareInfo.getContents().size() == 1) {
            Intent openIntent = new Intent(ACTION_OPEN);
            openIntent.putExtras(bundle);
            // setPackage limits delivery to receivers inside this app's package.
            openIntent.setPackage(context.getPackageName());
            // The request code is the clock in milliseconds truncated to int. The system matches
            // PendingIntents by intent and request code but ignores extras, so a new code keeps an
            // older PendingIntent for the same action from being handed back with its old ids.
            // FLAG_IMMUTABLE stops the holder from filling in the intent.
            PendingIntent openPendingIntent =
                    PendingIntent.getBroadcast(context,
                            (int) System.currentTimeMillis(),
                            openIntent,
                            PendingIntent.FLAG_IMMUTABLE);

            customView.setOnClickPendingIntent(R.id.notification_common_open, openPendingIntent);
            customView.setTextViewText(R.id.notification_common_content,
                    pcName + "から受信しています\n" + FileUtils.formatFileName(context, contents[0]));
        }else {
            customView.setTextViewText(R.id.notification_common_content,
                    pcName + "から" + contents.length + "個のファイルを受信しています");
            customView.setViewVisibility(R.id.notification_common_open, View.GONE);
        }

        // Save and reject are wired for every file prompt, whatever the file count.
        Intent saveIntent = new Intent(ACTION_SAVE);

        saveIntent.putExtras(bundle);
        saveIntent.setPackage(context.getPackageName());

        PendingIntent savePendingIntent =
                PendingIntent.getBroadcast(context,
                        (int) System.currentTimeMillis(),
                        saveIntent,
                        PendingIntent.FLAG_IMMUTABLE);

        Intent rejectIntent = new Intent(ACTION_REJECT);
        rejectIntent.putExtras(bundle);
        rejectIntent.setPackage(context.getPackageName());
        PendingIntent rejectPendingIntent =
                PendingIntent.getBroadcast(context,
                        (int) System.currentTimeMillis(),
                        rejectIntent,
                        PendingIntent.FLAG_IMMUTABLE);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes the earlier results before showing the new prompt. A running projection or
        // transfer keeps its notification, and with it its cancel button.
        manager.cancel(NOTIFICATION_ID_OPEN_FILE);
        manager.cancel(NOTIFICATION_ID_OPEN_DONE);
        manager.cancel(NOTIFICATION_ID_ERROR);

        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_RECEIVE_ID,
                CHANNEL_RECEIVE_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);

        // Creating a channel whose ID already exists makes no duplicate, which is why every
        // builder can repeat this before posting.
        manager.createNotificationChannel(channel);

        customView.setOnClickPendingIntent(R.id.notification_common_save, savePendingIntent);
        customView.setOnClickPendingIntent(R.id.notification_common_cancel, rejectPendingIntent);

        // Only the expanded content view uses the custom layout; DEFAULT_ALL asks for the default
        // sound, vibration and lights.
        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_RECEIVE_ID)
                .setSmallIcon(R.mipmap.ic_notifi_small)
                .setCustomBigContentView(customView)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build();

        // Shares NOTIFICATION_ID_RECEIVE with the text prompt, so a new file or text prompt
        // replaces whichever is still shown.
        manager.notify(NOTIFICATION_ID_RECEIVE, notification);

    }


    /**
     * Build and show notification in notification bar, this notification will tell user
     * a text or URL was received, with "open" and "copy" buttons.
     *
     * @param context - caller context
     * @param pcName - text's from
     */
    public void buildReceiveTextNotification(Context context, String pcName, ShareInfo shareInfo) {

        // Same bundle as the file prompt, with the text itself added under CONTENT below.
        String shareId = shareInfo.getShareId();
        String machineId = shareInfo.getMachineId();
        ShareType shareType = shareInfo.getShareType();

        Bundle bundle = new Bundle();
        bundle.putString(MACHINE_ID, machineId);
        bundle.putString(SHARE_ID, shareId);
        bundle.putSerializable(SHARE_TYPE, shareType);

        Log.i(TAG, "MACHINE_ID is: " + machineId);
        Log.i(TAG, "SHARE_ID is: " + shareId);


        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_common);
        // The reject button is removed, leaving open and save on the text prompt.
        customView.setViewVisibility(R.id.notification_common_cancel, View.GONE);

        // contents must hold at least one entry; an empty list throws
        // ArrayIndexOutOfBoundsException at contents[0].
        String[] contents = shareInfo.getContents().toArray(new String[0]);

        String content = contents[0];
        // Stored before truncation, so the buttons deliver the whole string while only the visible
        // line is shortened.
        bundle.putString(CONTENT, content);
        // Caps the shown text at 40 characters: 37 kept plus three dots. A 50-character URL shows
        // its first 37 characters then ..., while text of exactly 40 stays whole.
        if (content.length() > 40)
            content = content.substring(0, 37) + "...";

        Intent openIntent = new Intent(ACTION_OPEN);
        openIntent.putExtras(bundle);
        openIntent.setPackage(context.getPackageName());
        PendingIntent openPendingIntent =
                PendingIntent.getBroadcast(context,
                        (int) System.currentTimeMillis(),
                        openIntent,
                        PendingIntent.FLAG_IMMUTABLE);

        // Button labels follow the share type: URL-specific labels for Url, plain open and copy
        // labels for Text; any other type keeps the layout's own labels.
        if (shareType == ShareType.Url) {
            customView.setTextViewText(R.id.notification_common_open, "ウェブサイトを開く");
            customView.setTextViewText(R.id.notification_common_save, "URLをコピー");

        } else if (shareType == ShareType.Text) {
            customView.setTextViewText(R.id.notification_common_open, "開く");
            customView.setTextViewText(R.id.notification_common_save, "コピー");
        }
        customView.setOnClickPendingIntent(R.id.notification_common_open, openPendingIntent);

        // Shows the possibly shortened content, not the full string held in the bundle.
        customView.setTextViewText(R.id.notification_common_content,
                pcName + "から受信しています\n" + content);

        Intent saveIntent = new Intent(ACTION_SAVE);

        saveIntent.putExtras(bundle);
        saveIntent.setPackage(context.getPackageName());

        PendingIntent savePendingIntent =
                PendingIntent.getBroadcast(context,
                        (int) System.currentTimeMillis(),
                        saveIntent,
                        PendingIntent.FLAG_IMMUTABLE);

        Intent rejectIntent = new Intent(ACTION_REJECT);
        rejectIntent.putExtras(bundle);
        rejectIntent.setPackage(context.getPackageName());
        PendingIntent rejectPendingIntent =
                PendingIntent.getBroadcast(context,
                        (int) System.currentTimeMillis(),
                        rejectIntent,
                        PendingIntent.FLAG_IMMUTABLE);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.cancel(NOTIFICATION_ID_OPEN_FILE);
        manager.cancel(NOTIFICATION_ID_OPEN_DONE);
        manager.cancel(NOTIFICATION_ID_ERROR);

        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_RECEIVE_ID,
                CHANNEL_RECEIVE_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);

        manager.createNotificationChannel(channel);

        customView.setOnClickPendingIntent(R.id.notification_common_save, savePendingIntent);
        customView.setOnClickPendingIntent(R.id.notification_common_cancel, rejectPendingIntent);

        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_RECEIVE_ID)
                .setSmallIcon(R.mipmap.ic_notifi_small)
                .setCustomBigContentView(customView)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build();

        // Replaces a pending file prompt, since both prompts post under the receive ID.
        manager.notify(NOTIFICATION_ID_RECEIVE, notification);


    }


    /**
     * Build and show notification in notification bar, this notification tell user it is
     * receiving files, click "cancel" broadcasts ACTION_CANCEL.
     *
     * @param context - caller context
     * @param shareId - share to cancel when click
     */
    public void buildLoadingNotification(Context context, String shareId, String machineId) {

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_RECEIVE_ID,
                CHANNEL_RECEIVE_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);

        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_common);
        // Only the cancel button stays, relabeled for stopping the transfer.
        customView.setViewVisibility(R.id.notification_common_open, View.GONE);
        customView.setViewVisibility(R.id.notification_common_save, View.GONE);
        customView.setTextViewText(R.id.notification_common_content,
                "ファイル受信中…");
        customView.setTextViewText(R.id.notification_common_cancel, "キャンセル");


        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_RECEIVE_ID)
                .setSmallIcon(R.mipmap.ic_notifi_small)
                .setCustomBigContentView(customView)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build();

        // The cancel broadcast carries the share and machine ids but not the share type that the
        // receive prompt sends.
        Intent cancelIntent = new Intent(ACTION_CANCEL);
        Bundle bundle = new Bundle();
        bundle.putString(SHARE_ID, shareId);
        bundle.putString(MACHINE_ID, machineId);
        cancelIntent.putExtras(bundle);
        cancelIntent.setPackage(context.getPackageName());
        PendingIntent cancelPendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        (int) System.currentTimeMillis(),
                        cancelIntent,
                        PendingIntent.FLAG_IMMUTABLE);
        customView.setOnClickPendingIntent(R.id.notification_common_cancel, cancelPendingIntent);

        // Has its own ID, so it sits alongside the receive prompt instead of replacing it; within
        // this class only a later loading notification or the clear methods remove it.
        manager.notify(NOTIFICATION_ID_LOADING, notification);
    }




    /**
     * Build and show notification in notification bar, this notification tell user
     * receiving finished, and how many files failed if any.
     *
     * @param context - caller context
     */
    public void buildDoneNotification(Context context, int finishedCount, int totalCount) {

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_RECEIVE_ID,
                CHANNEL_RECEIVE_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);

        String content;

        // When every file arrived, the message names the sender from mPcName and the count.
        // Otherwise it gives the count saved to mSavePath and the shortfall, so finishedCount 3 of
        // totalCount 5 reports 2 files not completed.
        if (totalCount == finishedCount) {
            content = mPcName + "から" + finishedCount + "個のファイルを受信しました";
        }else {
            content = finishedCount + "ファイル 「" + mSavePath +"」に保存されました。受信を完了できなかったファイルが" + (totalCount - finishedCount) + "件あります。";
        }

        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_common);
        // All three buttons are removed, leaving a text-only notification flagged auto-cancel.
        customView.setViewVisibility(R.id.notification_common_open, View.GONE);
        customView.setViewVisibility(R.id.notification_common_save, View.GONE);
        customView.setViewVisibility(R.id.notification_common_cancel, View.GONE);
        customView.setTextViewText(R.id.notification_common_content,
                content);

        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_RECEIVE_ID)
                .setSmallIcon(R.mipmap.ic_notifi_small)
                .setCustomBigContentView(customView)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .build();

        // The receive prompts cancel this ID before showing, so a new incoming share removes the
        // previous result.
        manager.notify(NOTIFICATION_ID_OPEN_DONE, notification);
    }

    /**
     * Build and show notification in notification bar, this notification will tell user there are
     * some errors happened.
     *
     * @param context - caller context
     * @param errorMsg - error message
     */
    public void buildErrorNotification(Context context, String errorMsg) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_RECEIVE_ID,
                CHANNEL_RECEIVE_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);


        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_common);
        // Same text-only layout as the done notification, showing errorMsg unchanged.
        customView.setViewVisibility(R.id.notification_common_open, View.GONE);
        customView.setViewVisibility(R.id.notification_common_save, View.GONE);
        customView.setViewVisibility(R.id.notification_common_cancel, View.GONE);
        customView.setTextViewText(R.id.notification_common_content,
                errorMsg);

        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_RECEIVE_ID)
                .setSmallIcon(R.mipmap.ic_notifi_small)
                .setCustomBigContentView(customView)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .build();

        // Also removed by the receive prompts when a new share arrives.
        manager.notify(NOTIFICATION_ID_ERROR, notification);

    }




    /**
     * Build and show notification in notification bar, this notification will tell user the file
     * was received, click "open" broadcasts ACTION_OPEN_FILE with the file name.
     * @param context - caller context
     * @param progressInfo - download progress info
     */
    public void buildOpenFileNotification(Context context, ProgressInfo progressInfo) {
        // Only the file name travels under FILE_NAME; no share or machine id is attached.
        Intent openFileIntent = new Intent(ACTION_OPEN_FILE);
        openFileIntent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        // The same getCurrentTransferFile value is both sent with the open button and shown in the
        // text.
        bundle.putString(FILE_NAME, progressInfo.getCurrentTransferFile());
        openFileIntent.putExtras(bundle);
        PendingIntent openPendingIntent =
                PendingIntent.getBroadcast(context,
                        (int) System.currentTimeMillis(),
                        openFileIntent,
                        PendingIntent.FLAG_IMMUTABLE);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_RECEIVE_ID,
                CHANNEL_RECEIVE_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);

        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_common);
        customView.setViewVisibility(R.id.notification_common_cancel, View.GONE);
        customView.setViewVisibility(R.id.notification_common_save, View.GONE);
        customView.setTextViewText(R.id.notification_common_content,
                mPcName + "からの受信が完了しました\n" + progressInfo.getCurrentTransferFile());
        customView.setTextViewText(R.id.notification_common_open, "開く");

        customView.setOnClickPendingIntent(R.id.notification_common_open, openPendingIntent);

        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_RECEIVE_ID)
                .setSmallIcon(R.mipmap.ic_notifi_small)
                .setCustomBigContentView(customView)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build();

        // One OPEN_FILE slot: a second completed file replaces the first file's notification
        // instead of adding another.
        manager.notify(NOTIFICATION_ID_OPEN_FILE, notification);
    }

    /**
     * Build and show the notification shown while projection runs in background,
     * tapping it opens PerformShareActivity.
     * @param context - caller context
     */
    public void buildProjectionNotification(Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_RECEIVE_ID,
                CHANNEL_RECEIVE_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);

        RemoteViews customView = new RemoteViews(context.getPackageName(),
                R.layout.notification_common);
        customView.setViewVisibility(R.id.notification_common_cancel, View.GONE);
        customView.setViewVisibility(R.id.notification_common_save, View.GONE);
        // INVISIBLE rather than GONE hides the open button but keeps its space in the layout.
        customView.setViewVisibility(R.id.notification_common_open, View.INVISIBLE);
        customView.setTextViewText(R.id.notification_common_content,
                "バックグラウンドで「ディスプレイをつなげる」を使用中...接続が切れた場合は、もう一度接続してください。");


        // Tapping the notification body, not a button, starts PerformShareActivity through an
        // explicit activity intent.
        Intent intent = new Intent(context, PerformShareActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context,
                        (int) System.currentTimeMillis(),
                        intent,
                        PendingIntent.FLAG_IMMUTABLE);

        // The only builder here with a content intent; auto-cancel removes the notification when
        // that tap happens.
        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_RECEIVE_ID)
                .setSmallIcon(R.mipmap.ic_notifi_small)
                .setCustomBigContentView(customView)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .build();

        // clearNotificationWithoutProjection skips this ID, so only clearAllNotification or
        // clearProjectionNotification remove it.
        manager.notify(NOTIFICATION_ID_PROJECTION, notification);
    }

    /**
     * Build and show notification in notification bar, this notification tell user an app update
     * was downloaded, with confirm and cancel buttons.
     *
     * @param context - caller context
     */
    public void buildAppUpdateNotification(Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_RECEIVE_ID,
                CHANNEL_RECEIVE_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);



        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_common);
        // Visibility is set explicitly; the save view acts as the confirm button and the cancel
        // view as the dismiss button, both relabeled.
        customView.setViewVisibility(R.id.notification_common_cancel, View.VISIBLE);
        customView.setViewVisibility(R.id.notification_common_save, View.VISIBLE);
        customView.setViewVisibility(R.id.notification_common_open, View.GONE);
        customView.setTextViewText(R.id.notification_common_content,
                "更新已下载完成");
        customView.setTextViewText(R.id.notification_common_save, "更新");
        customView.setTextViewText(R.id.notification_common_cancel, "取消");


        // Both update broadcasts carry no extras; their actions alone tell confirm from cancel.
        Intent updateIntent = new Intent(ACTION_APP_UPDATE_CONFIRM);
        updateIntent.setPackage(context.getPackageName());
        PendingIntent openPendingIntent =
                PendingIntent.getBroadcast(context,
                        (int) System.currentTimeMillis(),
                        updateIntent,
                        PendingIntent.FLAG_IMMUTABLE);

        Intent cancelIntent = new Intent(ACTION_APP_UPDATE_CANCEL);
        cancelIntent.setPackage(context.getPackageName());
        PendingIntent cancelPendingIntent =
                PendingIntent.getBroadcast(context,
                        (int) System.currentTimeMillis(),
                        cancelIntent,
                        PendingIntent.FLAG_IMMUTABLE);
        // Confirm goes on the save view and cancel on the cancel view.
        customView.setOnClickPendingIntent(R.id.notification_common_save, openPendingIntent);
        customView.setOnClickPendingIntent(R.id.notification_common_cancel, cancelPendingIntent);

        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_RECEIVE_ID)
                .setSmallIcon(R.mipmap.ic_notifi_small)
                .setCustomBigContentView(customView)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build();

        // Not flagged auto-cancel, unlike the done and error notifications.
        manager.notify(NOTIFICATION_ID_UPDATE, notification);
    }


    /**
     * Clear all notification from notification bar already be shown.
     */
    public void clearAllNotification(Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app posted, projection included.
        manager.cancelAll();
    }

    /**
     * Clear all notification from notification bar already be shown, besides projection.
     */
    public void clearNotificationWithoutProjection(Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // getActiveNotifications returns only notifications this app posted that are still shown,
        // so the loop touches nothing from other apps.
        StatusBarNotification[] barNotifications = manager.getActiveNotifications();
        for (StatusBarNotification barNotification : barNotifications) {
            int id = barNotification.getId();
            // Cancels by ID alone, so the projection notification survives while prompt, loading
            // and result notifications are removed.
            if (id != NOTIFICATION_ID_PROJECTION)
                manager.cancel(id);
        }
    }

    /**
     * Clear projection notification.
     */
    public void clearProjectionNotification(Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the projection notification, leaving every other kind in place.
        manager.cancel(NOTIFICATION_ID_PROJECTION);

    }

}
