/*
 * Runs the flow for joining a discovered group: it starts a group search, waits for a
 * DiscoverResult event, asks for a verify code and then a username, calls joinGroup, and waits for
 * a JoinGroupResult event. Five child views share the screen, and
 * setWhichDiscoverResultViewVisible keeps exactly one of them visible at a time. Search and join
 * outcomes and timeouts all pass through mHandler, so results appear after a short delay and a
 * timeout is cancelled by removing its pending message. mDiscoverResult acts as a gate: while it
 * is set, later discover events are ignored, and every retry clears it. The activity registers
 * with EventBus in onCreate and unregisters in onDestroy.
 */
package com.talraro.unitelavie.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.R;
import com.talraro.unitelavie.dialog.TipDialog;
import com.talraro.unitelavie.fragment.MenuFragment;
import com.talraro.unitelavie.manager.FinishActivityManager;
import com.talraro.unitelavie.manager.ProjectionManager;
import com.talraro.unitelavie.service.common.ConnectRejectReason;
import com.talraro.unitelavie.service.common.models.DiscoverResult;
import com.talraro.unitelavie.service.common.models.EventBusArgs;
import com.talraro.unitelavie.service.common.models.JoinGroupResult;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.core.brokers.AppSettingBroker;
import com.talraro.unitelavie.service.core.brokers.GroupBroker;
import com.talraro.unitelavie.utils.DeviceUtils;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;
import com.talraro.unitelavie.view.DiscoverResultFailView;
import com.talraro.unitelavie.view.DiscoverResultLoadingView;
import com.talraro.unitelavie.view.DiscoverResultSuccessView;
import com.talraro.unitelavie.view.DiscoverResultUsernameView;
import com.talraro.unitelavie.view.DiscoverResultVerifyView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DiscoverResultActivity extends BaseActivity {
    private static final String TAG = "DiscoverResultActivity";
    private DiscoverResultLoadingView mLoadingView;
    private DiscoverResultVerifyView mVerifyView;
    private DiscoverResultUsernameView mUsernameView;
    private DiscoverResultSuccessView mSuccessView;
    private DiscoverResultFailView mFailView;
    /**
     * First discovery result accepted in the current search round; null means still searching, and
     * onDiscoverResult drops new results while it is non-null.
     */
    private DiscoverResult mDiscoverResult;
    /**
     * Code read from the verify view when the username view's next button is pressed; it is sent
     * with joinGroup and saved to shared preferences only after a successful join.
     */
    private String mCodeString;
    /**
     * Message codes for mHandler; the two timeouts are posted as delayed empty messages and
     * cancelled with removeMessages when the awaited event arrives.
     */
    private static final int WHAT_SEARCH_GROUP_TIMEOUT = 0x01;
    private static final int WHAT_SEARCH_GROUP_SUCCESS = 0x02;
    private static final int WHAT_JOIN_GROUP_TIMEOUT = 0x03;
    private static final int WHAT_JOIN_GROUP_RESULT = 0x04;
    /**
     * Delay, in milliseconds, between receiving a search or join result and switching the visible
     * view.
     */
    private static final long LOADING_SHOW_TIME = 500L;
    /**
     * Both timeouts are 10 * 1000 ms, that is 10 seconds, counted from when the search or join
     * request is sent.
     */
    private static final long SEARCH_GROUP_TIMEOUT = 10 * 1000L;
    private static final long JOIN_GROUP_TIMEOUT = 10 * 1000L;
    /**
     * Created while the activity is constructed, so with no explicit Looper it uses that thread's
     * looper, and every case below touches views there.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // No discovery result was accepted within the search timeout, so the
                // search-failure subview is shown.
                case WHAT_SEARCH_GROUP_TIMEOUT:
                    setWhichDiscoverResultViewVisible(mFailView);
                    mFailView.setWhichFailViewVisible(R.id.view_discover_result_search_fail);
                    break;
                case WHAT_SEARCH_GROUP_SUCCESS:
                    setWhichDiscoverResultViewVisible(mVerifyView);
                    // The code field is cleared each time the verify view is reached, so a retry
                    // after a failed join starts with an empty code.
                    mVerifyView.clearVerifyCodeString();
                    break;
                case WHAT_JOIN_GROUP_TIMEOUT:
                    // Join timed out with no result event; the dialog opened at join time must be
                    // closed here, because it cannot be cancelled by the user.
                    setWhichDiscoverResultViewVisible(mFailView);
                    mFailView.setWhichFailViewVisible(R.id.view_discover_result_common_fail);
                    mJoinLoadingDialog.dismiss();
                    break;
                case WHAT_JOIN_GROUP_RESULT:
                    mJoinLoadingDialog.dismiss();
                    // msg.obj is set to a non-null JoinGroupResult in onJoinGroupResult before the
                    // message is posted.
                    JoinGroupResult result = (JoinGroupResult) msg.obj;
                    if (result.isSuccess()) {
                        // On success: start the member search, persist the entered code, show the
                        // success view and finish every other activity tracked by
                        // FinishActivityManager except this one.
                        GroupBroker.getInstance().startSearchGroupMember();
                        SharedPreferencesUtil.putString(DiscoverResultActivity.this, Constants.CODE_KEY, mCodeString);
                        setWhichDiscoverResultViewVisible(mSuccessView);
                        FinishActivityManager.getInstance().finishAllActivityExceptSpecifiedOne(DiscoverResultActivity.this);
                    } else {
                        setWhichDiscoverResultViewVisible(mFailView);
                        // IncorrectGroupPwd gets the verify-fail subview; any other rejection
                        // reason gets the common-fail subview.
                        if (result.getReason() == ConnectRejectReason.IncorrectGroupPwd) {
                            mFailView.setWhichFailViewVisible(R.id.view_discover_result_verify_fail);
                        } else {
                            mFailView.setWhichFailViewVisible(R.id.view_discover_result_common_fail);
                        }
                    }
                    break;
            }
            return false;
        }
    });
    private Dialog mJoinLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before startSearchGroup, so result events from that search can reach
        // the @Subscribe methods.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_discover_result);
        initView();
        //初始化加入中的Dialog
        initJoinDialog();
        //设置Title
        setTitle(getString(R.string.button_join_group));
        //搜索群组
        GroupBroker.getInstance().startSearchGroup();
        // Arms the 10-second search timeout that the first accepted DiscoverResult cancels.
        sendSearchGroupTimeoutMsg();
        //初始化子界面的事件
        initEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //设置侧边栏“发现群组”文字不可见
        final MenuFragment menuFragment = (MenuFragment) this.getSupportFragmentManager().findFragmentById(R.id.activity_base_menuFragment);
        // The menu fragment may be missing from the layout, in which case nothing is hidden.
        if (menuFragment != null) {
            menuFragment.setDrawerLayoutSearchGroupTVVisibleGone();
        }
    }

    /**
     * 搜索群组超时
     */
    private void sendSearchGroupTimeoutMsg() {
        // Removing any pending timeout first leaves only one armed, so a retry gets a full 10
        // seconds instead of an earlier timer firing early.
        mHandler.removeMessages(WHAT_SEARCH_GROUP_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(WHAT_SEARCH_GROUP_TIMEOUT, SEARCH_GROUP_TIMEOUT);
    }

    /**
     * 初始化子界面的事件
     */
    private void initEvent() {
        mFailView.setSearchFailChildViewOnClickListener(R.id.view_discover_result_search_fail_cancel, view -> {
            finish();
        });
        // Retry restarts discovery: loading view, new search, fresh timeout, and mDiscoverResult
        // cleared so the next onDiscoverResult is accepted.
        mFailView.setSearchFailChildViewOnClickListener(R.id.view_discover_result_search_fail_retry, view -> {
            setWhichDiscoverResultViewVisible(mLoadingView);
            GroupBroker.getInstance().startSearchGroup();
            sendSearchGroupTimeoutMsg();
            mDiscoverResult = null;
        });
        mVerifyView.setChildViewOnClickListener(R.id.view_discover_result_verify_tip, view -> showTipDialog("\u6697\u8a3c\u756a\u53f7\u3068\u306f\u3001\u300c\u3064\u306a\u304c\u308b! LAVIE\u300d\u306e\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30b0\u30eb\u30fc\u30d7\u306b\u53c2\u52a0\u3059\u308b\u305f\u3081\u306e6\u6841\u306e\u6570\u5b57\u3067\u3059\u3002\n\n\u300c\u3064\u306a\u304c\u308b! LAVIE\u300d\u306e\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30b0\u30eb\u30fc\u30d7\u306b\u3059\u3067\u306b\u53c2\u52a0\u3057\u3066\u3044\u308b\u307b\u304b\u306e\u30c7\u30d0\u30a4\u30b9\u3067\u3001\u300c\u3064\u306a\u304c\u308b! LAVIE\u300d\u306e[\u8a2d\u5b9a]-[\u3064\u306a\u304c\u308b! LAVIE \u30cd\u30c3\u30c8\u30ef\u30fc\u30af]\u306b\u8868\u793a\u3055\u308c\u3066\u3044\u308b\u6697\u8a3c\u756a\u53f7\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002"));
        mVerifyView.setChildViewOnClickListener(R.id.view_discover_result_verify_cancel, view -> {
            finish();
        });
        // The code is not checked here; it is read on the username step and only judged by the
        // join result.
        mVerifyView.setChildViewOnClickListener(R.id.view_discover_result_verify_next, view -> {
            setWhichDiscoverResultViewVisible(mUsernameView);
            mUsernameView.setDefaultUsernameString();
        });
        mUsernameView.setChildViewOnClickListener(R.id.view_discover_result_username_cancel, view -> {
            finish();
        });
        mUsernameView.setChildViewOnClickListener(R.id.view_discover_result_username_clear, null);
        mUsernameView.setChildViewOnClickListener(R.id.view_discover_result_username_next, view -> {
            // The entered name is stored as the local machine name before any check, and stored
            // again once the checks pass.
            AppSettingBroker.getInstance().setLocalMachineName(mUsernameView.getUsernameString());

            // Without an accepted discovery result there is nothing to join, so the click only
            // logs a warning.
            if (null == mDiscoverResult) {
                Log.w(TAG, "mDiscoverResult is null");
                return;
            }
            mCodeString = mVerifyView.getVerifyCodeString();
            String name = mUsernameView.getUsernameString();
            Log.i(TAG, "name is: " + name);
            // The name must differ from the discovered machine's name and from each member's name;
            // a null name anywhere stops with an error tip. Example: machine "A" with members "B"
            // and "C" and the entry "B" passes the machine check and stops in the loop with the
            // duplicate-name tip.
            String machineName = mDiscoverResult.getMachineName();
            if (null == machineName) {
                showTipDialog("\u30c7\u30d0\u30a4\u30b9\u540d\u3092\u53d6\u5f97\u3059\u308b\u969b\u306b\u3001\u554f\u984c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
                return;
            }
            Log.i(TAG, "machineName name is: " + machineName);
            if (name.equals(machineName)) {
                showTipDialog("\u540c\u3058\u540d\u524d\u306e\u30c7\u30d0\u30a4\u30b9\u304c\u3059\u3067\u306b\u30b0\u30eb\u30fc\u30d7\u5185\u306b\u5b58\u5728\u3057\u3066\u3044\u307e\u3059\u3002\u307b\u304b\u306e\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
                return;
            }
            List<MachineInfo> groupMembers = mDiscoverResult.getGroupMembers();
            Log.i(TAG, "mDiscoverResult is: " + mDiscoverResult);
            for (MachineInfo groupMember : groupMembers) {
                String deviceName = groupMember.getName();
                Log.i(TAG, "groupMembers is: " + groupMembers);
                if (null == deviceName) {
                    showTipDialog("\u30c7\u30d0\u30a4\u30b9\u540d\u3092\u53d6\u5f97\u3059\u308b\u969b\u306b\u3001\u554f\u984c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
                    return;
                }
                if (name.equals(deviceName)) {
                    showTipDialog("\u540c\u3058\u540d\u524d\u306e\u30c7\u30d0\u30a4\u30b9\u304c\u3059\u3067\u306b\u30b0\u30eb\u30fc\u30d7\u5185\u306b\u5b58\u5728\u3057\u3066\u3044\u307e\u3059\u3002\u307b\u304b\u306e\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
                    return;
                }
            }
            // The dialog is shown only if it is not already visible.
            if (!mJoinLoadingDialog.isShowing()) {
                mJoinLoadingDialog.show();
            }
            AppSettingBroker.getInstance().setLocalMachineName(name);
            //加入群组
            GroupBroker.getInstance().joinGroup(mDiscoverResult.getGroupId(),
                    mDiscoverResult.getGroupName(),
                    mCodeString,
                    mDiscoverResult.getMachineIPAddress(),
                    Constants.MACHINE_CONNECT_TIMEOUT);
            // Join timeout; onJoinGroupResult removes it when any result event arrives.
            mHandler.sendEmptyMessageDelayed(WHAT_JOIN_GROUP_TIMEOUT, JOIN_GROUP_TIMEOUT);
        });
        // Tapping the success view opens the device list and finishes this screen.
        mSuccessView.setChildViewOnClickListener(view -> {
            //跳转至“デバイス一覧”界面
            startActivity(new Intent(DiscoverResultActivity.this, DeviceListActivity.class));
            finish();
        });
        // Same restart of discovery as the search-fail retry, reached after a wrong code.
        mFailView.setVerifyFailChildViewOnClickListener(R.id.view_discover_result_verify_fail_retry, view -> {
            setWhichDiscoverResultViewVisible(mLoadingView);
            GroupBroker.getInstance().startSearchGroup();
            sendSearchGroupTimeoutMsg();
            mDiscoverResult = null;
        });
        mFailView.setVerifyFailChildViewOnClickListener(R.id.view_discover_result_verify_fail_cancel, view -> {
            finish();
        });
        mFailView.setVerifyFailChildViewOnClickListener(R.id.view_discover_result_verify_fail_tip, view -> showTipDialog("\u6697\u8a3c\u756a\u53f7\u3068\u306f\u3001\u300c\u3064\u306a\u304c\u308b! LAVIE\u300d\u306e\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30b0\u30eb\u30fc\u30d7\u306b\u53c2\u52a0\u3059\u308b\u305f\u3081\u306e6\u6841\u306e\u6570\u5b57\u3067\u3059\u3002\n\n\u300c\u3064\u306a\u304c\u308b! LAVIE\u300d\u306e\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30b0\u30eb\u30fc\u30d7\u306b\u3059\u3067\u306b\u53c2\u52a0\u3057\u3066\u3044\u308b\u307b\u304b\u306e\u30c7\u30d0\u30a4\u30b9\u3067\u3001\u300c\u3064\u306a\u304c\u308b! LAVIE\u300d\u306e[\u8a2d\u5b9a]-[\u3064\u306a\u304c\u308b! LAVIE \u30cd\u30c3\u30c8\u30ef\u30fc\u30af]\u306b\u8868\u793a\u3055\u308c\u3066\u3044\u308b\u6697\u8a3c\u756a\u53f7\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002"));
        //Common fail 界面
        mFailView.setCommonFailViewChildOnClickListener(R.id.view_discover_result_common_fail_cancel, view -> {
            finish();
        });
        // Same restart of discovery as the other retries, reached after a timeout or a
        // non-password rejection.
        mFailView.setCommonFailViewChildOnClickListener(R.id.view_discover_result_common_fail_retry, view -> {
            setWhichDiscoverResultViewVisible(mLoadingView);
            GroupBroker.getInstance().startSearchGroup();
            sendSearchGroupTimeoutMsg();
            mDiscoverResult = null;
        });
        mFailView.setCommonFailViewChildOnClickListener(R.id.view_discover_result_common_fail_tip, view -> showTipDialog("\u30c8\u30e9\u30d6\u30eb\u3078\u306e\u5bfe\u51e6\u6cd5\n\n\u30b0\u30eb\u30fc\u30d7\u3078\u306e\u53c2\u52a0\u3067\u30c8\u30e9\u30d6\u30eb\u304c\u767a\u751f\u3057\u305f\u5834\u5408\u306f\u3001\u4e0b\u8a18\u306e\u3053\u3068\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002\n\n\u30fb\u3059\u3067\u306b\u30b0\u30eb\u30fc\u30d7\u306b\u53c2\u52a0\u3057\u3066\u3044\u308b\u307b\u304b\u306e\u30c7\u30d0\u30a4\u30b9\u306e\u96fb\u6e90\u304c\u30aa\u30f3\u306b\u306a\u3063\u3066\u3044\u308b\n\u30fb\u753b\u9762\u30ed\u30c3\u30af\u304c\u89e3\u9664\u3055\u308c\u3066\u3044\u308b\n\u30fb\u540c\u3058\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3055\u308c\u3066\u3044\u308b\n\u30fb\u300c\u3064\u306a\u304c\u308b! LAVIE\u300d\u304c\u6700\u524d\u9762\u3067\u8d77\u52d5\u3057\u3066\u3044\u308b\n"));
        // Back always finishes this screen; if the success view is showing, it also opens the
        // device list, matching a tap on the success view.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                if (mSuccessView.isShown())
                    startActivity(new Intent(DiscoverResultActivity.this, DeviceListActivity.class));
            }
        });
    }

    /**
     * 设置子界面的可见性
     *
     * @param visibleView 可见的界面
     */
    private void setWhichDiscoverResultViewVisible(View visibleView) {
        // All five views are hidden first, then only the given one is made visible.
        mLoadingView.setVisibility(View.GONE);
        mVerifyView.setVisibility(View.GONE);
        mUsernameView.setVisibility(View.GONE);
        mSuccessView.setVisibility(View.GONE);
        mFailView.setVisibility(View.GONE);
        visibleView.setVisibility(View.VISIBLE);
    }

    /**
     * 获取子界面引用
     */
    private void initView() {
        // These lookups need the activity_discover_result layout, so initView must run after
        // setContentView.
        mLoadingView = this.findViewById(R.id.activity_discover_result_loading);
        mVerifyView = this.findViewById(R.id.activity_discover_result_verify);
        mUsernameView = this.findViewById(R.id.activity_discover_result_username);
        mSuccessView = this.findViewById(R.id.activity_discover_result_success);
        mFailView = this.findViewById(R.id.activity_discover_result_fail);
    }

    /**
     * 显示tip对话框
     *
     * @param text tip文字
     */
    private void showTipDialog(String text) {
        TipDialog.newInstance(text, View.GONE).show(this.getSupportFragmentManager());
    }

    /**
     * 收到搜索到的群组消息
     *
     * @param discoverResult 搜索到的群组及成员
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDiscoverResult(DiscoverResult discoverResult) {
        // Ignores null events and any event after the first one accepted, until a retry clears
        // mDiscoverResult.
        if (null == discoverResult || null != mDiscoverResult) {
            return;
        }
        // Stopping the search and removing the timeout keeps a late timeout from replacing the
        // verify view with the failure view.
        GroupBroker.getInstance().stopSearchGroup();
        mHandler.removeMessages(WHAT_SEARCH_GROUP_TIMEOUT);
        //延迟发送该消息
        mHandler.sendEmptyMessageDelayed(WHAT_SEARCH_GROUP_SUCCESS, LOADING_SHOW_TIME);

        // Stored at once even though the view changes after the delay, so a second event arriving
        // within that delay is dropped.
        mDiscoverResult = discoverResult;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProjectionEvent(EventBusArgs event) {
        if (event != null) {
            // Non-null events are passed to ProjectionManager together with this activity and its
            // fragment manager.
            ProjectionManager.getInstance().onProjectionEvent(this, getSupportFragmentManager(), event);
        }
    }

    /**
     * 加入群组的结果
     *
     * @param joinGroupResult 加入群组结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinGroupResult(JoinGroupResult joinGroupResult) {
        // The join timeout is removed before the null check, so no result event, null or not, is
        // followed by a timeout failure.
        mHandler.removeMessages(WHAT_JOIN_GROUP_TIMEOUT);
        if (null == joinGroupResult) {
            return;
        }
        /*
         * 延迟显示该结果
         */
        Message msg = Message.obtain();
        msg.what = WHAT_JOIN_GROUP_RESULT;
        msg.obj = joinGroupResult;
        // The dialog stays up until this delayed message is handled and dismisses it.
        mHandler.sendMessageDelayed(msg, LOADING_SHOW_TIME);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down, DeviceUtils decides from the focused view and the event whether to
        // hide the keyboard; every event is still dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (DeviceUtils.isShouldHideKeyboard(v, ev)) {
                DeviceUtils.hideKeyboard(v);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 初始化加入中的Dialog
     */
    private void initJoinDialog() {
        // A separate loading view built in code serves as the dialog body; the loading view from
        // the layout is not used here.
        DiscoverResultLoadingView loadingView = new DiscoverResultLoadingView(this);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setOrientation(LinearLayout.VERTICAL);
        loadingView.setLoadingText("\u30b0\u30eb\u30fc\u30d7\u3078\u60c5\u5831\u3092\u9001\u4fe1\u3057\u3066\u3044\u307e\u3059...\n\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002");
        // Not cancelable, so back presses and outside touches leave it open; only the handler's
        // join timeout or join result dismisses it.
        mJoinLoadingDialog = new AlertDialog.Builder(this).setView(loadingView).setCancelable(false).create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        if (mJoinLoadingDialog != null && mJoinLoadingDialog.isShowing()) {
            mJoinLoadingDialog.dismiss();
            mJoinLoadingDialog = null;
        }
        // Drops every pending timeout and delayed result so none runs against the destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
    }
}
