/*
 * Runs screen-projection sessions between this device and remote machines: it sends outgoing
 * requests, answers incoming ones and turns each event into a dialog, a broker reply or an
 * activity launch. Events enter through onProjectionEvent, which sends requests (INIT, STOP,
 * TIME_OUT, FAILURE) and responses (WAIT, BUSY, REJECT) to their handlers. Replies to machines go
 * out through MachineBroker, and an accepted projection posts a WAIT response on EventBus, which
 * onWaitProjection turns into a PerformShareActivity launch. A Handler carries the delayed timeout
 * and failure messages. mProjectionRequest holds the one active request, and
 * mNeedSaveProjectionRequest links saveProjectionDialog to restoreProjectionDialog.
 */
package com.talraro.unitelavie.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSONObject;
import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.R;
import com.talraro.unitelavie.activity.PerformShareActivity;
import com.talraro.unitelavie.dialog.LoadingDialog;
import com.talraro.unitelavie.dialog.ProjectionDialog;
import com.talraro.unitelavie.dialog.TipDialog;
import com.talraro.unitelavie.service.common.EventBusType;
import com.talraro.unitelavie.service.common.ProjectionEventType;
import com.talraro.unitelavie.service.common.ProjectionState;
import com.talraro.unitelavie.service.common.models.EventBusArgs;
import com.talraro.unitelavie.service.common.models.ProjectionRequest;
import com.talraro.unitelavie.service.common.models.ProjectionResponse;
import com.talraro.unitelavie.service.core.brokers.MachineBroker;
import com.talraro.unitelavie.utils.DeviceUtils;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton that finds its dialogs by the tags "projectionDialog" and "TipDialog" in the fragment
 * manager of the activity that FinishActivityManager reports as current.
 */
public class ProjectionManager {

    private final static String TAG = "ProjectionManager";

    /**
     * volatile makes a fully built instance visible to threads that read it outside the lock in
     * getInstance.
     */
    private static volatile ProjectionManager sInstance = null;

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from each building one.
     */
    public static ProjectionManager getInstance() {
        if (sInstance == null) {
            synchronized (ProjectionManager.class) {
                if (sInstance == null) {
                    sInstance = new ProjectionManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The single request in progress, or null when idle. While it holds one machine id, an INIT
     * from any other machine is answered BUSY.
     */
    private ProjectionRequest mProjectionRequest = null;
    /**
     * Set by saveProjectionDialog only when the confirm dialog is attached, and consumed once by
     * restoreProjectionDialog or reset by clearProjectionRequest.
     */
    private boolean mNeedSaveProjectionRequest = false;

    /**
     * Built without an explicit Looper, so messages run on the looper of the thread that first
     * calls getInstance. Returning false lets Handler.handleMessage run too, and any exception,
     * such as a wrong msg.obj type, is logged and swallowed.
     */
    private final Handler mHandler = new Handler(msg -> {
        try {
            switch (msg.what) {
                case WebRtcManager.WEBRTC_MESSAGE: {
                    // msg.obj must be a JSONObject here, or the cast throws and the catch only
                    // logs it.
                    JSONObject remoteMessage = (JSONObject) msg.obj;
                    WebRtcManager.getInstance().handleRemoteMessage(remoteMessage);
                    break;
                }
                // -1: projection request timed out, 5120: connection failed
                case WebRtcManager.WEBRTC_CONNECT_TIMEOUT:
                case WebRtcManager.WEBRTC_CONNECT_FAIL: {
                    // The loading dialog from requestProjection is closed on both paths, before
                    // anything else can fail.
                    hideLoadingDialog();
                    // A dialog cannot be shown once the state is saved, so the failure is dispatched again
                    FragmentManager fragmentManager = (FragmentManager) msg.obj;
                    // The re-dispatch goes through onConnectFailure, which posts the same code
                    // again after 100 ms. A saved state therefore retries every 100 ms until the
                    // state is restored or the app leaves the foreground.
                    if (fragmentManager.isStateSaved()) {
                        ProjectionRequest failure = new ProjectionRequest();
                        failure.setType(msg.what == WebRtcManager.WEBRTC_CONNECT_TIMEOUT ? ProjectionEventType.TIME_OUT : ProjectionEventType.FAILURE);
                        getInstance().onProjectionEvent(FinishActivityManager.getInstance().currentActivity(), fragmentManager,
                                new EventBusArgs(EventBusType.PROJECTION_REQUEST, failure));
                    } else {
                        showTipDialog(fragmentManager, msg.what);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Handler exception: " + e);
        }
        return false;
    });

    public void requestProjection(Context context, FragmentManager fragmentManager, String address, String machineId) {
        // Any earlier request is replaced. This outgoing one carries only type, address and
        // machine id, with no machine name.
        mProjectionRequest = new ProjectionRequest();
        mProjectionRequest.setType(ProjectionEventType.INIT);
        mProjectionRequest.setAddress(address);
        mProjectionRequest.setMachineId(machineId);

        // Timeout for the projection request
        Message message = Message.obtain();
        message.obj = fragmentManager;
        message.what = WebRtcManager.WEBRTC_CONNECT_TIMEOUT;
        // Fires after 10 seconds unless a BUSY, REJECT, WAIT, STOP or failure event removes
        // WEBRTC_CONNECT_TIMEOUT first. If it fires, the Handler shows the interrupt tip.
        mHandler.sendMessageDelayed(message, 10_000);

        Pair<Integer, Integer> nativePair = DeviceUtils.getNativeResolution(context);
        int captureWidth = WebRtcManager.getInstance().getVideoResolution().first;
        // The height keeps the native aspect ratio. For example, native 1080x2400 with width 720
        // gives 720*2400/1080 = 1600. Multiplying before dividing keeps precision, and integer
        // division truncates any remainder.
        int captureHeight = captureWidth * nativePair.second / nativePair.first;
        Pair<Integer, Integer> captureResolution = new Pair<>(captureWidth, captureHeight);
        Log.i(TAG, "NativeResolution: width:" + nativePair.first + ", height:" + nativePair.second +
                ", CustomResolution: width:" + captureResolution.first + ", height:" + captureResolution.second);
        MachineBroker.getInstance().projectionRequest(machineId, nativePair, captureResolution);

        // The dialog stays up until hideLoadingDialog runs on a response, a failure, a timeout or
        // a stop.
        showLoadingDialog(fragmentManager, context.getString(R.string.dialog_projection_loading_content));
    }

    public ProjectionRequest getProjectionRequest() {
        return mProjectionRequest;
    }

    /**
     * Clearing the flag as well means a later restoreProjectionDialog does nothing.
     */
    public void clearProjectionRequest() {
        mNeedSaveProjectionRequest = false;
        mProjectionRequest = null;
    }

    /**
     * True only when a running process named exactly as the package has IMPORTANCE_FOREGROUND. A
     * null process list counts as background.
     */
    private boolean isForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        if (appProcessInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
                if (appProcessInfo.processName.equals(context.getPackageName()) && appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the machine from mProjectionRequest, so that field must be set before the call, as
     * onInitProjection does just before calling it.
     */
    private void showStartProjectionDialog(ProjectionRequest request) {

        // The current activity must be an AppCompatActivity, or the cast throws.
        AppCompatActivity activity = (AppCompatActivity) (FinishActivityManager.getInstance().currentActivity());
        if (activity == null) {
            Log.w(TAG, "can not get current activity");
            return;
        }

        String projectionMachineId = mProjectionRequest.getMachineId();
        String projectionMachineIp = mProjectionRequest.getAddress();
        // Snapshot of the accepted-id list taken when the dialog is built, and handed to the
        // accept listener.
        String projectionMachineIdList = SharedPreferencesUtil.getString(activity, Constants.CODE_PROJECTION_MACHINE_ID_LIST, "");
        ProjectionDialog projectionDialog = (ProjectionDialog) activity.getSupportFragmentManager().findFragmentByTag("projectionDialog");

        // An existing dialog found by tag gets new text and listeners instead of a second
        // instance.
        if (projectionDialog == null) {
            String splicedStr = mProjectionRequest.getMachineName()+activity.getString(R.string.dialog_tip_projection_request);
            projectionDialog = ProjectionDialog.newInstance(splicedStr,
                    activity.getString(R.string.button_yes), activity.getString(R.string.button_no));
            projectionDialog.setNegativeBtnListener(v -> {
                // A rejection sends zero resolutions and drops the request, so the next machine's
                // INIT is no longer answered BUSY.
                MachineBroker.getInstance().replyProjectionRequest(projectionMachineId, ProjectionState.REJECT, new Pair<>(0, 0), new Pair<>(0, 0));
                mProjectionRequest = null;
            });
            projectionDialog.setPositiveBtnListener(v -> setPositiveOnclick(activity, projectionMachineIdList, projectionMachineId, projectionMachineIp));
            projectionDialog.show(activity.getSupportFragmentManager(), "projectionDialog");
        } else {
            String splicedStr = mProjectionRequest.getMachineName()+activity.getString(R.string.dialog_tip_projection_request);
            projectionDialog.upDateArgs(splicedStr,
                    activity.getString(R.string.button_yes), activity.getString(R.string.button_no),
                    v -> setPositiveOnclick(activity, projectionMachineIdList, projectionMachineId, projectionMachineIp),
                    v -> {
                        MachineBroker.getInstance().replyProjectionRequest(projectionMachineId, ProjectionState.REJECT, new Pair<>(0, 0), new Pair<>(0, 0));
                        mProjectionRequest = null;
                    }
            );
            projectionDialog.show(activity.getSupportFragmentManager(), "projectionDialog");
        }
    }

    /**
     * Runs when the user accepts. If the checkbox is ticked, the id joins the dialog list, so
     * later INITs from that machine are accepted in onInitProjection without asking. Every
     * accepted id also joins CODE_PROJECTION_MACHINE_ID_LIST. Starting from an empty list, "" +
     * "," + "A" stores ",A".
     */
    private void setPositiveOnclick(AppCompatActivity activity, String projectionMachineIdList, String projectionMachineId, String projectionMachineIp) {
        ProjectionDialog fragment = (ProjectionDialog) activity.getSupportFragmentManager().findFragmentByTag("projectionDialog");
        if (fragment != null) {
            if (fragment.isChecked()) {
                String projectionMachineIdDialogList = SharedPreferencesUtil.getString(activity, Constants.CODE_PROJECTION_MACHINE_ID_DIALOG_LIST, "");
                // The membership check keeps the same id from being appended twice.
                if (!isIdListed(projectionMachineIdDialogList, projectionMachineId)) {
                    SharedPreferencesUtil.putString(activity, Constants.CODE_PROJECTION_MACHINE_ID_DIALOG_LIST, projectionMachineIdDialogList + "," + projectionMachineId);
                }
            }
        }
        if (!isIdListed(SharedPreferencesUtil.getString(activity, Constants.CODE_PROJECTION_MACHINE_ID_LIST, ""), projectionMachineId)) {
            SharedPreferencesUtil.putString(activity, Constants.CODE_PROJECTION_MACHINE_ID_LIST, projectionMachineIdList + "," + projectionMachineId);
        }

        Pair<Integer, Integer> nativePair = DeviceUtils.getNativeResolution(activity);
        int captureWidth = WebRtcManager.getInstance().getVideoResolution().first;
        // Same aspect-ratio derivation as in requestProjection, sent with the ACCEPT reply.
        int captureHeight = captureWidth * nativePair.second / nativePair.first;
        Pair<Integer, Integer> captureResolution = new Pair<>(captureWidth, captureHeight);
        Log.i(TAG, "NativeResolution: width:" + nativePair.first + ", height:" + nativePair.second +
                ", CustomResolution: width:" + captureResolution.first + ", height:" + captureResolution.second);
        MachineBroker.getInstance().replyProjectionRequest(projectionMachineId, ProjectionState.ACCEPT,nativePair, captureResolution);
        Log.d(TAG, "setPositiveOnclick: ACCEPT PROJECTION");

        // Posting a WAIT response without a WebRTC answer is what onWaitProjection needs to open
        // PerformShareActivity when the event reaches onProjectionEvent.
        startPerformShareActivity(projectionMachineId, projectionMachineIp);
    }

    private void startPerformShareActivity(String projectionMachineId, String projectionMachineIp) {
        // Every field the WAIT path reads is set here: address, machine id and type.
        ProjectionResponse projectionResponse = new ProjectionResponse();
        projectionResponse.setAddress(projectionMachineIp);
        projectionResponse.setMachineId(projectionMachineId);
        projectionResponse.setType(ProjectionEventType.WAIT);
        EventBus.getDefault().post(new EventBusArgs(EventBusType.PROJECTION_RESPONSE, projectionResponse));
    }

    /**
     * Closes the confirm dialog, which also clears mProjectionRequest, then cancels any pending
     * timeout and hides the loading dialog. Without a current activity the dismiss returns early,
     * but the last two steps still run.
     */
    public void showStopProjectionDialog() {
        Log.w(TAG, "showStopProjectionDialog=================");
        dismissProjectionDialog();

        mHandler.removeMessages(WebRtcManager.WEBRTC_CONNECT_TIMEOUT);
        hideLoadingDialog();
    }

    /**
     * Records whether the confirm dialog is attached, so that restoreProjectionDialog knows
     * whether to rebind it.
     */
    public void saveProjectionDialog() {
        AppCompatActivity activity = (AppCompatActivity) (FinishActivityManager.getInstance().currentActivity());
        if (activity == null) {
            Log.w(TAG, "can not get current activity");
            return;
        }
        ProjectionDialog projectionDialog = (ProjectionDialog) activity.getSupportFragmentManager().findFragmentByTag("projectionDialog");

        if (projectionDialog != null && projectionDialog.isAdded()) {
            mNeedSaveProjectionRequest = true;
        } else {
            mNeedSaveProjectionRequest = false;
        }
    }

    /**
     * Works only after saveProjectionDialog set the flag. If the request was cleared meanwhile,
     * the dialog is switched to the interrupt text with a single OK and no listeners. Otherwise
     * its buttons are rebound to act on the current request.
     */
    public void restoreProjectionDialog() {
        Log.w(TAG, "restoreProjectionDialog=================");

        if (!mNeedSaveProjectionRequest) {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) (FinishActivityManager.getInstance().currentActivity());
        if (activity == null) {
            Log.w(TAG, "can not get current activity");
            return;
        }

        ProjectionDialog projectionDialog = (ProjectionDialog) activity.getSupportFragmentManager().findFragmentByTag("projectionDialog");
        if (projectionDialog == null) {
            Log.w(TAG, "can not get projectionDialog");
            return;
        }

        if (mProjectionRequest == null) {
            projectionDialog.upDateArgs(activity.getString(R.string.dialog_tip_projection_interrupt),
                    activity.getString(R.string.button_ok), "", null, null);
        } else {
            String projectionMachineIdList = SharedPreferencesUtil.getString(activity, Constants.CODE_PROJECTION_MACHINE_ID_LIST, "");
            projectionDialog.setNegativeBtnListener(v -> {
                // This listener reads mProjectionRequest when clicked, not when it is bound.
                MachineBroker.getInstance().replyProjectionRequest(mProjectionRequest.getMachineId(), ProjectionState.REJECT, new Pair<>(0, 0), new Pair<>(0, 0));
                mProjectionRequest = null;
            });
            projectionDialog.setPositiveBtnListener(v -> setPositiveOnclick(activity, projectionMachineIdList, mProjectionRequest.getMachineId(), mProjectionRequest.getAddress()));
        }

        // Reset only on the paths that reached the dialog. The early returns above leave the flag
        // set for a later call.
        mNeedSaveProjectionRequest = false;
    }

    /**
     * Clears the active request, but only when a current activity exists. dismissAllowingStateLoss
     * lets the dismissal go through even after the activity's state is saved.
     */
    public void dismissProjectionDialog() {
        AppCompatActivity activity = (AppCompatActivity) (FinishActivityManager.getInstance().currentActivity());
        if (activity == null) {
            Log.w(TAG, "can not get current activity");
            return;
        }

        mProjectionRequest = null;

        ProjectionDialog projectionDialog = (ProjectionDialog) activity.getSupportFragmentManager().findFragmentByTag("projectionDialog");
        if (projectionDialog == null) {
            Log.w(TAG, "can not get projectionDialog");
            return;
        }

        if (projectionDialog.isAdded()) {
            projectionDialog.dismissAllowingStateLoss();
        }
    }

    public void dismissTipDialog() {
        AppCompatActivity activity = (AppCompatActivity) (FinishActivityManager.getInstance().currentActivity());
        if (activity == null) {
            Log.w(TAG, "can not get current activity");
            return;
        }

        // Closing the tip also drops the active request, so onInitProjection sets its own request
        // after calling this.
        mProjectionRequest = null;

        TipDialog tipDialog = (TipDialog) activity.getSupportFragmentManager().findFragmentByTag("TipDialog");
        if (tipDialog == null) {
            Log.w(TAG, "can not get projectionDialog");
            return;
        }

        if (tipDialog.isAdded()) {
            tipDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * A null argument is ignored, and event types other than the two cases fall through without
     * effect.
     */
    public void onProjectionEvent(Context context, FragmentManager fragmentManager, EventBusArgs eventBusArgs) {
        if (eventBusArgs == null) {
            return;
        }
        switch (eventBusArgs.type) {
            case PROJECTION_REQUEST:
                ProjectionRequest projectionRequest = eventBusArgs.getArgs(ProjectionRequest.class);
                onProjectionRequest(context, fragmentManager, projectionRequest);
                break;
            case PROJECTION_RESPONSE:
                ProjectionResponse projectionResponse = eventBusArgs.getArgs(ProjectionResponse.class);
                onProjectionResponse(context, fragmentManager, projectionResponse);
                break;
        }
    }

    private void onProjectionRequest(Context context, FragmentManager fragmentManager, ProjectionRequest projectionRequest) {
        if (projectionRequest == null) {
            return;
        }
        // TIME_OUT and FAILURE share one handler, which picks the message code from the type.
        switch (projectionRequest.getType()) {
            case INIT:
                onInitProjection(context, fragmentManager, projectionRequest);
                break;
            case STOP:
                onStopProjection(context, fragmentManager, projectionRequest);
                break;
            case TIME_OUT:
            case FAILURE:
                onConnectFailure(context, fragmentManager, projectionRequest);
                break;
        }
    }

    private void onProjectionResponse(Context context, FragmentManager fragmentManager, ProjectionResponse projectionResponse) {
        if (projectionResponse == null) {
            return;
        }
        // Response types other than WAIT, BUSY and REJECT are ignored.
        switch (projectionResponse.getType()) {
            case WAIT:
                onWaitProjection(context, fragmentManager, projectionResponse);
                break;
            case BUSY:
                onProjectionBusy(context, fragmentManager, projectionResponse);
                break;
            case REJECT:
                onRejectProjection(context, fragmentManager, projectionResponse);
                break;
        }
    }

    /**
     * Checks run in order: an empty address or a background app drops the request with no reply at
     * all. A repeat INIT from the machine already held passes the busy check and replaces the
     * stored request. For example, holding A while B asks sends BUSY to B and keeps A.
     */
    private void onInitProjection(Context context, FragmentManager fragmentManager, ProjectionRequest projectionRequest) {

        String projectionMachineIp = projectionRequest.getAddress();
        Log.i(TAG, "ip is: " + projectionMachineIp);
        if (TextUtils.isEmpty(projectionMachineIp)) {
            return;
        }

        if (!isForeground(context)) {
            return;
        }

        String projectionMachineId = projectionRequest.getMachineId();
        // Another machine is already projecting, so this one is answered as busy
        if (mProjectionRequest != null && !projectionMachineId.equals(mProjectionRequest.getMachineId())) {
            MachineBroker.getInstance().replyProjectionRequest(projectionMachineId, ProjectionState.BUSY, new Pair<>(0, 0), new Pair<>(0, 0));
            return;
        }

        // dismissTipDialog nulls mProjectionRequest, which is harmless here because the new
        // request is stored next.
        if (TipDialog.isVisible(fragmentManager)) {
            dismissTipDialog();
        }

        mProjectionRequest = projectionRequest;

        ProjectionEventType projectionRequestType = projectionRequest.getType();
        Log.i(TAG, "projectionMachineId is: " + projectionMachineId);
        Log.i(TAG, "projectionRequestType is: " + projectionRequestType);

        // Machines remembered by the user are accepted without asking
        String projectionMachineIdDialogList = SharedPreferencesUtil.getString(context, Constants.CODE_PROJECTION_MACHINE_ID_DIALOG_LIST, "");
        // The auto-accept path skips the dialog and goes straight to the ACCEPT reply and the WAIT
        // post.
        if (isIdListed(projectionMachineIdDialogList, projectionMachineId)) {
            Pair<Integer, Integer> nativePair = DeviceUtils.getNativeResolution(context);
            int captureWidth = WebRtcManager.getInstance().getVideoResolution().first;
            int captureHeight = captureWidth * nativePair.second / nativePair.first;
            Pair<Integer, Integer> captureResolution = new Pair<>(captureWidth, captureHeight);
            Log.i(TAG, "NativeResolution: width:" + nativePair.first + ", height:" + nativePair.second +
                    ", CustomResolution: width:" + captureResolution.first + ", height:" + captureResolution.second);
            MachineBroker.getInstance().replyProjectionRequest(projectionMachineId, ProjectionState.ACCEPT, nativePair, captureResolution);
            startPerformShareActivity(projectionMachineId, projectionRequest.getAddress());
        } else {
            showStartProjectionDialog(projectionRequest);
        }
    }

    /**
     * Synchronized with showLoadingDialog because both touch mLoadingDialog. Nulling it makes a
     * second call a no-op.
     */
    public synchronized void hideLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismissAllowingStateLoss();
            mLoadingDialog = null;
        }
    }

    /**
     * Set only by showLoadingDialog and cleared only by hideLoadingDialog.
     */
    private LoadingDialog mLoadingDialog;

    public synchronized void showLoadingDialog(FragmentManager fragmentManager, String content) {
        mLoadingDialog = LoadingDialog.newInstance(content);
        mLoadingDialog.show(fragmentManager);
    }

    private void onProjectionBusy(Context context, FragmentManager fragmentManager, ProjectionResponse projectionResponse) {
        hideLoadingDialog();
        // View.GONE is passed for the tip's second-button visibility, leaving a single button.
        TipDialog.newInstance(context.getString(R.string.dialog_tip_projection_busy), View.GONE).show(fragmentManager);

        // Cancelling the timeout stops a later interrupt tip from stacking on this busy tip.
        mHandler.removeMessages(WebRtcManager.WEBRTC_CONNECT_TIMEOUT);
    }

    private void onRejectProjection(Context context, FragmentManager fragmentManager, ProjectionResponse projectionResponse) {
        hideLoadingDialog();
        // Same sequence as the busy case, with the rejection text.
        TipDialog.newInstance(context.getString(R.string.dialog_tip_projection_reject), View.GONE).show(fragmentManager);

        mHandler.removeMessages(WebRtcManager.WEBRTC_CONNECT_TIMEOUT);
    }

    private void onStopProjection(Context context, FragmentManager fragmentManager, ProjectionRequest projectionRequest) {
        // A STOP from a machine closes the confirm and loading dialogs and cancels the timeout.
        showStopProjectionDialog();
    }

    private void onConnectFailure(Context context, FragmentManager fragmentManager, ProjectionRequest projectionRequest) {

        // The 10-second timeout is removed first, so it cannot fire on top of this failure. The
        // removal happens even when the method then returns early because the app is in the
        // background.
        mHandler.removeMessages(WebRtcManager.WEBRTC_CONNECT_TIMEOUT);
        if (projectionRequest == null || !isForeground(context)) {
            return;
        }

        Message message = Message.obtain();
        message.obj = fragmentManager;
        message.what = WebRtcManager.WEBRTC_CONNECT_FAIL;
        // A FAILURE keeps WEBRTC_CONNECT_FAIL, and only TIME_OUT switches the code. The Handler
        // maps each code to its tip text.
        if (projectionRequest.getType() == ProjectionEventType.TIME_OUT) {
            message.what = WebRtcManager.WEBRTC_CONNECT_TIMEOUT;
        }
        mHandler.sendMessageDelayed(message, 100);
    }

    private void onWaitProjection(Context context, FragmentManager fragmentManager, ProjectionResponse projectionResponse) {
        if (projectionResponse == null) {
            return;
        }
        // A response that already carries a WebRTC answer is not a launch trigger, so only a plain
        // WAIT opens the share activity.
        if (projectionResponse.getWebRtcAnswer() != null) {
            return;
        }
        mHandler.removeMessages(WebRtcManager.WEBRTC_CONNECT_TIMEOUT);

        hideLoadingDialog();

        Intent intent = new Intent(context, PerformShareActivity.class);
        // PerformShareActivity receives the machine under the extra keys "MACHINE_ID" and
        // "MACHINE_IP".
        intent.putExtra("MACHINE_ID", projectionResponse.getMachineId());
        intent.putExtra("MACHINE_IP", projectionResponse.getAddress());
        context.startActivity(intent);
    }

    /**
     * Maps the two Handler codes to tip texts. Any other code yields a null tip and shows nothing.
     * An existing TipDialog is updated in place, and otherwise a new one is shown.
     */
    private void showTipDialog(FragmentManager fragmentManager, int msgWhat) {
        TipDialog tipDialog = (TipDialog) fragmentManager.findFragmentByTag("TipDialog");

        String tip = null;
        switch (msgWhat) {
            case WebRtcManager.WEBRTC_CONNECT_TIMEOUT: {
                tip = FinishActivityManager.getInstance().getString(R.string.dialog_tip_projection_interrupt);
                break;
            }
            case WebRtcManager.WEBRTC_CONNECT_FAIL: {
                tip = FinishActivityManager.getInstance().getString(R.string.dialog_tip_projection_failure);
                break;
            }
        }
        if (TextUtils.isEmpty(tip)) {
            return;
        }

        if (tipDialog != null) {
            // The update sets "OK" as the first label, an empty second label and no listeners.
            tipDialog.upDateArgs(tip, "OK", "", null, null);
        } else {
            tipDialog = TipDialog.newInstance(tip, View.GONE);
            tipDialog.show(fragmentManager);
        }
    }

    // The remembered PCs are kept as ids separated by commas, and an id matches only whole.
    private static boolean isIdListed(String idList, String id) {
        // split drops trailing empty strings, so ",A,B" becomes ["", "A", "B"]. "A" is found
        // there, but "AB" would not be.
        return Arrays.asList(idList.split(",")).contains(id);
    }
}
