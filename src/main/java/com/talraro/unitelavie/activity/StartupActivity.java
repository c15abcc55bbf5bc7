/*
 * Startup screen that decides when to start the background service and which screen to open next.
 * With a network it first asks Play Core for update info, racing that request against a 2 s
 * timeout message; without a network, or once the update check ends, fails or times out, it moves
 * on to checkSavePath, which may show a notice before init. init starts LAVIEService and arms a 20
 * s watchdog, and an EventBus String event then schedules success or a retry 2 s later through the
 * shared Handler. On success the stored audio and bitrate settings go to WebRtcManager and the
 * screen is chosen from the agreement flag and the stored group info.
 */
package com.talraro.unitelavie.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.R;
import com.talraro.unitelavie.dialog.TipDialog;
import com.talraro.unitelavie.manager.FinishActivityManager;
import com.talraro.unitelavie.manager.WebRtcManager;
import com.talraro.unitelavie.notification.ResidentNotificationHelper;
import com.talraro.unitelavie.service.LAVIEService;
import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.core.brokers.AppSettingBroker;
import com.talraro.unitelavie.service.core.brokers.GroupBroker;
import com.talraro.unitelavie.utils.NetworkUtil;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StartupActivity extends BaseActivity {

    private static final String TAG = "StartupActivity";

    /**
     * Event payloads compared in onInitializeResult; a String with any other value is ignored
     * there.
     */
    public static final String GROUP_LISTENERS_INITIALIZE_SUCCESS = "GROUP_LISTENERS_INITIALIZE_SUCCESS";
    public static final String GROUP_LISTENERS_INITIALIZE_FAIL = "GROUP_LISTENERS_INITIALIZE_FAIL";

    /**
     * Watchdog delay armed by init; only the success event removes it, so a failure event leaves
     * it pending.
     */
    private static final long TIME_DELAY_SERVICE_START_FAIL = 20000;
    /**
     * Shared by the Play update timeout and the pause after an initialization result.
     */
    private static final long TIME_DELAY_NORMAL = 2000;
    private static final long TIME_DELAY_RETRY = 2000;

    private static final int WHAT_DELAY_SERVICE_START_FAIL = 3;
    private static final int WHAT_DELAY_NORMAL_SUCCESS = 1;
    private static final int WHAT_DELAY_NORMAL_FAIL = 2;
    private static final int WHAT_DELAY_GOOGLE_PLAY_TIMEOUT = 4;

    /**
     * Counts failure events across retries; see onInitFailure for the limit.
     */
    private int mRetryCount;

    /**
     * Sent as both key and value of the service start extra.
     */
    public static final String START_UP_GO_FOR_SERVICE = "START_UP_GO_FOR_SERVICE";
    private ProgressBar mProgressBar;
    /**
     * Set by init when a policy version code is stored, and read by initIntent to keep settings
     * instead of wiping them.
     */
    private boolean mIsPolicyUpdate;
    /**
     * Only created on the network path in checkUpdate.
     */
    private AppUpdateManager mAppUpdateManager;
    private static final int REQUEST_CODE_UPDATE_FLOW = 1024;
    /**
     * Built without a Looper argument, so it binds to the thread constructing the activity, the
     * main thread, and every delayed step runs there.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case WHAT_DELAY_NORMAL_SUCCESS: {
                    onInitSuccess();
                    break;
                }
                case WHAT_DELAY_NORMAL_FAIL: {
                    onInitFailure();
                    break;
                }
                case WHAT_DELAY_SERVICE_START_FAIL: {
                    onStartServiceFailure();
                    break;
                }
                case WHAT_DELAY_GOOGLE_PLAY_TIMEOUT: {
                    onCheckUpdateInfoFailure();
                    break;
                }
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });
    /**
     * Set once the Play timeout fires and never reset; any Play callback that arrives later
     * returns early, so checkSavePath is not run a second time.
     */
    private boolean mIsGooglePlayTimeout;

    /**
     * 初始化成功.
     */
    private void onInitSuccess() {
        //解析本地逻辑
        WebRtcManager.getInstance().setBitrateParam(SharedPreferencesUtil.getInt(StartupActivity.this,
                Constants.CODE_PROJECTION_PARAM,
                Constants.PROJECTION_QUALITY_MEDIUM));
        boolean isAudioSwitchOn;
        // Older stored data may hold AUDIO_SWITCH as an int, which makes the boolean read throw.
        try {
            isAudioSwitchOn = SharedPreferencesUtil.getBoolean(StartupActivity.this,
                    Constants.AUDIO_SWITCH, false);
        } catch (ClassCastException classCastException) {
            // Migrates the old int form: a stored 1 becomes true and any other int becomes false,
            // and the value is written back as a boolean so later reads succeed.
            int audioSwitch = SharedPreferencesUtil.getInt(
                    StartupActivity.this,
                    Constants.AUDIO_SWITCH,
                    0);
            // The key is removed before the boolean put so the stored type changes.
            SharedPreferencesUtil.remove(StartupActivity.this, Constants.AUDIO_SWITCH);
            isAudioSwitchOn = audioSwitch == 1;
            SharedPreferencesUtil.putBoolean(StartupActivity.this, Constants.AUDIO_SWITCH,
                    isAudioSwitchOn);
        }
        WebRtcManager.getInstance().enableAudio(isAudioSwitchOn);
        checkNotificationIsEnabled();
        Intent intent = initIntent();
        startActivity(intent);
        // Finishing keeps the back stack from returning to this screen.
        finish();
    }

    /**
     * 初始化失败.
     */
    private void onInitFailure() {
        // The pre-increment lets counts 1 to 3 retry; the fourth failure stops here, and only a
        // still-pending watchdog or a later success event ends the wait.
        if (++mRetryCount > 3) {
            return;
        }
        // After the first pass has reset the stored path to the default, this goes straight to
        // init, which restarts the service and arms another watchdog.
        checkSavePath();
    }

    /**
     * 启动代表サービス失败.
     */
    private void onStartServiceFailure() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The activity is already gone, so no dialog can be attached.
        if (fragmentManager.isDestroyed()) {
            return;
        }
        TipDialog tipDialog = TipDialog.newInstance("アプリの初期化に失敗しました。再起動してください。", View.GONE);
        // Confirming stops the service and exits the whole app rather than just this screen.
        tipDialog.setPositiveBtnListener(v -> {
            stopService(new Intent(StartupActivity.this, LAVIEService.class));
            FinishActivityManager.getInstance().exitApp();
        });
        if (!tipDialog.isAdded()) {
            // Allowing state loss: the watchdog can fire while the app is in the background, after
            // the state was saved, and the dialog then shows when the screen comes back.
            fragmentManager.beginTransaction().add(tipDialog, "appInitFailDialog").commitAllowingStateLoss();
        }
    }

    private void onCheckUpdateInfoFailure() {
        Log.i(TAG, "google play connect timeout, go in app");
        // The flag must be set before moving on so any late Play callback is ignored.
        mIsGooglePlayTimeout = true;
        checkSavePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashScreen.installSplashScreen(this);
        setContentView(R.layout.activity_startup, OWN);
        mProgressBar = findViewById(R.id.activity_startup_progressBar);
        // Registered before the network check so the initialization result event cannot arrive
        // before a subscriber exists.
        EventBus.getDefault().register(this);

        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(this);
        Log.i(TAG, "isNetworkAvailable is: " + isNetworkAvailable);
        if (isNetworkAvailable) {
            checkUpdate();
        } else {
            checkSavePath();
        }

        // Back press cancels every pending step, stops the service and exits the app instead of
        // only closing this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                mHandler.removeCallbacksAndMessages(null);
                EventBus.getDefault().unregister(StartupActivity.this);
                stopService(new Intent(StartupActivity.this, LAVIEService.class));
                FinishActivityManager.getInstance().exitApp();
            }
        });
    }

    private void checkSavePath() {
        String receivePath = SharedPreferencesUtil.getString(
                this, Constants.SAVE_PATH_KEY,
                Constants.DEFAULT_SAVE_PATH);
        Log.i(TAG, "savePath is: " + receivePath);

        // A default or empty path needs no notice; any other stored path is reset and the user is
        // told once.
        if (receivePath.equals(Constants.DEFAULT_SAVE_PATH) ||
                TextUtils.isEmpty(receivePath)) {
            init();
            return;
        }

        // Writing the default first means later checks, including retries, go straight to init.
        SharedPreferencesUtil.putString(this, Constants.SAVE_PATH_KEY,
                Constants.DEFAULT_SAVE_PATH);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reusing a dialog already attached under this tag avoids showing it twice.
        TipDialog tipDialog = (TipDialog) fragmentManager.findFragmentByTag("checkPathDialog");
        if (tipDialog == null) {
            tipDialog = TipDialog.newInstance("パソコンから受信したファイルの保存先が「Download\\Unite」に変更されました。\n" +
                    "受信したファイルの保存先は、上記の場所から変更することはできませんのでご了承ください。\n" +
                    "受信したファイルを、上記の場所から別の場所に移動させることは可能です。", View.GONE);
            tipDialog.setPositiveBtnListener(v -> {
                mProgressBar.setVisibility(View.VISIBLE);
                init();
            });
            tipDialog.show(fragmentManager, "checkPathDialog");
        }
        // Startup pauses here with the progress bar hidden; init only runs when the user confirms
        // the dialog, which shows the bar again.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void checkUpdate() {
        mAppUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();
        // Whichever comes first wins: a Play callback removes this message, or the message sets
        // the timeout flag.
        mHandler.sendEmptyMessageDelayed(WHAT_DELAY_GOOGLE_PLAY_TIMEOUT, TIME_DELAY_NORMAL);
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            Log.i(TAG, "addOnSuccessListener");
            mHandler.removeMessages(WHAT_DELAY_GOOGLE_PLAY_TIMEOUT);
            if (mIsGooglePlayTimeout) {
                Log.i(TAG, "time out, no need startUpdateFlowForResult");
                return;
            }
            // Only a flexible update that Play reports as available starts the update flow; its
            // outcome arrives in onActivityResult, which continues startup.
            if (appUpdateInfo.updateAvailability() ==
                    UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed((AppUpdateType.FLEXIBLE))) {
                Log.i(TAG, "startUpdateFlowForResult");
                try {
                    mAppUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            // The current activity making the update request.
                            this,
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).setAllowAssetPackDeletion(true).build(),
                            // Include a request code to later monitor this update request.
                            REQUEST_CODE_UPDATE_FLOW);
                } catch (IntentSender.SendIntentException intentException) {
                    Log.i(TAG, "intentException is: " + intentException);
                    // If the update flow cannot be launched, startup continues without it.
                    checkSavePath();
                }
            } else {
                checkSavePath();
            }
        }).addOnCompleteListener(task -> {
            // For a successful task this runs after the success listener, which has already
            // continued startup, so only the failure branch calls checkSavePath here.
            Log.i(TAG, "addOnCompleteListener is: " + task.isSuccessful());
            mHandler.removeMessages(WHAT_DELAY_GOOGLE_PLAY_TIMEOUT);
            if (mIsGooglePlayTimeout) {
                Log.i(TAG, "time out, no need check isSuccessful");
                return;
            }
            if (task.isSuccessful()) {
                AppUpdateInfo appUpdateInfo = task.getResult();
                int installStatus = appUpdateInfo.installStatus();
                Log.i(TAG, "installStatus is: " + installStatus);
                // An update already downloaded earlier is handed to Play Core to install.
                if (installStatus == InstallStatus.DOWNLOADED) {
                    mAppUpdateManager.completeUpdate();
                }
            } else {
                checkSavePath();
            }
        }).addOnCanceledListener(() -> {
            Log.i(TAG, "addOnCanceledListener");
            mHandler.removeMessages(WHAT_DELAY_GOOGLE_PLAY_TIMEOUT);
            if (mIsGooglePlayTimeout) {
                Log.i(TAG, "time out, no need init");
                return;
            }
            checkSavePath();
        });
    }

    private void init() {
        callService();
        // Cleared only by the success event in onInitializeResult; otherwise it shows the restart
        // dialog after 20 s.
        mHandler.sendEmptyMessageDelayed(WHAT_DELAY_SERVICE_START_FAIL, TIME_DELAY_SERVICE_START_FAIL);

        int policyVersionCode = SharedPreferencesUtil.getInt(this,
                "CODE_POLICY_VERSION_CODE", 0);
        Log.i(TAG, "policyVersionCode is: " + policyVersionCode);
        // Any nonzero stored policy code clears the agreement flag, so initIntent sends the user
        // to the announcement screen again while keeping existing settings.
        if (policyVersionCode != 0) {
            // 更新保密申請書
            SharedPreferencesUtil.putInt(this, "isAgree", 0);
            //保密條款状态和第一次启动时一致, 因此需要处理方式与第一次启动一致
            mIsPolicyUpdate = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result code, accepted, cancelled or failed, continues startup the same way.
        if (requestCode == REQUEST_CODE_UPDATE_FLOW) {
            Log.i(TAG, "Result code: " + resultCode);
            checkSavePath();
        }
    }

    /**
     * check 通知の表示設定 is enabled, when app started.
     */
    private void checkNotificationIsEnabled() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        boolean isEnabled = notificationManagerCompat.areNotificationsEnabled();
        // The current system setting is handed to the notification helper when startup succeeds.
        ResidentNotificationHelper.getInstance().setNotificationEnabled(isEnabled);
    }

    private void callService() {
        Intent intent = new Intent(this, LAVIEService.class);
        intent.putExtra(START_UP_GO_FOR_SERVICE, START_UP_GO_FOR_SERVICE);
        startService(intent);
    }

    private Intent initIntent() {
        int isAgreement = SharedPreferencesUtil.getInt(this, "isAgree",
                0);

        GroupInfo info = AppSettingBroker.getInstance().getGroupInfo();
        Log.i(TAG, "groupInfo is: " + info);
        // Example: isAgree 1 with stored group info opens DeviceListActivity and restarts member
        // search; isAgree 1 without group info opens MainActivity.
        if (isAgreement == 1) {
            if (info != null) {
                Intent intent = new Intent(this, DeviceListActivity.class);
                GroupBroker.getInstance().startSearchGroupMember();
                return intent;
            } else {
                return new Intent(this, MainActivity.class);
            }
        } else {
            //はい条款変更の時にすぐ前の勾選保持
            if (!mIsPolicyUpdate) {
                //グループ情報をクリアー
                GroupBroker.getInstance().stopSearchGroupMember();
                // Without a policy update, a missing agreement means a first-run state, so group,
                // code, save path, audio and floating button settings are reset, with positions
                // set to -1.
                GroupBroker.getInstance().exitGroup();
                //グループコードをクリアー
                SharedPreferencesUtil.putString(this, "code", "");
                //保存先のパスをクリアー
                SharedPreferencesUtil.putString(this, "savePath", "");
                //AUDIO_SWITCH
                SharedPreferencesUtil.putBoolean(this, "AUDIO_SWITCH", false);
                //ショートカットボイントの表示/非表示を保存
                SharedPreferencesUtil.putInt(this, "projection_floating_btn_state",
                        0);
                //ショートカットボタンの位置をリセット
                SharedPreferencesUtil.putInt(this, "projection_floating_btn_pos_x",
                        -1);
                SharedPreferencesUtil.putInt(this, "projection_floating_btn_pos_y",
                        -1);
            } else if (info != null) {
                //自分側の保存先は {/Download/Unite} しか選べませんので、保存先変更不要
                //リセット後とりあえずグループ状態を復元しておく
                GroupBroker.getInstance().startSearchGroupMember();
            }
            // Every path without agreement leads to the announcement screen.
            return new Intent(this, AnnouncementActivity.class);
        }
    }

    /**
     * 初始化结果.
     *
     * @param result 成功or失败
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInitializeResult(String result) {
        // Success removes the watchdog and continues after 2 s; failure leaves it armed and
        // retries after 2 s.
        if (GROUP_LISTENERS_INITIALIZE_SUCCESS.equals(result)) {
            mHandler.removeMessages(WHAT_DELAY_SERVICE_START_FAIL);
            mHandler.sendEmptyMessageDelayed(WHAT_DELAY_NORMAL_SUCCESS, TIME_DELAY_NORMAL);
        } else if (GROUP_LISTENERS_INITIALIZE_FAIL.equals(result)) {
            mHandler.sendEmptyMessageDelayed(WHAT_DELAY_NORMAL_FAIL, TIME_DELAY_NORMAL);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending messages stops delayed steps from running on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

}
