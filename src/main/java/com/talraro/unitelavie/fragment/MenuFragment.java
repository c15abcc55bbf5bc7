/*
 * Drawer menu fragment that shows either the current group's device list or a prompt to search for
 * a group, and sends each menu tap to an activity after closing the drawer. It stays registered
 * with EventBus from onAttach to onDetach, so MachineListEventMsg updates refresh the device list
 * on the main thread, and in onStart it asks an already running LAVIEService for the list again.
 * Tapping the search prompt first checks storage or media permissions. If they are missing, a
 * TipDialog calls requestPermission, and the attempt counter it saves decides the dialog's button
 * label and when the app's system settings page also opens.
 */
package com.talraro.unitelavie.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.R;
import com.talraro.unitelavie.activity.AboutUsActivity;
import com.talraro.unitelavie.activity.BaseActivity;
import com.talraro.unitelavie.activity.DeviceListActivity;
import com.talraro.unitelavie.activity.DiscoverResultActivity;
import com.talraro.unitelavie.activity.HowToUseActivity;
import com.talraro.unitelavie.activity.MainActivity;
import com.talraro.unitelavie.activity.SettingsActivity;
import com.talraro.unitelavie.adapter.MachineInfoAdapter;
import com.talraro.unitelavie.dialog.TipDialog;
import com.talraro.unitelavie.event.MachineListEventMsg;
import com.talraro.unitelavie.manager.FinishActivityManager;
import com.talraro.unitelavie.service.LAVIEService;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.core.brokers.AppSettingBroker;
import com.talraro.unitelavie.utils.DeviceUtils;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MenuFragment extends Fragment {

    private static final String TAG = "MenuFragment";
    private View mRootView;
    /**
     * Hosting activity, cast from the context in onAttach and cleared in onDetach, so the
     * callbacks that use it expect the fragment to be attached.
     */
    private BaseActivity mBaseActivity;
    /**
     * Built only when a group exists at view creation; while it is null, device list events are
     * ignored.
     */
    private MachineInfoAdapter mDrawerLayoutMachineInfoAdapter;
    private RecyclerView mDrawerLayoutDeviceListRV;
    private TextView mDrawerLayoutSearchGroupTV;
    /**
     * Holds the result of the latest checkPermission call or permission prompt; the search click
     * and the dialog button refresh it just before they read it.
     */
    private boolean mIsHavePermission;
    /**
     * Counts launched permission prompts, capped at 3 and mirrored to shared preferences under
     * REQUEST_PERMISSION_COUNT; showRequestPermissionDialog reloads it from there before it is
     * used.
     */
    private int mRequestCount;
    /**
     * Final and cleared and refilled in place, so it stays the same object that
     * initRecyclerViewData passed to the adapter.
     */
    private final List<MachineInfo> mMachineInfoList = new ArrayList<>();

    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is started.
     */
    private final ActivityResultLauncher<String[]> mPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Ends true only if the map is non-empty and every entry is true: the loop keeps
                // the latest value and stops at the first denial, so an empty result leaves it
                // false.
                boolean isAllGranted = false;
                for(boolean isGranted: result.values()){
                    isAllGranted = isGranted;
                    if(!isGranted)break;
                }
                if(isAllGranted){
                    Toast.makeText(mBaseActivity,getString(R.string.toast_permissions_allowed), Toast.LENGTH_SHORT).show();
                    mIsHavePermission = true;
                    // After a grant that followed two or more attempts, the stored count drops to
                    // 1. The next dialog then shows the yes label, and one more failed prompt only
                    // raises the count to 2, without opening settings.
                    if (mRequestCount >= 2){
                        SharedPreferencesUtil.putInt(mBaseActivity, Constants.REQUEST_PERMISSION_COUNT, 1);
                    }
                }else{
                    mIsHavePermission = false;
                }
            });

    /**
     * Hides the search prompt; callable only after onCreateView has assigned this view.
     */
    public void setDrawerLayoutSearchGroupTVVisibleGone(){
        mDrawerLayoutSearchGroupTV.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registering here and unregistering in onDetach limits event delivery to the time the
        // fragment is attached.
        EventBus.getDefault().register(this);
        // The cast throws ClassCastException if the hosting activity is not a BaseActivity.
        mBaseActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_menu, container, false);
        initView();
        initEvent();
        Log.i(TAG, "onCreateView");
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Activity启动时，重新发一次请求最新的设备列表
        if (!(mBaseActivity instanceof DeviceListActivity) && DeviceUtils.isServiceRunning(mBaseActivity, "com.talraro.unitelavie.service.LAVIEService")) {
            Intent intent = new Intent(mBaseActivity,  LAVIEService.class);
            intent.putExtra(DeviceListActivity.REQUEST_MACHINE_LIST, true);
            mBaseActivity.startService(intent);
        }
    }

    private void checkPermission(){
        // Android 12L and below need both legacy external storage permissions; newer versions need
        // all three READ_MEDIA permissions. If any one is missing, mIsHavePermission is false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2){
            if (ActivityCompat.checkSelfPermission(mBaseActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mBaseActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                // 有權限
                mIsHavePermission = true;
            } else {
                // 無權限
                mIsHavePermission = false;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(mBaseActivity, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mBaseActivity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mBaseActivity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                // 有權限
                mIsHavePermission = true;
            } else{
                // 無權限
                mIsHavePermission = false;
            }
        }
    }

    private void requestPermission() {
        // Uses the same API split as checkPermission to choose which constant permission set to
        // request.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            mPermissionLauncher.launch(Constants.PERMISSION_LIST);
        }else{
            mPermissionLauncher.launch(Constants.PERMISSION_LIST_MEDIA);
        }
        // Counted and saved when the prompt is launched, before its result arrives; for example a
        // stored 2 becomes 3, and later calls stay at 3.
        mRequestCount++;
        if (mRequestCount > 3){
            mRequestCount = 3;
        }
        SharedPreferencesUtil.putInt(mBaseActivity, Constants.REQUEST_PERMISSION_COUNT, mRequestCount);
    }

    private void initView() {
        // 获取控件布局
        mDrawerLayoutDeviceListRV = mRootView.findViewById(R.id.fragment_menu_deviceList);
        mDrawerLayoutSearchGroupTV = mRootView.findViewById(R.id.fragment_menu_searchGroup);
        // Chosen once at view creation: with no group, the search prompt shows and no adapter is
        // built.
        if (AppSettingBroker.getInstance().getGroupInfo() == null) {
            mDrawerLayoutDeviceListRV.setVisibility(View.GONE);
            mDrawerLayoutSearchGroupTV.setVisibility(View.VISIBLE);
        }else{
            mDrawerLayoutDeviceListRV.setVisibility(View.VISIBLE);
            mDrawerLayoutSearchGroupTV.setVisibility(View.GONE);
            initRecyclerViewData();
        }

    }

    private void initEvent() {
        //点击关闭按钮，关闭抽屉布局
        mRootView.findViewById(R.id.fragment_menu_close).setOnClickListener(view ->
            mBaseActivity.closeDrawLayout());
        //点击首页，跳转到设备列表界面
        mRootView.findViewById(R.id.fragment_menu_home).setOnClickListener(view -> {
            mBaseActivity.closeDrawLayout();
            // The activity FinishActivityManager reports as current decides whether to navigate,
            // so tapping home on the target screen only closes the drawer.
            Activity activity = FinishActivityManager.getInstance().currentActivity();
            // 如果有提交过就返回到设备列表，否则返回到首页
            if (AppSettingBroker.getInstance().getGroupInfo() != null) {
                if (!(activity instanceof DeviceListActivity)) {
                    startActivity(new Intent(mBaseActivity, DeviceListActivity.class));
                }
            }else{
                if (!(activity instanceof MainActivity)) {
                    startActivity(new Intent(mBaseActivity, MainActivity.class));
                }
            }


        });
        //点击搜索接续按钮
        mDrawerLayoutSearchGroupTV.setOnClickListener(view->{
            // Permission is checked again on every tap because it can be changed in system
            // settings; when it is missing, the dialog opens instead of navigation.
            checkPermission();
            if (!mIsHavePermission){
                showRequestPermissionDialog();
            } else {
                mBaseActivity.closeDrawLayout();
                startActivity(new Intent(mBaseActivity, DiscoverResultActivity.class));
            }
        });
        //关于本应用按钮，跳转到关于本应用界面
        mRootView.findViewById(R.id.fragment_menu_about).setOnClickListener((View view) -> {
            mBaseActivity.closeDrawLayout();
            // Returning early avoids starting a second copy of the screen already in front; the
            // drawer is closed either way, and the next two menu items use the same guard.
            if (FinishActivityManager.getInstance().currentActivity() instanceof AboutUsActivity) {
                return;
            }
            Intent intent = new Intent(mBaseActivity, AboutUsActivity.class);
            startActivity(intent);
        });

        mRootView.findViewById(R.id.fragment_menu_howToUse).setOnClickListener((View view) -> {
            mBaseActivity.closeDrawLayout();
            if (FinishActivityManager.getInstance().currentActivity() instanceof HowToUseActivity) {
                return;
            }
            Intent intent = new Intent(mBaseActivity, HowToUseActivity.class);
            startActivity(intent);
        });

        mRootView.findViewById(R.id.fragment_menu_setting).setOnClickListener((View view) -> {
            mBaseActivity.closeDrawLayout();
            if (FinishActivityManager.getInstance().currentActivity() instanceof SettingsActivity) {
                return;
            }
            Intent intent = new Intent(mBaseActivity, SettingsActivity.class);
            startActivity(intent);
        });
    }

    private void initRecyclerViewData() {
        // 设备的recyclerview
        mDrawerLayoutDeviceListRV.setLayoutManager(new LinearLayoutManager(mBaseActivity));
        mDrawerLayoutMachineInfoAdapter = new MachineInfoAdapter(mMachineInfoList, MachineInfoAdapter.TYPE_NO_IMAGE);
        mDrawerLayoutDeviceListRV.setAdapter(mDrawerLayoutMachineInfoAdapter);
    }

    /**
     * EventBus事件监听
     * 更新设备列表
     * @param eventMsg 消息内容
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMachineInfoList(MachineListEventMsg eventMsg) {
        // No adapter means the list view was not built because no group existed at view creation,
        // so the event is dropped.
        if (mDrawerLayoutMachineInfoAdapter == null) {
            return;
        }
        if (eventMsg == null) {
            return;
        }
        List<MachineInfo> machineInfoList = eventMsg.getMachineInfoList();
        Log.i(TAG, "machineInfoList is: " + machineInfoList);
        // The old size is read before clear so the removal notice covers every previous row; for
        // example, with 3 old and 2 new items, positions 0 to 2 are reported removed and then 0 to
        // 1 inserted.
        int removeSize = mMachineInfoList.size();
        mMachineInfoList.clear();
        mDrawerLayoutMachineInfoAdapter.notifyItemRangeRemoved(0, removeSize);
        // An empty incoming list leaves the view with no rows after the removal notice.
        if (!machineInfoList.isEmpty()) {
            mMachineInfoList.addAll(machineInfoList);
            mDrawerLayoutMachineInfoAdapter.notifyItemRangeInserted(0, machineInfoList.size());
        }
    }

    private void showRequestPermissionDialog(){
        FragmentManager fm = getChildFragmentManager();
        String tag = "RequestPermissionFragment";
        // The tag lookup stops repeated taps from stacking a second dialog while one is still
        // attached.
        if (fm.findFragmentByTag(tag) != null) {
            return;
        }
        // The stored attempt count is loaded into mRequestCount here and picks the positive label:
        // below 2 it is the yes string, and from 2 on it is a separate literal.
        TipDialog tipDialog = TipDialog.newInstance("\u30c7\u30d0\u30a4\u30b9\u5185\u306e\u30d5\u30a1\u30a4\u30eb\u3078\u306e\u30a2\u30af\u30bb\u30b9\u3092\u8a31\u53ef\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\u30a2\u30af\u30bb\u30b9\u3092\u8a31\u53ef\u3059\u308b\u3068\u3001\u30d1\u30bd\u30b3\u30f3\u3068\u30d5\u30a1\u30a4\u30eb\u3001\u30c6\u30ad\u30b9\u30c8\u3001URL\u3092\u5171\u6709\u3067\u304d\u307e\u3059\u3002",
                (mRequestCount = (SharedPreferencesUtil.getInt(mBaseActivity, Constants.REQUEST_PERMISSION_COUNT, 0))) >= 2  ? "\u8a2d\u5b9a\u3092\u958b\u304f" : getString(R.string.button_yes),
                getString(R.string.button_no));
        // If permission is still missing, a new prompt is launched and counted, and once the count
        // passes 2 the settings page opens too; for example, a stored 2 becomes 3 on this click
        // and opens settings.
        tipDialog.setPositiveBtnListener(v -> {
            checkPermission();
            if (!mIsHavePermission) {
                requestPermission();
                if (mRequestCount > 2){
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The package URI points the application details screen at this app.
                    intent.setData(Uri.parse("package:" + mBaseActivity.getPackageName()));
                    startActivity(intent);
                }
            }
        });
        tipDialog.show(fm, tag);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the activity reference on detach stops the fragment from holding the activity
        // after it leaves.
        mBaseActivity = null;
        EventBus.getDefault().unregister(this);
    }
}
