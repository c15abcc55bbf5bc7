/*
 * Shows a remote machine's screen in a WebRTC video renderer and forwards local touch, mouse and
 * keyboard input to it. A movable floating button opens a menu for audio, button size and
 * disconnect. Projection events from EventBus become messages on mHandler, which runs on the main
 * thread and drives WebRtcManager: a READY request starts the peer connection, the SDP answer in a
 * START response is handed on as a WEBRTC_MESSAGE, and connect or failure callbacks come back as
 * further messages. Each connect or reconnect attempt arms a 20 s timeout message that projection
 * responses cancel, and a timeout, a failure or the machine going offline closes the activity and
 * posts a TIME_OUT or FAILURE request event. The floating button is placed when the window first
 * gains focus, with its size and position restored from shared preferences, and its animator's end
 * listener writes the position back.
 */
package com.talraro.unitelavie.activity;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.alibaba.fastjson.JSONObject;
import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.R;
import com.talraro.unitelavie.dialog.TipDialog;
import com.talraro.unitelavie.event.MachineListEventMsg;
import com.talraro.unitelavie.hid.HIDEventListener;
import com.talraro.unitelavie.manager.WebRtcManager;
import com.talraro.unitelavie.performshare.Const;
import com.talraro.unitelavie.performshare.EventMsgManager;
import com.talraro.unitelavie.service.common.EventBusType;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.ProjectionError;
import com.talraro.unitelavie.service.common.ProjectionEventType;
import com.talraro.unitelavie.service.common.ProjectionState;
import com.talraro.unitelavie.service.common.models.EventBusArgs;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.common.models.ProjectionRequest;
import com.talraro.unitelavie.service.common.models.ProjectionResponse;
import com.talraro.unitelavie.service.core.brokers.MachineBroker;
import com.talraro.unitelavie.utils.DeviceUtils;
import com.talraro.unitelavie.utils.KeyboardUtils;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;
import com.talraro.unitelavie.view.MovableFloatingActionButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.SurfaceViewRenderer;

public class PerformShareActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in initView; getStringExtra yields null for an absent extra, and that
     * null replaces the empty defaults below.
     */
    public static final String MACHINE_ID = "MACHINE_ID";
    public static final String MACHINE_IP = "MACHINE_IP";

    private static final String TAG = "PerformShareActivity";

    /**
     * Addresses every MachineBroker call and is matched against stop requests and machine-list
     * entries. It can be null after initView if the starting intent lacked the extra.
     */
    private String mMachineID = "";
    /**
     * Read only when the handler builds the TIME_OUT or FAILURE request.
     */
    private String mMachineIp = "";

    private MovableFloatingActionButton mFloatingButton;

    /**
     * Window decor view: it gets the null pointer icon, the full-screen flags and the layout
     * listener, and its height bounds the floating button's movement.
     */
    private View mDercorView;

    private SurfaceViewRenderer mSurfaceView;

    private HIDEventListener mHIDEventListener;

    private TextView mTipTV;

    /**
     * Last Caps Lock state sent to the remote side. It starts false, so the first key down with
     * Caps Lock on sends one extra Caps Lock press first.
     */
    private boolean mIsCapsLockOn;

    /**
     * True between onPause and onResume. While set, the key handlers and onTouchEvent swallow
     * input instead of forwarding it.
     */
    private boolean mIsAppInBackground;

    /**
     * Starts true to match the default PROJECTION_FLOATING_BTN_MAX preference. It decides whether
     * the popup offers the max item or the min item.
     */
    private boolean mIsFloatingButtonMaximize = true;

    /**
     * True while the floating popup menu is open; it is cleared on dismiss or when an item is
     * chosen.
     */
    private boolean mIsPopMenuShow;

    /**
     * Set by the layout listener below when the soft keyboard seems to cover part of the window.
     */
    private boolean mSWKeyboardShowing;

    /**
     * Makes initFloatingButton run only on the first window focus, not on every later focus
     * change.
     */
    private volatile boolean mIsFloatingButtonInitialized = false;

    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            //r will be populated with the coordinates of your view that area still visible.
            Rect r = new Rect();
            mDercorView.getWindowVisibleDisplayFrame(r);

            // A gap between the decor bottom and the visible frame's bottom larger than 20% of the
            // decor height counts as a soft keyboard. Example: a decor 2000 px tall whose visible
            // frame ends at 1300 gives a gap of 700, which is over 400, so the keyboard counts as
            // showing; a 100 px navigation-bar gap stays under the limit.
            int difference = Math.abs(mDercorView.getBottom() - r.bottom);
            mSWKeyboardShowing = (difference > (mDercorView.getHeight() * 0.2));
        }
    };

    // -1: time out, 1024: start WebRTC, 2048: remote answer, 5120: failure, 6144: connected
    private final Handler mHandler = new Handler(msg -> {
        // With no Looper argument, the handler uses the thread that constructs the activity, which
        // is the main thread, so every case here may touch views. Callbacks from other threads
        // reach the UI only by posting here.
        switch (msg.what) {
            case WebRtcManager.WEBRTC_CONNECT_TIMEOUT:
            case WebRtcManager.WEBRTC_CONNECT_FAIL:

                // finish() only schedules teardown, so the request below is still built and posted
                // to report the outcome with the stored machine id and address.
                finish();

                {
                    // A timeout maps to TIME_OUT; the only other case reaching here, CONNECT_FAIL,
                    // maps to FAILURE.
                    ProjectionEventType type = msg.what == WebRtcManager.WEBRTC_CONNECT_TIMEOUT ? ProjectionEventType.TIME_OUT : ProjectionEventType.FAILURE;

                    ProjectionRequest request = new ProjectionRequest();
                    request.setAddress(mMachineIp);
                    request.setMachineId(mMachineID);
                    request.setType(type);

                    EventBus.getDefault().post(new EventBusArgs(EventBusType.PROJECTION_REQUEST, request));
                }
                break;

            case WebRtcManager.WEBRTC_CONNECT_SUCCESS:

                // Once connected, the tip text hides and the floating button, left invisible by
                // initFloatingButton, appears.
                mTipTV.setVisibility(View.GONE);
                mFloatingButton.setVisibility(View.VISIBLE);

                break;

            case WebRtcManager.WEBRTC_READY:

                // READY comes from onReadyProjection: the tip switches to connecting and the
                // offer/answer exchange begins.
                mTipTV.setText(getString(R.string.label_connecting));

                initWebRTC();

                break;

            case WebRtcManager.WEBRTC_MESSAGE:

                // WEBRTC_MESSAGE is sent only from onStartProjection, where obj is set to the
                // answer JSONObject, so this cast matches.
                JSONObject jsonAnswer = (JSONObject) msg.obj;
                WebRtcManager.getInstance().handleRemoteMessage(jsonAnswer);
                break;
        }

        // Returning true marks every message as handled, unknown codes included, so the handler's
        // own handleMessage is not called.
        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for the projection and machine-list subscribers below; the matching
        // unregister comes last in onDestroy.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_perform_share);

        // Back presses go to the disconnect confirmation instead of closing the activity directly.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback());

        // initView must run before setEvents, because setEvents attaches listeners to the views
        // and to the HIDEventListener that initView creates.
        initView();
        setEvents();
    }

    private void initView() {
        mDercorView = getWindow().getDecorView();
        // Hides the local mouse pointer over the whole window.
        mDercorView.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_NULL));

        mSurfaceView = findViewById(R.id.activity_perform_share_sv);
        mTipTV = findViewById(R.id.activity_perform_share_tip);
        mFloatingButton = findViewById(R.id.activity_perform_share_floating);

        Intent intent = getIntent();
        mMachineID = intent.getStringExtra(MACHINE_ID);
        mMachineIp = intent.getStringExtra(MACHINE_IP);

        // Hover, generic-motion, touch and keyboard handling below are all delegated to this
        // listener, which is bound to the renderer.
        mHIDEventListener = new HIDEventListener(this, mSurfaceView);
    }

    // Run on mainthread
    private void initFloatingButton() {
        // Restores the minimized state: the width is pinned to its measured value before the
        // height is halved, so only the height changes. It reads measured sizes, so it must run
        // after layout.
        if (SharedPreferencesUtil.getInt(this, Constants.PROJECTION_FLOATING_BTN_STATE, Constants.PROJECTION_FLOATING_BTN_MAX) == Constants.PROJECTION_FLOATING_BTN_MIN) {
            ViewGroup.LayoutParams params = mFloatingButton.getLayoutParams();
            params.width = mFloatingButton.getWidth();
            Log.i(TAG, "width is: " + params.width);
            params.height = mFloatingButton.getHeight() / 2;

            mFloatingButton.setLayoutParams(params);
            mFloatingButton.setImageResource(R.drawable.ic_menu_display_min);
            mFloatingButton.setScaleType(ImageView.ScaleType.CENTER);
            mFloatingButton.requestLayout();

            mIsFloatingButtonMaximize = false;
        }

        int x = SharedPreferencesUtil.getInt(this, Constants.PROJECTION_FLOATING_BTN_POS_X, 0);
        // The default y puts the button near the renderer's vertical middle, raised by
        // DeviceUtils.px2dip(this, 50).
        int y = SharedPreferencesUtil.getInt(this, Constants.PROJECTION_FLOATING_BTN_POS_Y, (int) (mSurfaceView.getHeight() / 2.0) - DeviceUtils.px2dip(this, 50.0F));

        // Saved positions are clamped to the renderer. Example: with a renderer 1920 wide and a
        // button 120 wide, a saved x of 2500 becomes 1800 and y goes back to the middle default. A
        // negative x also snaps to 1800 but keeps y.
        if (x > mSurfaceView.getWidth()) {
            x = mSurfaceView.getWidth() - mFloatingButton.getWidth();
            y = (int) (mSurfaceView.getHeight() / 2.0) - DeviceUtils.px2dip(this, 50.0F);
        } else if (x < 0) {
            x = mSurfaceView.getWidth() - mFloatingButton.getWidth();
        }

        if (y < 0) {
            y = (int) (mSurfaceView.getHeight() / 2.0) - DeviceUtils.px2dip(this, 50.0F);
        }

        // The button slides to the restored spot over 500 ms, and the end listener set in
        // setEvents then saves that spot again.
        mFloatingButton.animate()
                .x(x)
                .y(y)
                .setDuration(500)
                .start();

        // The button stays hidden until the connected message (WEBRTC_CONNECT_SUCCESS) shows it.
        mFloatingButton.setVisibility(View.INVISIBLE);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Also serves as the popup menu's click listener (see setEvents), so every chosen item
        // lands here and clears mIsPopMenuShow.
        switch (item.getItemId()) {
            case R.id.floating_audio:
                onMenuEventAudio(item);
                break;
            case R.id.floating_max:
                onMenuEventMaximize(item);
                break;
            case R.id.floating_min:
                onMenuEventMinimize(item);
                break;
            case R.id.floating_disconnect:
                onMenuEventDisconnect(item);
                break;
        }

        mIsPopMenuShow = false;
        return true;
    }

    private void onMenuEventDisconnect(MenuItem item) {
        showDisconnectDialog();
    }

    /**
     * Asks for confirmation. On yes, the broker closes the WebRTC session for this machine and
     * then the activity finishes; no leaves the session running.
     */
    private void showDisconnectDialog() {
        TipDialog tipDialog = TipDialog.newInstance(
                getString(R.string.perfom_share_disconnect_tip),
                getString(R.string.button_yes),
                getString(R.string.button_no)
        );

        tipDialog.show(getSupportFragmentManager());

        tipDialog.setPositiveBtnListener(v -> {
            MachineBroker.getInstance().CloseWebRTC(mMachineID);
            finish();
        });
    }

    /**
     * Changing audio on a live session needs a reconnect, so the user confirms first.
     */
    private void onMenuEventAudio(MenuItem item) {
        TipDialog tipDialog = TipDialog.newInstance(
                getString(R.string.dialog_tip_reconnect_audio),
                getString(R.string.button_yes),
                getString(R.string.button_no)
        );

        tipDialog.setPositiveBtnListener(v -> {
            // The flipped check state is stored under AUDIO_SWITCH, which the popup reads the next
            // time it is built.
            item.setChecked(!item.isChecked());
            SharedPreferencesUtil.putBoolean(this, Constants.AUDIO_SWITCH, item.isChecked());
            WebRtcManager.getInstance().enableAudio(item.isChecked());

            // If connected, the session is torn down and a reconnect requested, and the 20 s
            // timeout closes the activity unless a response cancels it. If not connected, only the
            // setting changes.
            if (WebRtcManager.getInstance().isWebRTCConnected()) {
                WebRtcManager.getInstance().hangup();

                mSurfaceView.release();

                mTipTV.setVisibility(View.VISIBLE);
                mTipTV.setText(getString(R.string.label_reconnecting));

                mFloatingButton.setVisibility(View.INVISIBLE);

                MachineBroker.getInstance().projectionReconnectRequest(mMachineID);

                mHandler.sendEmptyMessageDelayed(WebRtcManager.WEBRTC_CONNECT_TIMEOUT, 20000);
            }
        });

        tipDialog.show(getSupportFragmentManager());
    }

    private void onMenuEventMaximize(MenuItem item) {
        ViewGroup.LayoutParams params = mFloatingButton.getLayoutParams();
        // The height becomes four times the current height; for example, a 60 px minimized button
        // becomes 240 px. The width is left as set.
        params.height = mFloatingButton.getHeight() * 4;

        mFloatingButton.setLayoutParams(params);
        mFloatingButton.setImageResource(R.drawable.ic_menu_display_max);
        mFloatingButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mFloatingButton.requestLayout();
        // A 500 ms run of the view's animator with no property changes; its end listener from
        // setEvents raises the button and saves its position.
        mFloatingButton.animate().setDuration(500).start();

        mIsFloatingButtonMaximize = true;

        // Persisted so initFloatingButton restores this size next time.
        SharedPreferencesUtil.putInt(this, Constants.PROJECTION_FLOATING_BTN_STATE, Constants.PROJECTION_FLOATING_BTN_MAX);
    }

    private void onMenuEventMinimize(MenuItem item) {
        ViewGroup.LayoutParams params = mFloatingButton.getLayoutParams();
        // Same steps as the minimize path in initFloatingButton: the width is pinned and the
        // height halved, for example from 120 px to 60 px.
        params.width = mFloatingButton.getWidth();
        Log.i(TAG, "width is: " + params.width);
        params.height = mFloatingButton.getHeight() / 2;

        mFloatingButton.setLayoutParams(params);
        mFloatingButton.setImageResource(R.drawable.ic_menu_display_min);
        mFloatingButton.setScaleType(ImageView.ScaleType.CENTER);
        mFloatingButton.requestLayout();

        mFloatingButton.animate().setDuration(500).start();

        mIsFloatingButtonMaximize = false;

        SharedPreferencesUtil.putInt(this, Constants.PROJECTION_FLOATING_BTN_STATE, Constants.PROJECTION_FLOATING_BTN_MIN);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setEvents() {
        // Each click builds a fresh popup. The max and min items exclude each other based on the
        // current size, and the audio check comes from preferences.
        mFloatingButton.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(this, v);
            Menu mMenu = menu.getMenu();
            MenuInflater inflater = menu.getMenuInflater();
            inflater.inflate(R.menu.menu_perform_share_floating, mMenu);

            MenuItem audioMenu = mMenu.findItem(R.id.floating_audio);
            MenuItem maxMenu = mMenu.findItem(R.id.floating_max);
            MenuItem minMenu = mMenu.findItem(R.id.floating_min);

            audioMenu.setChecked(SharedPreferencesUtil.getBoolean(this, Constants.AUDIO_SWITCH, false));
            maxMenu.setVisible(!mIsFloatingButtonMaximize);
            minMenu.setVisible(mIsFloatingButtonMaximize);

            menu.setOnMenuItemClickListener(this::onOptionsItemSelected);
            menu.setForceShowIcon(true);

            menu.show();

            // Called after show() so the popup's window already exists; the helper then applies
            // the immersive flags to the most recently added window.
            enterFullScreenOnPeekView();

            menu.setOnDismissListener(menu1 -> mIsPopMenuShow = false);

            mIsPopMenuShow = true;
        });

        // Captured because inside the anonymous listener, this refers to the adapter rather than
        // the activity.
        PerformShareActivity context = this;
        // The view's animator keeps this listener for later animations. Each move or resize
        // animation therefore ends by raising the button above the renderer and saving its x and
        // y.
        mFloatingButton.animate().setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mFloatingButton.bringToFront();

                SharedPreferencesUtil.putInt(context, Constants.PROJECTION_FLOATING_BTN_POS_X, (int) mFloatingButton.getX());
                SharedPreferencesUtil.putInt(context, Constants.PROJECTION_FLOATING_BTN_POS_Y, (int) mFloatingButton.getY());

                Log.d(TAG, "onFloatingBtnTouch: X: " + mFloatingButton.getX() + " , Y: " + mFloatingButton.getY());
            }
        });

        // Removed again in onDestroy.
        mDercorView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        // The delegate listeners are fetched from mHIDEventListener on every event rather than
        // stored.
        mSurfaceView.setOnHoverListener((v, event) -> mHIDEventListener.GetOnHoverListener().onHover(v, event));

        mSurfaceView.setOnGenericMotionListener((v, event) -> mHIDEventListener.GetOnGenericMotionListener().onGenericMotion(v, event));
    }

    private OnBackPressedCallback onBackPressedCallback() {
        // Passing true enables the callback as soon as it is added.
        return new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showDisconnectDialog();
            }
        };
    }

    private void initWebRTC() {
        // Armed before the connection starts. START, BUSY, REJECT and RECONNECT responses remove
        // it; otherwise the handler closes the activity after 20 s.
        mHandler.sendEmptyMessageDelayed(WebRtcManager.WEBRTC_CONNECT_TIMEOUT, 20000);

        WebRtcManager.getInstance().initSurfaceView(mSurfaceView);

        // The value that candidate gathering reports is sent to the machine as the offer through
        // the broker.
        WebRtcManager.getInstance().setCandidateGatheringStateListener(
                iceCandidate -> MachineBroker
                        .getInstance()
                        .sendWebRTCOffer(mMachineID, iceCandidate)
        );

        // These callbacks only post messages, so the UI changes run on the main thread whichever
        // thread reports them.
        WebRtcManager.getInstance().setWebRtcConnectChangeListener(new WebRtcManager.WebRtcConnectChangeListener() {
            @Override
            public void onConnected() {
                mHandler.sendEmptyMessage(WebRtcManager.WEBRTC_CONNECT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mHandler.sendEmptyMessage(WebRtcManager.WEBRTC_CONNECT_FAIL);
            }
        });

        WebRtcManager.getInstance().startPeerConnection();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMachineInfoList(MachineListEventMsg msg) {
        List<MachineInfo> machineInfoList = msg.getMachineInfoList();
        Log.i(TAG, "machineInfoList is: " + machineInfoList);

        Optional<MachineInfo> machine = machineInfoList
                .stream()
                .filter(m -> m.getId().equals(mMachineID))
                .findFirst();

        // A machine missing from the list counts as offline
        boolean isOnlineState = machine.isPresent() && machine.get().getState() != MachineState.Offline;
        // A machine that is present and not Offline leaves the session alone.
        if (isOnlineState) {
            return;
        }

        // Uses the handler's fail path: the activity finishes and a FAILURE request is posted.
        mHandler.sendEmptyMessage(WebRtcManager.WEBRTC_CONNECT_FAIL);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProjectionEvent(EventBusArgs args) {
        if (args == null) {
            return;
        }

        // Event types other than these two are ignored.
        switch (args.type) {
            case PROJECTION_REQUEST:

                ProjectionRequest request = args.getArgs(ProjectionRequest.class);
                onProjectionRequest(request);
                break;

            case PROJECTION_RESPONSE:

                ProjectionResponse response = args.getArgs(ProjectionResponse.class);
                onProjectionResponse(response);
                break;
        }
    }

    private void onProjectionRequest(ProjectionRequest request) {
        if (request == null) {
            return;
        }

        // Request types other than these five are ignored.
        switch (request.getType()) {
            case READY:
                onReadyProjection();
                break;
            case RECONNECT:
                onReconnect();
                break;
            case STOP:

                String machineID = request.getMachineId();
                onStopProjection(machineID);

                break;
            case STOP_FORCE:
                onStopProjectionForce();
                break;
            case CLOSED:
                onCloseWebRTC();
                break;
        }
    }

    private void onProjectionResponse(ProjectionResponse response) {
        if (response == null) {
            return;
        }

        switch (response.getType()) {
            case START:
                onStartProjection(response);
                break;
            case BUSY:
                onProjectionBusy();
                break;
            case REJECT:
                onRejectProjection();
                break;
            case RECONNECT:
                onResponseReconnect(response);
                break;
        }
    }

    private void onReadyProjection() {
        mHandler.sendEmptyMessage(WebRtcManager.WEBRTC_READY);
    }

    /**
     * The remote side asked to reconnect. It is accepted only while a session is live; the session
     * is then torn down like the audio reconnect and a 20 s timeout is armed. Otherwise the
     * request is rejected.
     */
    private void onReconnect() {
        if (WebRtcManager.getInstance().isWebRTCConnected()) {

            WebRtcManager.getInstance().hangup();

            mSurfaceView.release();

            mTipTV.setVisibility(View.VISIBLE);
            mTipTV.setText(getString(R.string.label_reconnecting));

            mFloatingButton.setVisibility(View.INVISIBLE);

            MachineBroker.getInstance().replyProjectionReconnectRequest(mMachineID, ProjectionState.ACCEPT);

            mHandler.sendEmptyMessageDelayed(WebRtcManager.WEBRTC_CONNECT_TIMEOUT, 20000);

        } else {
            MachineBroker.getInstance().replyProjectionReconnectRequest(mMachineID, ProjectionState.REJECT);
        }
    }

    private void onStopProjection(String machineID) {
        // Only a stop aimed at this machine closes the activity; a null mMachineID never matches.
        if (mMachineID != null && mMachineID.equals(machineID)) {
            finish();
        }
    }

    private void onStopProjectionForce() {
        finish();
    }

    private void onCloseWebRTC() {
        finish();
    }

    /**
     * The SDP answer is wrapped as {"type":"answer","sdp":...} and handed to WebRtcManager on the
     * handler thread through message WEBRTC_MESSAGE.
     */
    private void onStartProjection(ProjectionResponse response) {
        // Once the answer arrives, no timeout is pending. Later failures come through onFailure or
        // the machine-list check.
        mHandler.removeMessages(WebRtcManager.WEBRTC_CONNECT_TIMEOUT);

        if (response != null && response.getWebRtcAnswer() != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "answer");
            jsonObject.put("sdp", response.getWebRtcAnswer());

            Message msg = Message.obtain();
            msg.obj = jsonObject;
            msg.what = WebRtcManager.WEBRTC_MESSAGE;
            mHandler.sendMessage(msg);
        }

    }

    private void onProjectionBusy() {
        // The timeout is cancelled so the dialog stays until the user confirms, and confirming
        // closes the activity.
        mHandler.removeMessages(WebRtcManager.WEBRTC_CONNECT_TIMEOUT);

        TipDialog tipDialog = TipDialog.newInstance(getString(R.string.dialog_tip_projection_busy),
                View.GONE
        );

        tipDialog.setPositiveBtnListener(view -> finish());

        tipDialog.show(getSupportFragmentManager());
    }

    private void onRejectProjection() {
        // Same as the busy case, with the rejection message.
        mHandler.removeMessages(WebRtcManager.WEBRTC_CONNECT_TIMEOUT);

        TipDialog tipDialog = TipDialog.newInstance(getString(R.string.dialog_tip_projection_reject),
                View.GONE
        );

        tipDialog.setPositiveBtnListener(view -> finish());

        tipDialog.show(getSupportFragmentManager());
    }

    private void onResponseReconnect(ProjectionResponse response) {
        mHandler.removeMessages(WebRtcManager.WEBRTC_CONNECT_TIMEOUT);

        // A reconnect response carrying an error fails the session. A response without an error
        // leaves the new connection to the WebRTC listeners.
        if (response != null && response.getError() != ProjectionError.NO_ERROR) {
            mHandler.sendEmptyMessage(WebRtcManager.WEBRTC_CONNECT_FAIL);
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {

        // Key events whose source is the mouse go to the generic-motion handler while it is active
        // and are consumed otherwise, so they never reach the default key handling.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {

            Log.d("dispatchKeyEvent", "KeyEvent is fired by mouse: keyCode=" + event.getKeyCode());

            return mHIDEventListener.IsWorkingOnGenericMotionListener() ?
                    mHIDEventListener.GetOnGenericMotionListener().SpecialKeyEventHandleByMouse(event) :
                    true;
        }

        // Other keys go to the keyboard listener first; only keys it does not consume fall through
        // to the default dispatch.
        return handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    public boolean handleKeyEvent(KeyEvent event) {
        return mHIDEventListener.GetOnKeyboardListener().onKeyboardEvent(event);
    }

    private boolean handleKeyDownEvent(KeyEvent event) {
        // In the background the key is consumed without being sent.
        if (mIsAppInBackground) {
            return true;
        }

        // If Caps Lock changed since the last key, a Caps Lock down-and-up is sent first so the
        // remote state matches. For example, pressing A with Caps Lock newly on sends Caps Lock,
        // then A.
        if (mIsCapsLockOn != event.isCapsLockOn()) {
            EventMsgManager.getInstance()
                    .createPacketKeyboardHardware(KeyEvent.KEYCODE_CAPS_LOCK, KeyEvent.ACTION_DOWN, Const.PROTOCOL_INP_KEYBOARD_FLAG_DOWN_AND_UP);

            mIsCapsLockOn = event.isCapsLockOn();
        }

        EventMsgManager.getInstance()
                .createPacketKeyboardHardware(event.getKeyCode(), KeyEvent.ACTION_DOWN, Const.KEYEVENTF_KEYDOWN);

        // System keys such as volume up/down are not consumed
        return !KeyboardUtils.IsKeySystemKey(event.getKeyCode());
    }

    /**
     * Counterpart of handleKeyDownEvent for key releases, without the Caps Lock check.
     */
    private boolean handleKeyUpEvent(KeyEvent event) {
        if (mIsAppInBackground) {
            return true;
        }

        EventMsgManager
                .getInstance()
                .createPacketKeyboardHardware(event.getKeyCode(), KeyEvent.ACTION_DOWN, Const.PROTOCOL_INP_KEYBOARD_FLAG_UP);

        // System keys such as volume up/down are not consumed
        return !KeyboardUtils.IsKeySystemKey(event.getKeyCode());
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_CANCEL still passes in the background so the touch listener can end an ongoing
        // gesture.
        if (mIsAppInBackground && event.getAction() != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        // Motion from a mouse is handled as hover and other motion as touch, both measured against
        // the renderer.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            Log.i(TAG, "event is mouse");
            return mHIDEventListener.GetOnHoverListener().onHover(mSurfaceView, event);
        }

        return mHIDEventListener.GetOnTouchListener().onTouch(mSurfaceView, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged isInMultiWindowMode: " + isInMultiWindowMode());

        // Reapplied on every focus change because dialogs and popups can bring the system bars
        // back.
        enterFullScreen();

        // The button's drag limit follows the current window height, which can differ between
        // focus changes.
        mFloatingButton.setParentHeightLimitation(mDercorView.getHeight());

        // Runs here rather than in onCreate because it reads view sizes, which are zero before the
        // first layout.
        if (!mIsFloatingButtonInitialized) {
            initFloatingButton();

            mIsFloatingButtonInitialized = true;
        }
    }

    protected void enterFullScreen() {
        // Full screen is skipped in multi-window mode.
        if (isInMultiWindowMode()) {
            return;
        }

        // These flags hide the status and navigation bars and lay content out beneath them.
        // IMMERSIVE_STICKY makes a swipe reveal the bars only briefly.
        final int flag = SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | SYSTEM_UI_FLAG_LAYOUT_STABLE
                | SYSTEM_UI_FLAG_FULLSCREEN
                | SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mDercorView.setSystemUiVisibility(flag);
    }

    // Make peekView full screen
    protected void enterFullScreenOnPeekView() {
        try {
            // Reads the mViews list of the WindowManagerGlobal singleton by reflection. Its last
            // entry is the root view of the most recently added window, here the popup. Any
            // failure is logged, and the popup keeps its bars.
            Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
            Object windowManagerGlobal = windowManagerGlobalClass.getMethod("getInstance").invoke(null);
            Field mViewsField = windowManagerGlobalClass.getDeclaredField("mViews");
            mViewsField.setAccessible(true);

            @SuppressWarnings("unchecked")
            ArrayList<View> mViews = (ArrayList<View>) mViewsField.get(windowManagerGlobal);

            if (mViews != null) {
                int flag = SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | SYSTEM_UI_FLAG_FULLSCREEN
                        | SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

                mViews
                        .get(mViews.size() - 1)
                        .setSystemUiVisibility(flag);
            }
        } catch (Exception err) {
            Log.e(TAG, Log.getStackTraceString(err));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Together with onResume, this sets the flag that the input handlers check.
        mIsAppInBackground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsAppInBackground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown order: remove the layout listener, hang up the call and release the renderer.
        // Clearing the handler then drops any pending timeout so it cannot finish or post after
        // destruction, and EventBus is unregistered last.
        mDercorView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);

        WebRtcManager.getInstance().hangup();

        mSurfaceView.release();
        mSurfaceView = null;

        mHandler.removeCallbacksAndMessages(null);

        EventBus.getDefault().unregister(this);
    }
}
