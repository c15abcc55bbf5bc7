/*
 * Main screen of the app. It lists servers found on the local network and lets the user connect to
 * one, either by tapping a list entry, by typing an IP address, or through automatic connection on
 * first start. Discovery runs as a task loop on its own thread. That loop reports back through
 * NetDiscoveryMessageHandler, which drains the discovered-host queue into the expandable list and
 * animates the two progress bars. When a specific IP is being looked up, a progress dialog is
 * shown and m_HostInfoCurrentLookup holds the target. Only a discovered host that matches that
 * target is accepted, and if auto-connect was requested it is then opened in SAActivityDisplay.
 * The thread is suspended in onPause, resumed in onResume and stopped when discovery is switched
 * off or the activity is destroyed, all gated by the discovery setting in the shared SASettings
 * singleton.
 */
package com.lenovo.spacedeskmodule;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.talraro.unitelavie.performshare.Const;

public class SAActivityConnect extends AppCompatActivity {
    /**
     * Log tag used for lifecycle logging.
     */
    private static final String TAG                                         = "SAActivityConnect";

    // network discovery handling
    public static final int     APP_DISCOVERY_THREAD_SERVER_AVAILABLE       = 200;
    /**
     * Message codes (the value of msg.what) dispatched by NetDiscoveryMessageHandler: 200 drains
     * newly discovered servers and 300 advances the progress bar animation.
     */
    public static final int     APP_DISCOVERY_THREAD_PROGRESS               = 300;

    // intent extra keys as accessible constants
    public static final String  EXTRA_MESSAGE                               = "com.example.myfirstapp.MESSAGE";
    /**
     * Extra keys shared with SAActivityDisplay. On the way out, EXTRA_MESSAGE carries the host
     * info and EXTRA_MESSAGE2 the auto-connect flag. On the way back they carry the title and
     * status text of a connection message.
     */
    public static final String  EXTRA_MESSAGE2                              = "com.example.myfirstapp.MESSAGE2";

    public static final String  INTENT_EXTRA_MESSAGE_ENCRYPTION_PSK         = "ph.spacedesk.httpwww.spacedesk.ENCRYPTION_PSK";
    public static final String  INTENT_EXTRA_MESSAGE_ENCRYPTION_IDENTITY    = "ph.spacedesk.httpwww.spacedesk.ENCRYPTION_IDENTITY";
    public static final String  INTENT_EXTRA_MESSAGE_ENCRYPTION_TYPE        = "ph.spacedesk.httpwww.spacedesk.ENCRYPTION_TYPE";

    public static final String  INTENT_EXTRA_MESSAGE_AUDIO_SESSION_ENABLE   = "ph.spacedesk.httpwww.spacedesk.AUDIO_SESSION_ENABLE";

    /**
     * Discovery task and the thread that runs it. Both are recreated by _AppDiscoveryInitialize
     * each time discovery is switched on. The thread is set to null once stopped, so pause and
     * resume skip it.
     */
    private SATaskLoopedNetDiscoveryMain        m_TaskLoopedNetDiscoveryMain;
    private PSThreadTaskLoop                    m_ThreadTaskLoopedNetDiscovery;

    // helpers for member access of GUI elements
    private ExpandableListView                  m_listView = null;
    /**
     * The two bars are animated in opposite phase by OnAppDiscoveryThreadProgress.
     */
    private ProgressBar                         m_progressBarLeft = null;
    private ProgressBar                         m_progressBarRight = null;
    /**
     * Progress dialog shown while a single IP is being looked up through discovery.
     */
    private ProgressDialog                      m_DialogProgressCancel = null;
    private ImageView                           m_ivMainLogo = null;

    // expandable list helpers
    private SAExpandableListViewAdapter         m_expandableListViewAdapter = null;
    /**
     * Target of the current single-IP lookup. Its address is compared with each discovered host
     * while the progress dialog is active, and its bDoAutoConnect decides whether a match is
     * connected to right away.
     */
    private SANetHostInfo                       m_HostInfoCurrentLookup     = null;

    // grouped for access from other activities, as static singleton
    private final SASettings                    m_Settings                  = SASettings.getInstance();

    // progress bar animation counter
    private int                                 m_progressCounter           = 0;

    // request code of display activity, first app start flag for auto connection
    private static final int                    SHOW_CONNECTION_ERROR_REQUEST       = 100;
    /**
     * Static, so it survives the activity being recreated within the same process. Auto-connect
     * therefore runs only on the first onCreate.
     */
    private static boolean                      APP_FIRST_TIME_START                = true;
    /**
     * True between _DialogProgressCancelShow and _DialogProgressCancelDismiss. While it is set,
     * discovered hosts are filtered down to the lookup target.
     */
    private boolean                             m_bDialogProgressCancelIsActive     = false;
    /**
     * Counts taps on the main image. At 7, onImageMainClicked switches on the extended menu.
     */
    private int                                 m_CountClicksForExtendedMenuEnable  = 0;

    // extended menu specifics
    private SAMovableFloatingActionButton        m_FabMenuDisplay = null;

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume......");
        // The server list is reset and the discovery thread resumed before the superclass call, so
        // the activity shows a fresh list each time it returns to the foreground.
        OnAppDiscoveryResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        OnAppDiscoveryPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // When discovery is off, the thread was already stopped by _ToggleAutoDiscovery, so it is
        // stopped here only when the setting is on.
        if(m_Settings.IsDiscoveryEnabled())
            OnAppDiscoveryDestroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        // floating action button instace and click event handling
        m_FabMenuDisplay = findViewById(R.id.fabMenuConnect);
        if(m_FabMenuDisplay != null) {
            m_FabMenuDisplay.setOnClickListener(this::OnFabMenuClick);
            m_FabMenuDisplay.requestFocus();
        }

        // access to shared preferences needs to set application context
        if(m_Settings.getSharedPreferences() == null)
            m_Settings.setSharedPreferences(getApplicationContext());

        // show connection messsage box, based on shared preferences
        if(m_Settings.IsStartupMessageBoxEnabled())
            _AlertMessageShow();

        m_expandableListViewAdapter = new SAExpandableListViewAdapter(this);
        m_listView = findViewById(R.id.lvDiscoveryMain);
        if(m_listView != null)
            m_listView.setAdapter(m_expandableListViewAdapter);

        // WiFi specific checkbox handling
        CheckBox chkLanWifi = findViewById(R.id.chkLanWifi);
        if(chkLanWifi != null)
            chkLanWifi.setChecked(m_Settings.IsDiscoveryEnabled());
        // Starts the discovery thread when the saved setting is on. The auto-connect branch below
        // relies on m_TaskLoopedNetDiscoveryMain having been created here.
        _ToggleAutoDiscovery(m_Settings.IsDiscoveryEnabled());

        // get screen related properties
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        m_ivMainLogo = findViewById(R.id.ivLogoMain);
        if(m_ivMainLogo != null) {
            // The logo is sized as a square of one tenth of the screen height. For example, 1920
            // px high gives a 192 by 192 px logo.
            m_ivMainLogo.getLayoutParams().height = (int) (height / 10.0f);
            m_ivMainLogo.getLayoutParams().width = m_ivMainLogo.getLayoutParams().height;
        }

        if(m_listView != null) {
            m_listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Resolves the tapped entry in two steps: the group position selects a key
                    // from the adapter's key list, and that key's list is then indexed by the
                    // child position.
                    SAServerItem serverItem = m_expandableListViewAdapter.getHashMap().
                            get(m_expandableListViewAdapter.getKeyList().get(groupPosition)).get(childPosition);

                    if(serverItem != null)
                        ConnectByIp(serverItem.getHostInfo(), false);
                    return true;
                }
            });
        }

        if(m_listView != null) {
            m_listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true consumes the tap, so groups cannot be collapsed. Together
                    // with ExpandAllListViewGroups this keeps every group open.
                    return true;
                }
            });
        }

        // save initial device orientation information
        SASettings.getInstance().setInitialDeviceOrientation(
                getResources().getConfiguration().orientation, getWindowManager().getDefaultDisplay().getRotation());

        m_progressBarLeft = findViewById(R.id.progressBarLevel0);
        m_progressBarRight = findViewById(R.id.progressBarLevel1);
        if(m_progressBarLeft != null)
            m_progressBarLeft.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        if(m_progressBarRight != null)
            m_progressBarRight.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // info about currently looked up server host, for instance used for auto connection
        m_HostInfoCurrentLookup = new SANetHostInfo();

        // app auto connection feature
        if(APP_FIRST_TIME_START) {
            // one time only during app start, avoid auto connection during app recreation of activity
            APP_FIRST_TIME_START = false;

            // Auto-connect needs the feature enabled and a non-empty saved IP. With discovery on,
            // the IP is first looked up through discovery and the connection happens later in
            // OnAppDiscoveryThreadServerAvailable. With discovery off, the display activity is
            // started directly.
            if(SASettings.getInstance().IsAutoConnectionEnabled()) {
                if(!SASettings.getInstance().getAutoConnectIP().isEmpty()) {
                    if(m_Settings.IsDiscoveryEnabled()) {
                        m_HostInfoCurrentLookup.Initialize(
                                new PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2("",
                                        Const.PROTOCOL_IP_PORT_TCP_MAIN_SERVER,
                                        SASettings.getInstance().getAutoConnectIP()));

                        // Read back when the host is discovered. _DialogProgressCancelDismiss
                        // clears it if the user cancels.
                        m_HostInfoCurrentLookup.bDoAutoConnect = true;

                        _DialogProgressCancelShow(
                                getString(R.string.mvcViewTextAutoConnectingTo, SASettings.getInstance().getAutoConnectIP()),
                                getString(R.string.ipValidationText));

                        // Queues the saved IP for the discovery task, which later posts
                        // APP_DISCOVERY_THREAD_SERVER_AVAILABLE when that host answers.
                        m_TaskLoopedNetDiscoveryMain.getNetDiscovery().ListHostsToDiscoverEntryInsert(
                                m_HostInfoCurrentLookup.getDiscoveryProtocolHostInfo());
                    }
                    else {
                        ConnectByIp(new PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2("",
                                Const.PROTOCOL_IP_PORT_TCP_MAIN_SERVER,
                                SASettings.getInstance().getAutoConnectIP()), true);
                    }
                }
            }
        }
    }

    // accept menu click event, add support of menu item icon visibility
    @SuppressLint("RestrictedApi")
    public void OnFabMenuClick(View view) {
        // encounter popup menu instance
        PopupMenu popupMenu = new PopupMenu(this, view);
        // Popup item selections are routed through the same handler as the options menu.
        popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);

        // inflate resources
        popupMenu.getMenuInflater().inflate(R.menu.menu_activity_connect, popupMenu.getMenu());

        // encapsulate specific concept to show icons of menu items
        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popupMenu.getMenu(), view);
        // Icons in popup menus are hidden by default. The restricted MenuPopupHelper is used to
        // force them on, which is why the method carries the RestrictedApi suppression.
        menuHelper.setForceShowIcon(true);

        // show active menu helper, menu entries
        menuHelper.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SAActivitySettings.class));
            return true;
        }

        if (id == R.id.action_input_devices) {
            startActivity(new Intent(this, SAActivityInputDevices.class));
            return true;
        }

        // Both the manual and the support entries open the same app website.
        if (id == R.id.action_view_manual || id == R.id.action_contact_support) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.app_website)));
                startActivity(intent);
            } catch (Exception ignored) {
                SAUtil.GuiMessageToastShow(SAActivityConnect.this, getString(R.string.app_website_error_browser_missing), Toast.LENGTH_LONG);
            }
            return true;
        }

        if (id == R.id.action_about) {
            final SADialog dlgAbout = new SADialog(this, CONST.GuiDialogBrandingType.AndroidOS,
                    getString(R.string.app_name_beta), SAUtil.GetAboutMessage(), getString(android.R.string.ok), null);
            dlgAbout.setCancelable(false);

            dlgAbout.setPositiveButtonOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlgAbout.dismiss();
                }
            });

            dlgAbout.show();

            return true;
        }

        // Any unknown item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // connection connected, disconnected or error happened meanwhile
        _ResetServerListView();

        // The list is reset first because a connection attempt may have ended in any state while
        // the display activity was in front.
        super.onActivityResult(requestCode, resultCode, data);

        if(SHOW_CONNECTION_ERROR_REQUEST == requestCode) {
            if (RESULT_OK == resultCode) {
                String title  = data.getStringExtra(EXTRA_MESSAGE);
                String status = data.getStringExtra(EXTRA_MESSAGE2);
                // The message dialog appears only when both title and status are present and
                // non-empty. A display activity that returns without them gives no dialog.
                if (title != null && status != null && !title.equals("") && !status.equals("") )
                    _ConnectionMessageShow(title, status);
            }
        }
    }

    public void onImageViewInfoClicked(View v) {
        final SADialog dlgAbout = new SADialog(this,
                CONST.GuiDialogBrandingType.AndroidOS, getString(R.string.ivInfoDlgTitle),
                getString(R.string.ivInfoDlgText), getString(android.R.string.ok), null);
        dlgAbout.setCancelable(false);

        dlgAbout.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgAbout.dismiss();
            }
        });

        dlgAbout.show();
    }

    // enable extended menu after seven clicks on the main image
    public void onImageMainClicked(View v) {
        // Once the extended menu is on, further taps do nothing. The flag is static on SASettings,
        // so it holds for every instance.
        if(SASettings.EXTENDED_MENU_ENABLED)
            return;

        // keep track about how many clicks detected on image
        m_CountClicksForExtendedMenuEnable++;

        // Uses >= rather than == so the toast shows exactly on the seventh tap, after which the
        // early return above stops counting.
        if(m_CountClicksForExtendedMenuEnable >= 7) {
            SASettings.EXTENDED_MENU_ENABLED = true;

            String toastText = getString(R.string.toast_extended_menu_enabled);
            SAUtil.GuiMessageToastShow(SAActivityConnect.this, toastText, Toast.LENGTH_SHORT);
        }
    }

    public void onChkLanWiFiDiscoveryClicked(View v) {
        if(v instanceof CheckBox) {
            CheckBox chkLanWifi = (CheckBox) v;
            // Starts or stops discovery from the new check state, then persists it. Pause, resume
            // and destroy read the persisted setting to decide whether to touch the thread.
            _ToggleAutoDiscovery(chkLanWifi.isChecked());
            m_Settings.setDiscoveryEnabled(chkLanWifi.isChecked());
        }
    }

    // WiFi direct discovery option
    public void onChkWiFiDirectDiscoveryClicked(View v) {
        // at the moment not supported
        if(v instanceof CheckBox) {
            CheckBox chkWifiDirect = (CheckBox) v;
            // The checkbox is forced back to unchecked, so this option can never be switched on.
            chkWifiDirect.setChecked(false);
            SAUtil.GuiMessageToastShow(SAActivityConnect.this,
                    getString(R.string.toastWiFiDirectDiscoveryComingSoonMsg), Toast.LENGTH_SHORT);
        }
    }

    public void _AddServerManuallyDialogShow(View v) {
        final SADialogIpAdd dlgIpAdd = new SADialogIpAdd(this);
        dlgIpAdd.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dlgIpAdd.dismiss(); }
        });

        dlgIpAdd.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dlgIpAdd.isIpAddressInputValid()) {
                    dlgIpAdd.dismiss();

                    // With discovery on, the typed IP becomes the lookup target and is queued for
                    // discovery behind a progress dialog. Without discovery, it is saved as a
                    // recent IP and connected to directly. In the discovery case, the recent-IP
                    // entry is added later, when the host is found.
                    if(m_Settings.IsDiscoveryEnabled()) {
                        m_HostInfoCurrentLookup.Initialize(
                                new PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2("",
                                        Const.PROTOCOL_IP_PORT_TCP_MAIN_SERVER,
                                        dlgIpAdd.getIpAddressInput()));

                        _DialogProgressCancelShow(
                                getString(R.string.manuallyAddingIpText)
                                        + dlgIpAdd.getIpAddressInput(),
                                getString(R.string.ipValidationText));

                        m_TaskLoopedNetDiscoveryMain.getNetDiscovery().ListHostsToDiscoverEntryInsert(
                                m_HostInfoCurrentLookup.getDiscoveryProtocolHostInfo());
                    }
                    else {
                        PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 protocolDiscoveryHostInfo = new PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2(
                                "", Const.PROTOCOL_IP_PORT_TCP_MAIN_SERVER, dlgIpAdd.getIpAddressInput());

                        // additionally add ip to recent ip list, for drop down
                        m_Settings.addRecentIpAddressToList(dlgIpAdd.getIpAddressInput());

                        ConnectByIp(protocolDiscoveryHostInfo, false);
                    }
                }
                else {
                    // Not a valid IP
                    SAUtil.GuiMessageToastShow(SAActivityConnect.this,
                            getString(R.string.toastInvalidIpText) + dlgIpAdd.getIpAddressInput(), Toast.LENGTH_SHORT);
                    // An invalid address closes the dialog after the toast, so the user must
                    // reopen it to try again.
                    dlgIpAdd.dismiss();
                }
            }
        });

        dlgIpAdd.show();
    }

    /**
     * Opens the display activity for the given host. The result comes back to onActivityResult
     * under SHOW_CONNECTION_ERROR_REQUEST. EXTRA_MESSAGE2 is added only for auto-connect, so its
     * absence means a manual connection.
     */
    private void ConnectByIp(PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 discoveryProtocolHostInfo, boolean bAutoConnect) {
        Intent intent = new Intent(SAActivityConnect.this, SAActivityDisplay.class);
        intent.putExtra(EXTRA_MESSAGE, discoveryProtocolHostInfo);
        if (bAutoConnect)
            intent.putExtra(EXTRA_MESSAGE2, true);
        startActivityForResult(intent, SHOW_CONNECTION_ERROR_REQUEST);
    }

    private void ExpandAllListViewGroups() {
        // Group expansion is posted to the UI thread because the views may only be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < m_expandableListViewAdapter.getGroupCount(); i++)
                    m_listView.expandGroup(i);
            }
        });
    }

    private void _ConnectionMessageShow(String title, String message) {
        final SADialog dlgConnectionMsg = new SADialog(
                this,
                CONST.GuiDialogBrandingType.AndroidOS, title, message,
                getString(R.string.dlgInitialInfoPosButton), null);

        // Not cancelable, so only the button closes the dialog.
        dlgConnectionMsg.setCancelable(false);

        dlgConnectionMsg.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlgConnectionMsg.dismiss();
            }
        });

        dlgConnectionMsg.show();
    }

    private void _AlertMessageShow() {
        final SADialog dlgInitialInfo = new SADialog(
                this,
               CONST.GuiDialogBrandingType.AndroidOS,
                getString(R.string.dlgInitialInfoTitle), getString(R.string.dlgInitialInfoText),
                getString(R.string.dlgInitialInfoBtn), null);

        dlgInitialInfo.setCancelable(false);

        dlgInitialInfo.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticking the dialog's checkbox before confirming turns the startup message off
                // for later starts.
                if (dlgInitialInfo.getCheckBoxIsChecked())
                    SASettings.getInstance().EnableStartupMessageBox(false);

                dlgInitialInfo.dismiss();
            }
        });

        dlgInitialInfo.setCheckBoxText(getString(R.string.dlgInitialInfoCheckboxText));
        dlgInitialInfo.show();
    }

    private void _DialogProgressCancelShow(final String title, String message) {
        m_DialogProgressCancel = new ProgressDialog(this);
        m_DialogProgressCancel.setTitle(title);
        m_DialogProgressCancel.setMessage(message);
        // Back and outside taps do not close this dialog. The negative button is the only way out
        // besides a successful lookup.
        m_DialogProgressCancel.setCancelable(false);

        m_DialogProgressCancel.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.dlgProgressCancelNegBtn), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SAUtil.GuiMessageToastShow(SAActivityConnect.this,
                                title + getString(R.string.dlgProgressCanceledToastText), Toast.LENGTH_SHORT);
                        // A cancel also removes the pending IP from the discovery list, through
                        // _DialogProgressCancelDismiss.
                        _DialogProgressCancelDismiss();
                    }
                });

        m_DialogProgressCancel.show();
        m_bDialogProgressCancelIsActive = true;
    }


    private void _DialogProgressCancelDismiss() {
        // The pending IP is taken off the discovery list before the dialog check, so the removal
        // happens even when no dialog exists.
        m_TaskLoopedNetDiscoveryMain.getNetDiscovery().ListHostsToDiscoverEntryRemove(
                m_HostInfoCurrentLookup.getDiscoveryProtocolHostInfo().getIpAddress());

        if(m_DialogProgressCancel == null)
            return;

        m_DialogProgressCancel.dismiss();
        // Clearing the auto-connect flag here is why OnAppDiscoveryThreadServerAvailable reads it
        // before calling this method.
        m_HostInfoCurrentLookup.bDoAutoConnect = false;
        m_bDialogProgressCancelIsActive = false;
    }

    // add discovered servers to the list shown on activity
    private void OnAppDiscoveryThreadServerAvailable() {
        // Drains the discovered-host queue until it returns null. Each entry is removed as it is
        // read, so entries skipped by continue are discarded rather than kept for later.
        do {
            PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 protocolDiscoveryHostInfo =
                    m_TaskLoopedNetDiscoveryMain.getNetDiscovery().ListHostsDiscoveredEntryRemove();

            if(protocolDiscoveryHostInfo == null)
                break;

            if(m_bDialogProgressCancelIsActive) {
                if(m_HostInfoCurrentLookup.getDiscoveryProtocolHostInfo().getIpAddress() == null)
                    continue;

                if(!m_HostInfoCurrentLookup.getDiscoveryProtocolHostInfo().getIpAddress().equals(
                        protocolDiscoveryHostInfo.getIpAddress()))
                    continue;

                if(protocolDiscoveryHostInfo.getIpAddress() != null) {
                    // The list text is the address's string form with its first character removed
                    // by substring(1).
                    SAServerItem serverItem = new SAServerItem(
                            protocolDiscoveryHostInfo.getIpAddress().toString().substring(1),
                            protocolDiscoveryHostInfo.getHostname(), null, protocolDiscoveryHostInfo);

                    m_expandableListViewAdapter.addEntry(serverItem);
                    ExpandAllListViewGroups();

                    // additionally add ip to recent ip list, for drop down
                    m_Settings.addRecentIpAddressToList(serverItem.getIP());

                    // check connect pending, as immediately connection needed
                    // from fresh event of loaded "unknown" host info
                    boolean bAutoConnect = m_HostInfoCurrentLookup.bDoAutoConnect;
                    _DialogProgressCancelDismiss();

                    if (bAutoConnect)
                        ConnectByIp(protocolDiscoveryHostInfo, true);
                }
            }
            else {
                if(protocolDiscoveryHostInfo.getIpAddress() != null) {
                    SAServerItem serverItem = new SAServerItem(
                            protocolDiscoveryHostInfo.getIpAddress().toString().substring(1),
                            protocolDiscoveryHostInfo.getHostname(), null, protocolDiscoveryHostInfo);

                    m_expandableListViewAdapter.addEntry(serverItem);
                    ExpandAllListViewGroups();
                }
            }
        } while(true);
    }

    private void OnAppDiscoveryThreadProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The counter steps by 15 modulo 100, so 0 becomes 15, 30, and so on up to 90,
                // then 5. The right bar is driven from the same counter offset by 20 in the other
                // direction. For example, a counter of 15 gives the right bar (100 - 15 - 20) %
                // 100 = 65.
                m_progressCounter = (m_progressCounter + 15) % 100;
                m_progressBarLeft.setProgress(m_progressCounter);
                m_progressBarRight.setProgress((100 - m_progressCounter - 20) % 100);
            }
        });
    }

    /**
     * Receives the discovery task's posts. Because it is created with no explicit Looper, it runs
     * on the thread that calls _AppDiscoveryInitialize, which in this class is always a UI
     * callback.
     */
    private class NetDiscoveryMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case APP_DISCOVERY_THREAD_SERVER_AVAILABLE: {
                    Log.d("SA_THREAD_SYNC","NetDiscoveryMessageHandler received message - APP_DISCOVERY_THREAD_SERVER_AVAILABLE!");
                    OnAppDiscoveryThreadServerAvailable();
                    break;
                }

                case APP_DISCOVERY_THREAD_PROGRESS: {
                    Log.d("SA_THREAD_SYNC","NetDiscoveryMessageHandler received message - APP_DISCOVERY_THREAD_PROGRESS!");
                    OnAppDiscoveryThreadProgress();
                    break;
                }
            }
        }
    }

    private void _AppDiscoveryInitialize() {
        NetDiscoveryMessageHandler handler = new NetDiscoveryMessageHandler();
        m_TaskLoopedNetDiscoveryMain = new SATaskLoopedNetDiscoveryMain();
        // The task is given the handler before its thread starts, so reports can be posted from
        // the first loop iteration.
        m_TaskLoopedNetDiscoveryMain.Initialize(handler);
        m_ThreadTaskLoopedNetDiscovery = new PSThreadTaskLoop();
        m_ThreadTaskLoopedNetDiscovery.Start(m_TaskLoopedNetDiscoveryMain);
    }

    // on app not longer active
    private void OnAppDiscoveryPause() {
        // Suspends the loop while the activity is not in the foreground. The null check covers a
        // thread already stopped by switching discovery off.
        if(m_Settings.IsDiscoveryEnabled())
            if(m_ThreadTaskLoopedNetDiscovery != null)
                m_ThreadTaskLoopedNetDiscovery.Suspend();
    }

    // on app visible and active
    private void OnAppDiscoveryResume() {
        _ResetServerListView();

        if(m_Settings.IsDiscoveryEnabled())
            if (m_ThreadTaskLoopedNetDiscovery != null)
                m_ThreadTaskLoopedNetDiscovery.Resume();

        View v = findViewById(R.id.tvCannotDetectAnyMachineDiscoveryOn);
        if(v != null)
            v.setVisibility((m_Settings.IsDiscoveryEnabled())? View.VISIBLE: View.GONE);

        v = findViewById(R.id.tvCannotDetectAnyMachineDiscoveryOff);
        if(v != null)
            v.setVisibility((m_Settings.IsDiscoveryEnabled())? View.GONE: View.VISIBLE);
    }

    // on app is not visible or about to be destroyed
    private void OnAppDiscoveryDestroy() {
        if(m_ThreadTaskLoopedNetDiscovery != null) {
            // do wakeup for processing loop
            m_ThreadTaskLoopedNetDiscovery.Resume();

            // wait until processing loop finished
            m_ThreadTaskLoopedNetDiscovery.RequestExit();
            // Blocks the caller until the loop thread ends. The reference is then dropped, so
            // pause, resume and a second destroy do nothing.
            m_ThreadTaskLoopedNetDiscovery.Wait();
            m_ThreadTaskLoopedNetDiscovery = null;
        }
    }

    private void _ToggleAutoDiscovery(boolean enabled) {
        TextView tv = findViewById(R.id.tvDiscoveryHeader);

        TextView tvCannotDetectAnyMachineDiscoveryOn = findViewById(R.id.tvCannotDetectAnyMachineDiscoveryOn);
        TextView tvCannotDetectAnyMachineDiscoveryOff = findViewById(R.id.tvCannotDetectAnyMachineDiscoveryOff);

        if(enabled) {
            // A new task and thread are created on every switch-on, since the previous pair was
            // stopped and released on switch-off.
            _AppDiscoveryInitialize();
        }
        else {
            OnAppDiscoveryDestroy();
            // With discovery off, previously found servers are cleared from the list.
            _ResetServerListView();
        }

        if (tv != null) {
            tv.setText(getString(enabled ? R.string.hostname : R.string.hostnameDiscoveryOff));
        }

        if(tvCannotDetectAnyMachineDiscoveryOn != null) {
            tvCannotDetectAnyMachineDiscoveryOn.setVisibility(enabled ? View.VISIBLE: View.GONE);
        }

        if(tvCannotDetectAnyMachineDiscoveryOff != null) {
            tvCannotDetectAnyMachineDiscoveryOff.setVisibility(enabled ? View.GONE: View.VISIBLE);
        }
    }

    // reset entire view for servers listing by recreating the adapter
    public void _ResetServerListView() {
        // A new adapter, rather than clearing the old one, drops every entry at once. The child
        // click handler reads m_expandableListViewAdapter, so it sees the new adapter.
        m_expandableListViewAdapter = new SAExpandableListViewAdapter(this);
        m_listView.setAdapter(m_expandableListViewAdapter);

        View v = findViewById(R.id.tvCannotDetectAnyMachineDiscoveryOn);
        // Always shows the discovery-on hint. Callers that depend on the setting, such as
        // OnAppDiscoveryResume and _ToggleAutoDiscovery, set the visibility again afterwards.
        if(v != null)
            v.setVisibility(View.VISIBLE);
    }
}
