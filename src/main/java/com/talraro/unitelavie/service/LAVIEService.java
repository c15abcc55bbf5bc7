/*
 * Keeps a list of connected PCs and relays broker events onto the default EventBus so other
 * components learn of discovery, group joins, sharing, progress and projection. During onCreate,
 * three broker singletons are initialized, each given a listener from onBrokerEvent, and the list
 * is seeded with known machines, skipping Android and iOS phones and tablets. Broker callbacks and
 * start intents then update that list and post a MachineListEventMsg built from it. Startup
 * success is kept in mIsInitSuccess, and a START_UP_GO_FOR_SERVICE intent reports it or stops the
 * service. Teardown detaches the listeners, and onTaskRemoved also releases the brokers.
 */
package com.talraro.unitelavie.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.talraro.unitelavie.event.MachineListEventMsg;
import com.talraro.unitelavie.manager.ProjectionManager;
import com.talraro.unitelavie.notification.ResidentNotificationHelper;
import com.talraro.unitelavie.service.common.EventBusType;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.MachineType;
import com.talraro.unitelavie.service.common.ProjectionEventType;
import com.talraro.unitelavie.service.common.models.DiscoverResult;
import com.talraro.unitelavie.service.common.models.EventBusArgs;
import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.common.models.JoinGroupResult;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.common.models.ProgressInfo;
import com.talraro.unitelavie.service.common.models.ProjectionRequest;
import com.talraro.unitelavie.service.common.models.ProjectionResponse;
import com.talraro.unitelavie.service.common.models.ShareInfo;
import com.talraro.unitelavie.service.core.brokers.AppSettingBroker;
import com.talraro.unitelavie.service.core.brokers.Broker;
import com.talraro.unitelavie.service.core.brokers.GroupBroker;
import com.talraro.unitelavie.service.core.brokers.MachineBroker;
import com.talraro.unitelavie.utils.LogcatHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LAVIEService extends Service {
    private static final String TAG = "LAVIEService";
    public static final String FULL_NAME = "com.talraro.unitelavie.service.LAVIEService";
    /**
     * Set in onCreate only after initialize returns without throwing; onStartCommand reads it to
     * post either the success or the fail string.
     */
    private boolean mIsInitSuccess = false;

    /** 接続した全てのパソコン列表 */
    private final List<MachineInfo> mMachineInfoList = new ArrayList<>();

    /**
     * オーバーライド
     * サービスオーブン作成
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "LAVIEService onCreate");
        try {
            // サービス初期化する
            initialize();
            // If a later step such as MachineBroker.run throws, the earlier brokers keep their
            // listeners while the flag stays false.
            mIsInitSuccess = true;
        }
        catch (Exception ex) {
            // Logged at info level with the full stack trace; the service keeps running until a
            // START_UP_GO_FOR_SERVICE intent makes it stop itself.
            Log.i(TAG, Log.getStackTraceString(ex));
            mIsInitSuccess = false;
        }
    }

    /**
     * オーバーライド
     * 「最近」リストでアプリを終了する場合に呼ばれる
     * @param rootIntent rootIntent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "LAVIEService onTaskRemoved");
        // Listeners are detached first, then the brokers are released in the same order initialize
        // set them up; only this path releases the brokers.
        AppSettingBroker.getInstance().setOnEventListener(null);
        GroupBroker.getInstance().setOnEventListener(null);
        MachineBroker.getInstance().setOnEventListener(null);
        AppSettingBroker.getInstance().release();
        GroupBroker.getInstance().release();
        MachineBroker.getInstance().release();
        // Logcat出力を終了する
        LogcatHelper.getInstance().stop();
        // サービスを停止する
        stopSelf();
    }

    /**
     * オーバーライド
     * サービス起動
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Every path returns START_NOT_STICKY, so the system does not recreate the service
            // after killing it unless intents are pending.
            return Service.START_NOT_STICKY;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return Service.START_NOT_STICKY;
        }
        // Extras are checked in this order, so REQUEST_MACHINE_LIST wins over DELETE_MACHINE.
        // DELETE_MACHINE is the id of the PC to remove, since this list's order can differ from
        // the screen's; an id no longer listed removes nothing.
        if (bundle.getBoolean("REQUEST_MACHINE_LIST", false)) {
            // パソコン一覧情報が要求する場合
            MachineListEventMsg eventMsg = new MachineListEventMsg(mMachineInfoList);
            // Answers a request by posting the current list; nothing is changed.
            EventBus.getDefault().post(eventMsg);
        }
        else if (bundle.getString("DELETE_MACHINE") != null) {
            // パソコン一覧から削除する場合
            String machineId = bundle.getString("DELETE_MACHINE");
            // For example, with list [A, B, C] and DELETE_MACHINE "B" the list becomes [A, C] and
            // is then posted.
            mMachineInfoList.removeIf(info -> machineId.equals(info.getId()));

            MachineListEventMsg eventMsg = new MachineListEventMsg(mMachineInfoList);
            EventBus.getDefault().post(eventMsg);
        }
        else {
            // 「アプリ利用許可」成功のメッセージう受け取り、通知処理を継続する
            String startUpGoForService = bundle.getString("START_UP_GO_FOR_SERVICE");
            // The extra's value must equal its own key name; any other value, or no such extra,
            // leaves the intent with no effect.
            if ("START_UP_GO_FOR_SERVICE".equals(startUpGoForService)) {
                if (mIsInitSuccess) {
                    // 接続済パソコン情報を通知
                    EventBus.getDefault().post("GROUP_LISTENERS_INITIALIZE_SUCCESS");
                }
                else {
                    // 接続済パソコン情報取得失敗、サービスを停止
                    EventBus.getDefault().post("GROUP_LISTENERS_INITIALIZE_FAIL");
                    // Stopping here runs onDestroy.
                    stopSelf();
                }
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * サービス初期化
     */
    private void initialize() throws IOException {
        // 環境設定ブローカー
        AppSettingBroker.getInstance().initialize();
        // Each broker gets its own lambda from onBrokerEvent, but all of them route into the same
        // handlers below.
        AppSettingBroker.getInstance().setOnEventListener(onBrokerEvent());

        // グループブローカーの初期化
        GroupBroker.getInstance().initialize();
        GroupBroker.getInstance().setOnEventListener(onBrokerEvent());

        // パソコンブローカー初期化
        MachineBroker.getInstance().initialize();
        MachineBroker.getInstance().setOnEventListener(onBrokerEvent());
        // パソコンブローカー実行
        MachineBroker.getInstance().run();

        // 接続済パソコン情報を入手する(パソコン情報は利用できるかどうかを表示の為)
        Collection<MachineInfo> machines = MachineBroker.getInstance().getAllMachineInfo();
        // Copied into a list before filtering; onCreate runs once per service instance, so
        // mMachineInfoList is still empty here.
        List<MachineInfo> machineInfoList = new ArrayList<>(machines);

        for (MachineInfo info : machineInfoList) {
            MachineType type = info.getType();
            // Phones and tablets are skipped, so only other machine types are seeded into the
            // list.
            if (type.equals(MachineType.AndroidPad) || type.equals(MachineType.AndroidPhone)
                    || type.equals(MachineType.IPhone) || type.equals(MachineType.IPad)) {
                continue;
            }
            mMachineInfoList.add(info);
        }
    }

    /**
     * ブロカーイベントリスナーを作成する
     * @return イベントリスナー
     */
    private Broker.OnEventListener onBrokerEvent() {
        return args -> {
            try {
                // Each case asks getArgs for the payload class its handler expects; every handler
                // returns early on a null payload.
                switch (args.getType()) {
                    case GROUP_FOUND:
                        onGroupFoundHandler(args.getArgs(DiscoverResult.class));
                        break;
                    case JOIN_GROUP:
                        onJoinGroupHandler(args.getArgs(JoinGroupResult.class));
                        break;
                    case UPDATE_MACHINE_INFO:
                        onUpdateMachineInfoHandler(args.getArgs(MachineInfo.class));
                        break;
                    case UPDATE_GROUP_INFO:
                        onUpdateGroupInfoHandler(args.getArgs(GroupInfo.class));
                        break;

                    case MACHINE_EXIT_GROUP:
                        onMachineExitGroupHandler(args.getArgs(MachineInfo.class));
                        break;

                    case SHARE:
                        onShareHandler(args.getArgs(ShareInfo.class));
                        break;
                    case PROGRESS:
                        onProgressHandler(args.getArgs(ProgressInfo.class));
                        break;
                    case PROJECTION_REQUEST:
                        onProjectionRequestHandler(args.getArgs(ProjectionRequest.class));
                        break;

                    case PROJECTION_RESPONSE:
                        onProjectionResponseHandler(args.getArgs(ProjectionResponse.class));
                        break;
                    default:
                        // Event types not listed here are ignored.
                        break;
                }
            }
            catch (Exception ex) {
                // An exception from any handler is caught here and does not propagate out of the
                // listener; concatenating the throwable logs only its class and message, not the
                // stack trace.
                Log.e(TAG, "onBrokerEvent: " + ex.fillInStackTrace());
            }
        };
    }

    /**
     * グループ発見のイベントを処理する
     * @param discover noti.DISCOVER節点データ
     */
    private void onGroupFoundHandler(DiscoverResult discover) {
        Log.i(TAG, "GROUP_FOUND");
        // A null discovery payload is dropped without posting.
        if (discover == null) {
            return;
        }
        // ブロードキャストを送信する
        EventBus.getDefault().post(discover);
    }

    /**
     * ルームに参加の通知イベント
     * @param joinGroupResult JOIN_GROUN結果
     */
    private void onJoinGroupHandler(JoinGroupResult joinGroupResult) {
        // A null result leaves the list untouched; otherwise the list is emptied before the result
        // is posted and stays empty until an update event fills it again.
        if (joinGroupResult == null) {
            return;
        }
        // パソコンリスト情報をクリアする
        mMachineInfoList.clear();

        // ブロードキャストを送信する
        EventBus.getDefault().post(joinGroupResult);
    }

    /**
     * パソコン情報更新の通知
     * @param machineInfo パソコン情報
     */
    private void onUpdateMachineInfoHandler(MachineInfo machineInfo) {
        if (machineInfo == null) {
            return;
        }
        // The list is updated in place, then the whole list is posted, not just the changed
        // machine.
        onUpdateMachineInfo(machineInfo);

        // ブロードキャストを送信する
        MachineListEventMsg eventMsg = new MachineListEventMsg(mMachineInfoList);
        EventBus.getDefault().post(eventMsg);
    }

    /**
     * グループ情報更新の通知
     * @param groupInfo グループ情報
     */
    private void onUpdateGroupInfoHandler(GroupInfo groupInfo) {
        if (groupInfo == null) {
            return;
        }
        // Same pattern as machine updates: rebuild the list from the group, then post it.
        onUpdateGroupInfo(groupInfo);

        // ブロードキャストを送信する
        MachineListEventMsg eventMsg = new MachineListEventMsg(mMachineInfoList);
        EventBus.getDefault().post(eventMsg);
    }

    /**
     * パソコン退出の通知
     * @param machineInfo パソコン情報
     */
    private void onMachineExitGroupHandler(MachineInfo machineInfo) {
        // A non-null request means a projection is in progress; onDestroy checks the same value.
        ProjectionRequest request = ProjectionManager.getInstance().getProjectionRequest();
        if (machineInfo == null || request == null) {
            return;
        }
        String machineId = machineInfo.getId();
        String projectionEventMachineId = request.getMachineId();
        // Only the PC that is the current projection target matters: its projection is stopped
        // as when that PC sends StopProjection.
        if (projectionEventMachineId.equals(machineId)) {
            ProjectionRequest stop = new ProjectionRequest();
            stop.setMachineId(machineId);
            stop.setType(ProjectionEventType.STOP);
            // Routed through the request handler so the stop is posted as the same EventBusArgs
            // PROJECTION_REQUEST a broker-delivered request would produce.
            onProjectionRequestHandler(stop);
        }
    }

    /**
     * 共有の通知
     * @param shareInfo 共有情報
     */
    private void onShareHandler(ShareInfo shareInfo) {
        if (shareInfo == null) {
            return;
        }
        // ブロードキャストを送信する
        EventBus.getDefault().post(shareInfo);
    }

    /**
     * 計算の通知
     * @param progressInfo 計算情報
     */
    private void onProgressHandler(ProgressInfo progressInfo) {
        if (progressInfo == null) {
            return;
        }
        // ブロードキャストを送信する
        EventBus.getDefault().post(progressInfo);
    }

    /**
     * プロジェクションのリクエスであるイベントを処理する
     * @param projectionRequest プロジェクションリクエスト
     */
    private void onProjectionRequestHandler(final ProjectionRequest projectionRequest) {
        if (projectionRequest == null) {
            return;
        }
        // The request's string form is logged before it is posted.
        Log.i(TAG, "onProjectionRequestHandler, projectionRequest is: " + projectionRequest);
        // ブロードキャストを送信する
        EventBus.getDefault().post(new EventBusArgs(EventBusType.PROJECTION_REQUEST, projectionRequest));
    }

    /**
     * プロジェクションのレスポンスであるイベントを処理する
     * @param projectionResponse プロジェクションのレスポンス
     */
    private void onProjectionResponseHandler(final ProjectionResponse projectionResponse) {
        if (projectionResponse == null) {
            return;
        }
        // Only the response type is logged, not the whole response.
        Log.i(TAG, "onProjectionResponseHandler, response is: " + projectionResponse.getType());
        // ブロードキャストを送信する
        EventBus.getDefault().post(new EventBusArgs(EventBusType.PROJECTION_RESPONSE, projectionResponse));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so no binder is offered.
        return null;
    }

    /**
     * グループ情報が更新されて、パソコン一覧を更新する
     * @param groupInfo グループ情報
     */
    private void onUpdateGroupInfo(GroupInfo groupInfo) {
        // The group's machine list is modified directly: every entry is set Offline and mobile
        // types are removed.
        List<MachineInfo> machineInfoList = groupInfo.getMachines();
        // Walking backwards keeps removal by index from skipping entries: [PC1, Phone, PC2] checks
        // PC2, removes Phone, then checks PC1, leaving [PC1, PC2].
        for (int i = machineInfoList.size() - 1; i >= 0; i--) {
            machineInfoList.get(i).setState(MachineState.Offline);
            MachineType type = machineInfoList.get(i).getType();
            if (type.equals(MachineType.AndroidPad) || type.equals(MachineType.AndroidPhone)
                    || type.equals(MachineType.IPhone) || type.equals(MachineType.IPad)) {
                machineInfoList.remove(i);
            }
        }

        // If filtering leaves nothing, for example a group holding only an iPad, the old list is
        // kept rather than cleared.
        if (!machineInfoList.isEmpty()) {
            // 接続済のパソコン情報をクリアする
            mMachineInfoList.clear();
            // 更新後のパソコン情報を設定する
            mMachineInfoList.addAll(machineInfoList);
            // 接続したパソコン情報を入手する
            Collection<MachineInfo> onlineMachines = MachineBroker.getInstance().getOnlineMachineInfo();
            List<MachineInfo> onlineMachineInfoList = new ArrayList<>(onlineMachines);

            Log.i(TAG, "onlineMachineInfoList ======= " + onlineMachineInfoList);

            // 接続済パソコン情報とパソコンリスト情報チェック
            for (int i = 0; i < mMachineInfoList.size(); i++) {
                MachineInfo _machineInfo = mMachineInfoList.get(i);
                String _id = _machineInfo.getId();
                for (int j = 0; j < onlineMachineInfoList.size(); j++) {
                    MachineInfo machineInfo = onlineMachineInfoList.get(j);
                    if (_id.equals(machineInfo.getId())) {
                        // 一致するパソコン情報、情報更新
                        _machineInfo.setState(machineInfo.getState());
                        _machineInfo.setName(machineInfo.getName());
                        _machineInfo.setIpAddress(machineInfo.getIpAddress());
                        _machineInfo.setPickupCapable(machineInfo.getPickupCapable());
                        _machineInfo.setPickupEnable(machineInfo.getPickupEnable());
                    }
                }
            }
        }
    }

    /**
     * パソコン情報を更新する
     * @param machineInfo パソコン情報
     */
    private void onUpdateMachineInfo(MachineInfo machineInfo) {
        Log.i(TAG, "machineInfo is: " + machineInfo);
        // Online and offline updates follow different rules: online ones update or append, offline
        // ones keep or drop the entry depending on group membership.
        String _id = machineInfo.getId();
        // 接続している場合
        if (machineInfo.getState() == MachineState.Online) {
            // The first entry with a matching id is updated in place and the method returns; only
            // when no entry matches is the received object itself appended.
            for (int i = 0; i < mMachineInfoList.size(); i++) {
                MachineInfo _machineInfo = mMachineInfoList.get(i);
                if (_machineInfo.getId().equals(_id)) {
                    _machineInfo.setState(machineInfo.getState());
                    _machineInfo.setName(machineInfo.getName());
                    _machineInfo.setIpAddress(machineInfo.getIpAddress());
                    _machineInfo.setPickupCapable(machineInfo.getPickupCapable());
                    _machineInfo.setPickupEnable(machineInfo.getPickupEnable());
                    return;
                }
            }
            // 一覧に存在しない場合、追加する
            mMachineInfoList.add(machineInfo);
        }
        // 切断された場合
        else {
            // 削除されているパソコンが接続済リストにある場合、削除する
            GroupInfo groupInfo = AppSettingBroker.getInstance().getGroupInfo();
            // With no group joined, a disconnected machine is removed; the search runs from the
            // end and stops at the first match.
            if (groupInfo == null) {
                // グループに参加していない場合、一覧から削除する
                for (int i = mMachineInfoList.size() - 1; i >= 0; i--) {
                    MachineInfo _machineInfo = mMachineInfoList.get(i);
                    if (_machineInfo.getId().equals(_id)) {
                        mMachineInfoList.remove(i);
                        return;
                    }
                }
            }
            else {
                // With a group joined, membership decides: a member that goes offline stays listed
                // with its new state, and a non-member is removed.
                List<MachineInfo> machineInfoList = groupInfo.getMachines();
                boolean contains = false;
                for (int i = 0; i < machineInfoList.size(); i++) {
                    MachineInfo machine = machineInfoList.get(i);
                    if (machine.getId().equals(_id)) {
                        contains = true;
                        break;
                    }
                }
                // For example, with PC1 in the group, PC1 going offline stays listed as offline,
                // while PC3, outside the group, is removed; a member not already listed is not
                // added.
                if (contains) {
                    // 利用できるからに記憶する
                    for (int i = 0; i < mMachineInfoList.size(); i++) {
                        MachineInfo _machineInfo = mMachineInfoList.get(i);
                        if (_machineInfo.getId().equals(_id)) {
                            _machineInfo.setState(machineInfo.getState());
                            _machineInfo.setName(machineInfo.getName());
                            _machineInfo.setIpAddress(machineInfo.getIpAddress());
                            _machineInfo.setPickupCapable(machineInfo.getPickupCapable());
                            _machineInfo.setPickupEnable(machineInfo.getPickupEnable());
                        }
                    }
                }
                else {
                    // 利用できない、記憶しない
                    for (int i = mMachineInfoList.size() - 1; i >= 0; i--) {
                        MachineInfo _machineInfo = mMachineInfoList.get(i);
                        if (_machineInfo.getId().equals(_id)) {
                            mMachineInfoList.remove(i);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "LAVIEService onDestroy");

        // プロジェクション中チェック
        if (ProjectionManager.getInstance().getProjectionRequest() != null) {
            ProjectionRequest request = new ProjectionRequest();
            request.setType(ProjectionEventType.STOP_FORCE);
            EventBus.getDefault().post(new EventBusArgs(EventBusType.PROJECTION_REQUEST, request));
        }
        // 通知を削除する
        ResidentNotificationHelper.getInstance().clearNotificationWithoutProjection(this);
        // Only the listeners are detached here; the brokers themselves are not released in this
        // method.
        AppSettingBroker.getInstance().setOnEventListener(null);
        GroupBroker.getInstance().setOnEventListener(null);
        MachineBroker.getInstance().setOnEventListener(null);
    }
}
