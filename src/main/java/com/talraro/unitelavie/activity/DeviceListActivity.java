/*
 * Shows the paired machines and acts as the hub for sharing content to them, receiving shares from
 * them and requesting screen projection. onCreate first hands over to StartupActivity,
 * MainActivity or AnnouncementActivity when the group setting, the running service or the
 * agreement flag is missing, and stashes any pending share in ShareToPcManager before it leaves.
 * Otherwise it loads the pending share and asks for storage and notification permissions. onStart
 * asks the service for the machine list. List, share, progress and projection updates then arrive
 * as EventBus events on the main thread and drive the RecyclerView, the notifications and the
 * ShareToPcManager dialog state. mLastShareInfo and mTransferState, written by onShare and
 * onProgress, together decide whether a new incoming share is taken, rejected or answered as busy.
 */
package com.talraro.unitelavie.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.R;
import com.talraro.unitelavie.adapter.MachineInfoAdapter;
import com.talraro.unitelavie.dialog.ShareToPcDialog;
import com.talraro.unitelavie.dialog.TipDialog;
import com.talraro.unitelavie.event.MachineListEventMsg;
import com.talraro.unitelavie.manager.FinishActivityManager;
import com.talraro.unitelavie.manager.ProjectionManager;
import com.talraro.unitelavie.manager.ShareToPcManager;
import com.talraro.unitelavie.notification.ResidentNotificationHelper;
import com.talraro.unitelavie.receiver.ScreenReceiver;
import com.talraro.unitelavie.service.LAVIEService;
import com.talraro.unitelavie.service.common.DataTransferError;
import com.talraro.unitelavie.service.common.DataTransferRole;
import com.talraro.unitelavie.service.common.DataTransferState;
import com.talraro.unitelavie.service.common.EventBusType;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.ProjectionEventType;
import com.talraro.unitelavie.service.common.ShareRole;
import com.talraro.unitelavie.service.common.ShareState;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.models.EventBusArgs;
import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.common.models.ProgressInfo;
import com.talraro.unitelavie.service.common.models.ProjectionRequest;
import com.talraro.unitelavie.service.common.models.ShareInfo;
import com.talraro.unitelavie.service.core.brokers.AppSettingBroker;
import com.talraro.unitelavie.service.core.brokers.MachineBroker;
import com.talraro.unitelavie.utils.DeviceUtils;
import com.talraro.unitelavie.utils.FileUtils;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;
import com.talraro.unitelavie.utils.UriToFilePathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered with EventBus from onCreate until onDestroy, and every subscriber runs on the main
 * thread. So mMachineInfoList and the views are only touched on the main thread, while the copy
 * thread in getActionSend works only through a captured manager and mHandler.
 */
public class DeviceListActivity extends BaseActivity {
    private static final String TAG = "DeviceListActivity";
    private RecyclerView mRecyclerView;
    /**
     * Shared by reference with mMachineInfoAdapter, so every change here must be followed by the
     * matching notify call, and positions handed to the click listeners index straight into it.
     */
    private final List<MachineInfo> mMachineInfoList = new ArrayList<>();
    private MachineInfoAdapter mMachineInfoAdapter;
    private LinearLayout mEmptyLL;
    /**
     * Last incoming share this device answered or showed a notification for; non-null means a
     * share is pending or in transfer. onShare sets it and onProgress clears it when a receive
     * completes.
     */
    private ShareInfo mLastShareInfo;
    private ShareToPcManager mShareToPcManager;
    private TextView mShareTipTV;
    private ScreenReceiver mScreenReceiver;
    // 共有ファイル処理
    private static final int WHAT_COPY_FILE = 0x0c00;
    /**
     * True when the current ACTION_SEND stream is a URI that UriToFilePathUtil.isGoogleChromeUri
     * accepts. Such content is copied into a cache file, stashed by the copy thread itself when
     * needed, and the copy is deleted after a send completes.
     */
    private boolean mIsFromChromeUriApp;
    // 2回終了
    private boolean mIsExit;
    // 端末リストを要求
    public static final String REQUEST_MACHINE_LIST = "REQUEST_MACHINE_LIST";
    // 端末を削除
    public static final String DELETE_MACHINE = "DELETE_MACHINE";
    /**
     * Receive-side transfer state from the latest ProgressInfo. It starts as Completed, so the
     * first incoming share is never answered BUSY.
     */
    private DataTransferState mTransferState = DataTransferState.Completed;
    /**
     * Result of the last checkPermission or permission-launcher callback, not a live value, so
     * callers refresh it with checkPermission before relying on it.
     */
    private boolean mIsHavePermission;
    /**
     * Number of storage permission requests, mirrored in SharedPreferences and capped at 3. A
     * value of 2 or more switches the dialog button to settings, and above 2 a tap also opens the
     * app settings page.
     */
    private int mRequestCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle(getString(R.string.menu_home));
        initView();
        // Must run before initEvent, which sets listeners on the adapter created here.
        initRecyclerViewData();
        initEvent();
        // Registration happens before the routing checks, so a rerouted instance stays subscribed
        // until onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // 共有関係
        mShareToPcManager = new ShareToPcManager(this);
        // 共有インテントを取得
        getActionSend(getIntent());

        GroupInfo groupInfo = AppSettingBroker.getInstance().getGroupInfo();

        // Same two conditions as checkGroupInfoAndService; when either fails, the activity hands
        // over to another screen instead of showing the list.
        boolean isServiceRunning = DeviceUtils.isServiceRunning(this, "com.talraro.unitelavie.service.LAVIEService");
        int agreeInt = SharedPreferencesUtil.getInt(this, "isAgree", 0);
        // Routing: a stopped service goes to StartupActivity whatever the group. A running service
        // with no group goes to MainActivity when isAgree is 1 and to AnnouncementActivity
        // otherwise.
        if (groupInfo == null || !isServiceRunning) {
            FinishActivityManager.getInstance().finishAllActivity();
            Intent mIntent = null;
            if (!isServiceRunning) {
                mIntent = new Intent(this, StartupActivity.class);
            } else {
                if (agreeInt == 1) {
                    mIntent = new Intent(this, MainActivity.class);
                } else {
                    mIntent = new Intent(this, AnnouncementActivity.class);
                }
            }
            // A Chrome URI share is stashed by the copy thread from getActionSend once the cache
            // copy exists, so only other shares are stashed here for the next screen.
            if (!mIsFromChromeUriApp) {
                mShareToPcManager.saveListToConstants();
            }
            startActivity(mIntent);
            // Returning here skips registerScreenReceiver, which is why unregisterScreenReceiver
            // checks for null.
            return;
        }

        // Group and service are present but the agreement flag is not 1, so the user is sent to
        // AnnouncementActivity with the pending share stashed, as above.
        if (agreeInt != 1) {
            FinishActivityManager.getInstance().finishAllActivity();
            Intent mIntent = new Intent(this, AnnouncementActivity.class);
            if (!mIsFromChromeUriApp) {
                mShareToPcManager.saveListToConstants();
            }
            startActivity(mIntent);
            return;
        }
        // Only reached once routing has passed; this reloads a share stashed by an earlier
        // rerouted instance back into the manager.
        mShareToPcManager.getListFromConstants();
        mRequestCount =  SharedPreferencesUtil.getInt(this, Constants.REQUEST_PERMISSION_COUNT, 0);
        registerScreenReceiver();

        checkPermission();
        // When notifications are enabled, only the storage dialog can appear here. When they are
        // not, requestNotification shows its dialog instead, and its buttons lead on to the
        // storage dialog, so the two are not shown together.
        if (ResidentNotificationHelper.getInstance().isNotificationEnabled()) {
            if (!mIsHavePermission) {
                showRequestPermissionDialog();
            }
        } else {
            requestNotification();
        }

        // A stored count of 2 or more with the permission now granted is reset to 1, so a later
        // dialog shows the plain yes button instead of the settings one.
        if (mIsHavePermission && mRequestCount >= 2) {
            SharedPreferencesUtil.putInt(this, Constants.REQUEST_PERMISSION_COUNT, 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The extra asks the running service for the machine list on every start, including a
        // return from settings. When the service is not running, nothing is requested and the list
        // stays as it was.
        boolean serviceRunning = DeviceUtils.isServiceRunning(this, "com.talraro.unitelavie.service.LAVIEService");
        if (serviceRunning) {
            Intent mIntent = new Intent(this, LAVIEService.class);
            mIntent.putExtra(REQUEST_MACHINE_LIST, true);
            startService(mIntent);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // When the pending share was loaded from Constants, it is stashed again so it survives a
        // recreation of the activity.
        boolean isFromConstants = mShareToPcManager.isFromConstants();
        Log.i(TAG, "isFromConstants is: " + isFromConstants);
        if (isFromConstants) {
            mShareToPcManager.saveListToConstants();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ids are kept only so a restored ShareToPcDialog can still cancel the share. Empty
        // ids are not written, and the restore then reads null.
        String shareMachineId = mShareToPcManager.getShareMachineId();
        if (!TextUtils.isEmpty(shareMachineId)) {
            outState.putString("shareMachineId", shareMachineId);
        }
        String shareToPcId = mShareToPcManager.getShareToPcId();
        if (!TextUtils.isEmpty(shareToPcId)) {
            outState.putString("shareToPcId", shareToPcId);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A storage permission dialog left over from before recreation has lost its listeners,
        // and its tag kept onCreate from showing a new one: it is dropped, and a new one shown.
        TipDialog tipDialog = (TipDialog) fragmentManager
                .findFragmentByTag("RequestPermissionFragment");
        if (tipDialog != null) {
            tipDialog.dismissAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            if (!mIsHavePermission) {
                showRequestPermissionDialog();
            }
        }
        // A ShareToPcDialog restored by the FragmentManager has lost its cancel listener. It is
        // rebuilt from the saved ids rather than from mShareToPcManager, which onCreate made anew
        // after recreation.
        ShareToPcDialog fragment = (ShareToPcDialog) fragmentManager
                .findFragmentByTag("ShareToPcDialog");
        if (fragment != null && fragment.isAdded()) {
            fragment.setNegativeBtnListener(v -> {
                String shareMachineId = savedInstanceState.getString("shareMachineId");
                String shareToPcId = savedInstanceState.getString("shareToPcId");
                MachineBroker.getInstance().cancelShare(shareMachineId, shareToPcId);
                // リストをクリア
                mShareToPcManager.clearList();
                mShareTipTV.setVisibility(View.GONE);
            });
        }
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.activity_device_list_rv);
        mEmptyLL = findViewById(R.id.activity_device_list_empty);
        mShareTipTV = findViewById(R.id.activity_device_list_shareTip);
    }

    private void initEvent() {
        // 共有・投影要求
        mMachineInfoAdapter.setOnItemClickListener((view, position) -> {
            // position indexes mMachineInfoList directly, which the adapter displays as is.
            MachineInfo machineInfo = mMachineInfoList.get(position);
            MachineState state = machineInfo.getState();
            // Only Offline and Online are acted on; a machine in any other state ignores the tap.
            if (state == MachineState.Offline) {
                // オフラインダイアログを表示
                mShareToPcManager.showOfflineMachineTipDialog(machineInfo.getName());
                return;
            }
            if (state == MachineState.Online) {
                // Permission is rechecked on every tap. A file share without storage or media
                // permission is dropped silently here, while text and URL shares go ahead.
                checkPermission();
                if (!mIsHavePermission && mShareToPcManager.getShareType() == ShareType.File) {
                    return;
                }
                ShareType shareType = mShareToPcManager.getShareType();
                // A pending share (non-null type) is sent to the tapped machine; with nothing to
                // share, the tap becomes a projection request instead.
                if (shareType != null) {
                    mShareToPcManager.startShare(machineInfo);
                    mShareToPcManager.setShareTipTVShow(false);
                    mShareToPcManager.setFromConstants(false);
                    mShareTipTV.setVisibility(View.INVISIBLE);
                    // コンテンツを共有した後共有データをクリア
                    Intent intent = getIntent();
                    // Removing the stream and text extras stops a later
                    // getActionSend(getIntent()), as onCreate runs after recreation, from picking
                    // up the same content again.
                    intent.removeExtra(Intent.EXTRA_STREAM);
                    intent.removeExtra(Intent.EXTRA_TEXT);
                } else {
                    // 投影要求
                    boolean isTablet = DeviceUtils.isTablet();
                    // Projection is offered only on tablets; on other devices a tap with nothing
                    // to share has no effect.
                    if (isTablet) {
                        String fragmentTitle = machineInfo.getName() + getString(R.string.dialog_tip_projection_apply);
                        TipDialog projectionApplyDialog = TipDialog.newInstance(fragmentTitle,
                                getString(R.string.button_yes), getString(R.string.button_no));
                        projectionApplyDialog.setPositiveBtnListener(v -> {
                            ProjectionManager.getInstance().requestProjection(this, getSupportFragmentManager(), machineInfo.getIpAddress(), machineInfo.getId());
                        });
                        projectionApplyDialog.show(getSupportFragmentManager());
                    }
                }
            }
        });
        // 削除
        mMachineInfoAdapter.setOnItemLongClickListener((view, position) -> {
            // A long press deletes an offline machine from the list, from the service and from the
            // local group config, after a confirmation.
            MachineInfo machineInfo = mMachineInfoList.get(position);
            MachineState state = machineInfo.getState();
            // オンライン時、削除機能が利用できない
            if (state == MachineState.Online) return;
            TipDialog tipDialog = TipDialog.newInstance("本当にデバイスを削除しますか？", "はい", "いいえ");
            tipDialog.setPositiveBtnListener(v -> {
                String machineId = machineInfo.getId();
                // The id is searched again on confirm because onUpdateMachineInfoList may have
                // rebuilt the list while the dialog was open, so the old position may be stale. A
                // machine that came online meanwhile cancels the deletion, and an id no longer
                // present leaves index at -1 so nothing happens.
                int index = -1;
                for (int i = 0; i < mMachineInfoList.size(); i++) {
                    MachineInfo info = mMachineInfoList.get(i);
                    if (info.getId().equals(machineId)) {
                        if (info.getState() == MachineState.Online) return;
                        index = i;
                    }
                }
                if (index != -1) {
                    mMachineInfoList.remove(index);
                    mMachineInfoAdapter.notifyItemRemoved(index);
                    // Rows after the removed one shift down by one, so they are rebound. For five
                    // rows and index 1 this is notifyItemRangeChanged(1, 3); it is skipped when
                    // the last row was removed.
                    if (index != mMachineInfoList.size()) {
                        mMachineInfoAdapter.notifyItemRangeChanged(index,
                                mMachineInfoList.size() - index);
                    }
                    if (mMachineInfoList.isEmpty()) {
                        mEmptyLL.setVisibility(View.VISIBLE);
                        mShareTipTV.setVisibility(View.INVISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        setShareTipTVShow();
                    }
                    Intent intent = new Intent(DeviceListActivity.this, LAVIEService.class);
                    // The service receives the id of the removed machine, not its list position.
                    intent.putExtra(DELETE_MACHINE, machineId);
                    startService(intent);
                    AppSettingBroker.getInstance().deleteGroupMemberFromLocalConfig(machineId);
                }
            });
            tipDialog.show(getSupportFragmentManager());
        });
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Two presses within 2000 ms exit the app. The first press shows a toast and arms
                // mIsExit, and the delayed post disarms it.
                if (mIsExit) {
                    FinishActivityManager.getInstance().exitApp();
                } else {
                    Toast.makeText(DeviceListActivity.this, "もう一度押すと、アプリを終了します。", Toast.LENGTH_SHORT).show();
                    mIsExit = true;
                    new Handler().postDelayed(() -> mIsExit = false, 2000);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    // AdapterにListデータを入れる
    private void initRecyclerViewData() {
        // The adapter keeps the same list instance that the event handlers change in place.
        mMachineInfoAdapter = new MachineInfoAdapter(mMachineInfoList, MachineInfoAdapter.TYPE_TOP_IMAGE);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mMachineInfoAdapter);
    }

    // スクリーンレシーバーを登録する
    private void registerScreenReceiver() {
        // スクリーン状態の変化を捕捉
        IntentFilter screenFilter = new IntentFilter();
        // Registered only when onCreate passes the routing checks, and unregistered in onDestroy.
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new ScreenReceiver();
        registerReceiver(mScreenReceiver, screenFilter);
    }

    // スクリーンレシーバーを解除する
    private void unregisterScreenReceiver() {
        // mScreenReceiver stays null when onCreate returned early, and unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
        }
    }

    // 通知許可を有効にする
    private void requestNotification() {
        // On the positive button this dialog opens this app's notification settings through
        // mNotificationLauncher. On the negative button it goes straight to the storage permission
        // dialog if that permission is still missing.
        String tipContent = getString(R.string.dialog_tip_notification_closed);
        TipDialog tipDialog = TipDialog.newInstance(tipContent);
        tipDialog.setPositiveBtnListener(v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, getApplicationInfo().uid);
            mNotificationLauncher.launch(intent);
        });
        tipDialog.setNegativeBtnListener(v -> {
            if (!mIsHavePermission) {
                showRequestPermissionDialog();
            }
        });
        if (!tipDialog.isAdded()) {
            tipDialog.show(getSupportFragmentManager(), "checkNotificationDialog");
        }
        // The flag is set whatever the user chooses in the dialog.
        ResidentNotificationHelper.getInstance().setNotificationEnabled(true);
    }

    // 権限チェック
    private void checkPermission() {
        // Up to API 32 (S_V2) both external storage permissions must be granted. From API 33 the
        // three media permissions replace them, and all three are required.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                mIsHavePermission = true;
            } else {
                mIsHavePermission = false;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                mIsHavePermission = true;
            } else {
                mIsHavePermission = false;
            }
        }
    }

    // 権限をリクエスト
    private void requestPermission() {
        // Launches the system prompt for the permission list that matches the API level, then
        // counts the request. For example, a stored count of 2 becomes 3 and is written back,
        // while a count already at 3 stays 3.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            mPermissionLauncher.launch(Constants.PERMISSION_LIST);
        } else {
            mPermissionLauncher.launch(Constants.PERMISSION_LIST_MEDIA);
        }
        mRequestCount ++;
        if (mRequestCount > 3) {
            mRequestCount = 3;
        }
        SharedPreferencesUtil.putInt(this, Constants.REQUEST_PERMISSION_COUNT, mRequestCount);
    }

    // 権限をリクエストするダイアログ表示
    private void showRequestPermissionDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TipDialog tipDialog = (TipDialog) fragmentManager.findFragmentByTag("RequestPermissionFragment");
        // An existing fragment under this tag means the dialog is already showing, so a second one
        // is not added.
        if (tipDialog != null) return;
        mRequestCount = SharedPreferencesUtil.getInt(this, Constants.REQUEST_PERMISSION_COUNT, 0);
        // The count is reread from preferences first, so the label reflects the stored value.
        // Values 0 and 1 give the yes button, and 2 or more give the settings button.
        int buttonResId = (mRequestCount >= 2) ? R.string.button_setting : R.string.button_yes;
        tipDialog = TipDialog.newInstance(getString(R.string.dialog_tip_permissions_storage),
                getString(buttonResId), getString(R.string.button_no));
        // With a stored count of 2, the button reads settings; requestPermission raises the count
        // to 3, and since 3 > 2 the app details settings open as well as the system prompt. With a
        // count of 1, only the prompt appears and the count becomes 2.
        tipDialog.setPositiveBtnListener(v -> {
            checkPermission();
            if (!mIsHavePermission) {
                requestPermission();
                if (mRequestCount > 2) {
                    // 設定アプリ
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });
        tipDialog.setNegativeBtnListener(v -> {
            // Declining during a file share hides the share tip, because the file cannot be sent
            // without the permission.
            if (mShareToPcManager.getShareType() == ShareType.File) {
                mShareTipTV.setVisibility(View.INVISIBLE);
                mShareToPcManager.setShareTipTVShow(false);
            }
        });
        tipDialog.show(fragmentManager, "RequestPermissionFragment");
    }

    // 通知権限リクエスト結果
    private final ActivityResultLauncher<Intent> mNotificationLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                checkPermission();
                if (!mIsHavePermission) {
                    showRequestPermissionDialog();
                }
            });

    // 権限リクエスト結果
    private final ActivityResultLauncher<String[]> mPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result ->{
                // Every requested permission must be granted: the loop stops at the first denial,
                // and an empty result map leaves the value false.
                boolean isHavePermission = false;
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    isHavePermission = entry.getValue();
                    if (!isHavePermission) break;
                }
                if (isHavePermission) {
                    Toast.makeText(this, getString(R.string.toast_permissions_allowed),
                            Toast.LENGTH_SHORT).show();
                    mIsHavePermission = true;
                    // Same reset as in onCreate: a granted permission brings a count of 2 or more
                    // back to 1.
                    if (mRequestCount >= 2) {
                        SharedPreferencesUtil.putInt(this, Constants.REQUEST_PERMISSION_COUNT, 1);
                    }
                } else {
                    mIsHavePermission = false;
                    // Denial during a file share hides the tip, matching the dialog's negative
                    // button.
                    if (mShareToPcManager.getShareType() == ShareType.File) {
                        mShareTipTV.setVisibility(View.INVISIBLE);
                        mShareToPcManager.setShareTipTVShow(false);
                    }
                }
            });

    // デバイス情報
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMachineInfoList(MachineListEventMsg msg) {
        List<MachineInfo> machineInfoList = msg.getMachineInfoList();
        Log.i(TAG, "machineInfoList is: " + machineInfoList);
        // The whole list is replaced on every event. count is taken before clear so the removal
        // range covers every old row, and the new rows are then inserted from position 0.
        int count = mMachineInfoList.size();
        mMachineInfoList.clear();
        mMachineInfoAdapter.notifyItemRangeRemoved(0, count);
        if (machineInfoList.isEmpty()) {
            mEmptyLL.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mShareTipTV.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLL.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mMachineInfoList.addAll(machineInfoList);
            mMachineInfoAdapter.notifyItemRangeInserted(0, machineInfoList.size());
            setShareTipTVShow();
        }
        // A pending projection fails when its target is missing from the new list or is Offline; a
        // target in any other state keeps the request waiting.
        ProjectionRequest request = ProjectionManager.getInstance().getProjectionRequest();
        if (request != null && !TextUtils.isEmpty(request.getMachineId())) {
            // 投影相手が存在しなくなった場合失敗とする。
            Optional<MachineInfo> optional = machineInfoList.stream()
                    .filter(m -> m.getId().equals(request.getMachineId()))
                    .findFirst();
            if (optional.isPresent() && optional.get().getState() != MachineState.Offline) {
                return;
            }
            ProjectionManager.getInstance().dismissProjectionDialog();
            // The failure is fed through the same onProjectionEvent path that service events use,
            // carrying the original address and machine id.
            ProjectionRequest failure = new ProjectionRequest();
            failure.setAddress(request.getAddress());
            failure.setMachineId(request.getMachineId());
            failure.setType(ProjectionEventType.FAILURE);
            ProjectionManager.getInstance().onProjectionEvent(this, getSupportFragmentManager(),
                    new EventBusArgs(EventBusType.PROJECTION_REQUEST, failure));
        }
    }

    // 共有データ
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShare(ShareInfo shareInfo) {
        if (shareInfo != null) {
            // The save path from the notification helper wins, and an empty one falls back to
            // FileUtils.getSavePath.
            String savePath = ResidentNotificationHelper.getInstance().getSavePath();
            if (TextUtils.isEmpty(savePath)) {
                savePath = FileUtils.getSavePath(DeviceListActivity.this);
            }
            ShareState state = shareInfo.getState();
            ShareRole role = shareInfo.getShareRole();
            if (role == ShareRole.RECEIVER) {
                // 保存中にまた共有データが来る場合、共有データを拒否
                if (mLastShareInfo != null) {
                    if (mTransferState == DataTransferState.Completed) {
                        MachineBroker.getInstance().acceptShareContents(mLastShareInfo.getMachineId(), mLastShareInfo.getShareId(),
                                mLastShareInfo.getShareType(), ShareState.REJECT, savePath);
                        mLastShareInfo = null;
                    } else if (mTransferState == DataTransferState.Transfering) {
                        Log.i(TAG, "mTransferState is: " + mTransferState);
                        MachineBroker.getInstance().acceptShareContents(shareInfo.getMachineId(), shareInfo.getShareId(),
                                shareInfo.getShareType(), ShareState.BUSY, savePath);
                        return;
                    }
                }
                if (state == ShareState.CANCEL) {
                    ResidentNotificationHelper.getInstance().clearAllNotification(DeviceListActivity.this);
                } else if (state == ShareState.RECEIVE) {
                    // 共有元の端末名を取得
                    String machineName = null;
                    // The sender must be in the current list; an unknown id shows a toast, and the
                    // share gets no reply from here.
                    String machineId = shareInfo.getMachineId();
                    for (MachineInfo machineInfo : mMachineInfoList) {
                        if (machineId.equals(machineInfo.getId())) {
                            machineName = machineInfo.getName();
                            break;
                        }
                    }
                    if (machineName == null) {
                        Toast.makeText(this, getString(R.string.toast_get_device_name_failure), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ShareType shareType = shareInfo.getShareType();
                    if (shareType == ShareType.File) {
                        // A file share is checked against free space before any notification. A
                        // shortfall is answered INSUFFICIENT_STORAGE and leaves mLastShareInfo
                        // unchanged.
                        boolean isHaveSize = FileUtils.isHaveEnoughSize(shareInfo.getContentsLength());
                        if (!isHaveSize) {
                            MachineBroker.getInstance().acceptShareContents(shareInfo.getMachineId(), shareInfo.getShareId(),
                                    shareInfo.getShareType(), ShareState.INSUFFICIENT_STORAGE, savePath);
                            Toast.makeText(this, getString(R.string.toast_storage_insufficient), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ResidentNotificationHelper.getInstance().buildReceiveFileNotification(this, machineName, shareInfo);
                    } else {
                        // Text and URL shares are accepted at once and only shown in a
                        // notification.
                        MachineBroker.getInstance().acceptShareContents(shareInfo.getMachineId(), shareInfo.getShareId(),
                                shareInfo.getShareType(), ShareState.ACCEPTED, savePath);
                        ResidentNotificationHelper.getInstance().buildReceiveTextNotification(this, machineName, shareInfo);
                    }
                    // Recorded only after a notification was built, so the early returns above
                    // leave no pending share behind.
                    mLastShareInfo = shareInfo;
                }
            } else {
                // 送信
                ShareType shareType = shareInfo.getShareType();
                // Text and URL sends get no progress events, so an accepting reply here ends them
                // with the same state a fully sent file gets below.
                if ((shareType == ShareType.Text || shareType == ShareType.Url) && state == ShareState.ACCEPTED) {
                    mShareToPcManager.refreshState(ShareToPcDialog.SUCCESS, 0);
                    return;
                }
                // The remaining sender states map onto ShareToPcDialog states:
                // INSUFFICIENT_STORAGE, TIMEOUT, DISCONNECTION, and REJECTED for both REJECT and
                // BUSY. Any other state leaves the dialog unchanged.
                if (state == ShareState.INSUFFICIENT_STORAGE) {
                    // 送信時のエラーメッセージ(相手の空き容量)
                    mShareToPcManager.refreshState(ShareToPcDialog.INSUFFICIENT_STORAGE, 0);
                } else if (state == ShareState.TIMEOUT || state == ShareState.DISCONNECTION) {
                    // Only a timeout also sends a cancel for the share to the peer; a
                    // disconnection just updates the dialog.
                    if (state == ShareState.TIMEOUT) {
                        // キャンセルリクエストを行う
                        MachineBroker.getInstance().cancelShare(shareInfo.getMachineId(),
                                shareInfo.getShareId());
                        mShareToPcManager.refreshState(ShareToPcDialog.TIMEOUT, 0);
                    }
                    if (state == ShareState.DISCONNECTION) {
                        mShareToPcManager.refreshState(ShareToPcDialog.DISCONNECTION, 0);
                    }
                } else if (state == ShareState.REJECT || state == ShareState.BUSY) {
                    // 送信時のエラーメッセージ(拒否)
                    mShareToPcManager.refreshState(ShareToPcDialog.REJECTED, 0);
                }
            }
        }
    }

    // 進捗表示
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(ProgressInfo progress) {
        if (progress != null) {
            DataTransferRole role = progress.getRole();
            DataTransferState state = progress.getState();
            DataTransferError error  = progress.getError();
            Log.i(TAG, "DataTransferState is: " + state);
            Log.i(TAG, "DataTransferError is: " + error);
            // On the receive side, Completed clears the progress notifications and replaces them
            // with one that matches the error and the user's chosen action. Transfering sets
            // mTransferState, so onShare answers new offers BUSY.
            if (role == DataTransferRole.RECEIVER) {
                if (state == DataTransferState.Completed) {
                    ResidentNotificationHelper.getInstance().clearAllNotification(DeviceListActivity.this);
                    if (error == DataTransferError.ErrorNoError) {
                        String action = ResidentNotificationHelper.getInstance().getAction();
                        int totalFile = progress.getTotalFile();
                        int receivedFile = progress.getFileCount();
                        // For ACTION_SAVE, a single file received out of one gets an open-file
                        // notification; otherwise a count notification is shown. For example, 2 of
                        // 3 received gives buildDoneNotification(2, 3).
                        if (ResidentNotificationHelper.ACTION_SAVE.equals(action)) {
                            if (totalFile == 1 && receivedFile == 1) {
                                ResidentNotificationHelper.getInstance().buildOpenFileNotification(this, progress);
                            } else {
                                ResidentNotificationHelper.getInstance().buildDoneNotification(this, receivedFile, totalFile);
                            }
                        } else if (ResidentNotificationHelper.ACTION_OPEN.equals(action)) {
                            // For ACTION_OPEN, no file received gives a 0-of-1 notification.
                            // Otherwise the received file is opened from the save path, and the
                            // stored path is reset to empty.
                            if (receivedFile == 0) {
                                ResidentNotificationHelper.getInstance().buildDoneNotification(DeviceListActivity.this,0, 1);
                            } else {
                                String currentTransferFile = progress.getCurrentTransferFile();
                                FileUtils.openWithOther(this,
                                        ResidentNotificationHelper.getInstance().getSavePath() + File.separator + currentTransferFile);
                                ResidentNotificationHelper.getInstance().setSavePath("");
                            }
                        }
                        // The action is cleared after use, so the next transfer starts without
                        // one.
                        ResidentNotificationHelper.getInstance().setAction("");
                    } else if (error == DataTransferError.ErrorCancel) {
                        // A cancel the user started through the notification (ACTION_CANCEL) needs
                        // no further notification.
                        if (!ResidentNotificationHelper.ACTION_CANCEL.equals(ResidentNotificationHelper.getInstance().getAction())) {
                            ResidentNotificationHelper.getInstance().buildErrorNotification(this, getString(R.string.notification_share_canceled));
                        }
                        ResidentNotificationHelper.getInstance().setAction("");
                    } else {
                        // Other errors leave the stored action unchanged.
                        ResidentNotificationHelper.getInstance().buildErrorNotification(this, getString(R.string.notification_share_interrupt));
                    }
                    // Any completed receive, whatever the error, frees the slot for the next
                    // incoming share.
                    mTransferState = DataTransferState.Completed;
                    mLastShareInfo = null;
                } else if (progress.getState() == DataTransferState.Transfering) {
                    mTransferState = DataTransferState.Transfering;
                }
            } else {
                // 送信
                if (state == DataTransferState.Completed) {
                    // A completed send with every file sent shows plain success; otherwise the
                    // total is passed. For example, 3 of 5 sent gives SUCCESS_WITH_FILE_COUNT with
                    // 5.
                    if (error == DataTransferError.ErrorNoError) {
                        int totalFile = progress.getTotalFile();
                        int receivedFile = progress.getFileCount();
                        if (receivedFile == totalFile) {
                            // 送信が成功したメッセージ
                            mShareToPcManager.refreshState(ShareToPcDialog.SUCCESS, 0);
                        } else {
                            mShareToPcManager.refreshState(ShareToPcDialog.SUCCESS_WITH_FILE_COUNT, totalFile);
                        }
                    } else if (error == DataTransferError.ErrorCancel) {
                        // 送信内容の中でキャンセルしたメッセージ
                        mShareToPcManager.refreshState(ShareToPcDialog.CANCEL_FROM_PC, 0);
                    } else {
                        // 送信が失敗したメッセージ
                        mShareToPcManager.refreshState(ShareToPcDialog.INTERRUPT, 0);
                    }
                    // コピーした一時ファイルを削除する
                    if (mIsFromChromeUriApp) {
                        mShareToPcManager.deleteCopyTempFile();
                        mIsFromChromeUriApp = false;
                    }
                    // The pending share list is cleared after every completed send, successful or
                    // not, so the next tap does not resend it.
                    mShareToPcManager.clearList();
                }
            }
        }
    }

    // 投影データ
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProjectionEvent(EventBusArgs args) {
        if (args != null) {
            // Every EventBusArgs event goes to ProjectionManager, which is given this activity and
            // its FragmentManager to show its dialogs.
            ProjectionManager.getInstance().onProjectionEvent(this, getSupportFragmentManager(), args);
        }
    }

    public void setShareTipTVShow() {
        Log.i(TAG, "isShareTipTVShow is: " + mShareToPcManager.isShareTipTVShow());
        Log.i(TAG, "mMachineInfoList.isEmpty is: " + mMachineInfoList.isEmpty());
        // The tip is visible only when a pending share is flagged for display and at least one
        // machine is listed. INVISIBLE rather than GONE keeps its layout space.
        if (mShareToPcManager.isShareTipTVShow() && !mMachineInfoList.isEmpty()) {
            mShareTipTV.setVisibility(View.VISIBLE);
        } else {
            mShareTipTV.setVisibility(View.INVISIBLE);
        }
    }

    private void getActionSend(Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "send action is: " + action);
        // Intents without an action carry no share and leave the manager untouched.
        if (TextUtils.isEmpty(action)) return;
        // Google Chrome app URI
        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                mIsFromChromeUriApp = UriToFilePathUtil.isGoogleChromeUri(uri);
                if (mIsFromChromeUriApp) {
                    // Computed on the main thread before the copy starts. It is true when onCreate
                    // will reroute, and then the copy thread stashes the cached path for the next
                    // screen.
                    boolean isSaveList = checkGroupInfoAndService();
                    // Taken before the thread starts too: a rerouting onCreate destroys this
                    // activity, and onDestroy clears the field, while the copy still runs.
                    ShareToPcManager shareToPcManager = mShareToPcManager;
                    mShareToPcManager.setShareTipTVShow(true);
                    setShareTipTVShow();
                    // The copy runs off the main thread because it writes the stream out to a
                    // cache file. Its result path returns to the main thread through mHandler.
                    new Thread(() -> {
                        // Uriをキャッシュファイルに変換
                        String copyToFilePath = FileUtils.copyFileToCacheDir(this, uri);
                        if (isSaveList) {
                            shareToPcManager.saveChromeShareToConstants(copyToFilePath);
                        }
                        Message msg = Message.obtain();
                        msg.obj = copyToFilePath;
                        msg.what = WHAT_COPY_FILE;
                        mHandler.sendMessage(msg);
                    }).start();
                    return;
                }
            }
        }
        // Every other intent, including ACTION_SEND without a Chrome URI, is handed to the
        // manager.
        mShareToPcManager.handleActionSend(intent);
    }

    // パス変換を処理するハンドラ
    // A copy that ends after onDestroy has nothing left to hand its path to.
    private final Handler mHandler = new Handler(message -> {
        // Constructed on the main thread without a Looper argument, so copy results are handled on
        // the main looper.
        if (message.what == WHAT_COPY_FILE && mShareToPcManager != null) {
            String newPath = (String) message.obj;
            mShareToPcManager.getFileFromChrome(newPath);
        }
        return false;
    });

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 新しい共有インテントを処理
        getActionSend(intent);
        // Unlike onCreate, onNewIntent does not reroute. When the group or service is missing, a
        // non-Chrome share is only stashed in Constants, while a Chrome one is stashed by its copy
        // thread.
        if (!mIsFromChromeUriApp) {
            boolean isSaveList = checkGroupInfoAndService();
            if (isSaveList) {
                mShareToPcManager.saveListToConstants();
            }
        }
    }

    private boolean checkGroupInfoAndService() {
        GroupInfo groupInfo = AppSettingBroker.getInstance().getGroupInfo();
        boolean isServiceRunning = DeviceUtils.isServiceRunning(this, "com.talraro.unitelavie.service.LAVIEService");
        // True exactly when onCreate would reroute: there is no group info or the service is not
        // running.
        return groupInfo == null || !isServiceRunning;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the manager turns a late copy result in mHandler into a no-op, and pending copy
        // messages are removed as well.
        mShareToPcManager = null;
        mLastShareInfo = null;
        mHandler.removeMessages(WHAT_COPY_FILE);
        EventBus.getDefault().unregister(this);
        unregisterScreenReceiver();
    }
}
