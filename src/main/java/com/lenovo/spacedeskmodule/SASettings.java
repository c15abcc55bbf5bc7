/*
 * Keeps the app's user settings in the default SharedPreferences of a context and exposes them as
 * typed getters and setters through one lazily created shared instance. Each accessor resolves its
 * preference key from a string resource at call time, so Initialize or setSharedPreferences must
 * run first to supply the context and store. Until then any accessor that touches them throws
 * NullPointerException. Initialize also seeds missing keys in one batch, so later reads mostly see
 * seeded values rather than each getter's own fallback. Native resolution and initial device
 * orientation live only in memory; presets, the recent address list and enum choices are decoded
 * here from stored strings, ints or indexed keys.
 */
package com.lenovo.spacedeskmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;

import com.lenovo.spacedeskmodule.CONST.PROTOCOL_V3DDK_SMPL_COLOR_TYPE;
import com.lenovo.spacedeskmodule.CONST.TJSAMP;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SASettings {

    /**
     * Store for every persisted value; null until Initialize or setSharedPreferences assigns it.
     */
    private SharedPreferences m_Preferences;

    /**
     * Native width and height stay 0 until setNativeResolution is called and are never written to
     * preferences.
     */
    private int m_NativeResX = 0;
    private int m_NativeResY = 0;

    /**
     * -1 means not yet set, which getInitialDeviceOrientation reports as 1; otherwise it holds the
     * 1 or 0 computed by setInitialDeviceOrientation.
     */
    private int m_InitialDeviceOrientation = -1;

    /**
     * Used to resolve every preference key from string resources, so it must be non-null before
     * any accessor runs.
     */
    private Context m_Context;

    //
    // singleton implementation
    //
    private static SASettings m_Instance;

    public static boolean EXTENDED_MENU_ENABLED = true;

    /**
     * Private so instances come only from getInstance.
     */
    private SASettings(){

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call. Its
     * fields start empty, so callers still need Initialize before using any setting.
     */
    public static SASettings getInstance() {
        if (m_Instance == null){
            m_Instance = new SASettings();
        }
        return m_Instance;
    }

    /**
     * A null context returns at once and leaves any earlier context and store in place. Otherwise
     * it binds the context's default preferences and seeds every missing key; keys already present
     * keep their stored values, so a repeated call does not overwrite existing settings.
     */
    public void Initialize(Context context){
        if (context == null) {
            return;
        }
        m_Context = context;
        m_Preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // set default settings
        _setDefaultSettings();
    }

    /**
     * Returns the bound store, which is null before Initialize or setSharedPreferences.
     */
    public SharedPreferences getSharedPreferences() {
        return m_Preferences;
    }

    /**
     * Rebinds context and store like Initialize but skips seeding defaults, so keys absent from
     * the new store fall back to each getter's own default value.
     */
    public void setSharedPreferences(Context context) {
        m_Context = context;
        m_Preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Kept in memory only, so the values are lost when the process ends and must be set again.
     */
    public void setNativeResolution(int resX, int resY) {
        m_NativeResX = resX;
        m_NativeResY = resY;
    }

    /**
     * Returns the stored instance GUID, creating a random UUID wrapped in braces on first use.
     * apply() updates the in-memory preference map at once, so the getString below already sees
     * the new value before the disk write finishes.
     */
    public String getInstanceID()
    {
        final String keyInstanceId = m_Context.getResources().getString(R.string.pref_key_instance_guid);

        if (!m_Preferences.contains(keyInstanceId)) {
            // generating a GUID
            String guid = "{" + UUID.randomUUID().toString() + "}";
            m_Preferences.edit().putString(keyInstanceId, guid).apply();
        }
        return m_Preferences.getString(keyInstanceId, "");
    }

    public int getNativeResX() {
        return m_NativeResX;
    }

    public int getNativeResY() {
        return m_NativeResY;
    }

    /**
     * Returns the custom width, but first folds in any pending preset choice. The resolution list
     * stores an index as a string, where -1 means the user typed the size directly. If an index is
     * set, the preset's width and height are copied into the custom X/Y keys and the list is reset
     * to -1, so only the first call after a choice converts it. Example: a fresh install seeds
     * "2", so the first call stores 800 and 600 and returns 800. Call this before getCustomResY,
     * which only reads the stored height.
     */
    public int getCustomResX() {
        String keyX = m_Context.getResources().getString(R.string.pref_key_res_arb_X);
        String keyResolutionList = m_Context.getResources().getString(R.string.pref_key_resolution_list);

        if (keyX == null || keyResolutionList == null) {
            return m_Preferences.getInt(keyX, 1024);
        }

        // checking the "resolution list" settings
        Integer selectedResIndex = SAUtil.tryParseInt(m_Preferences.getString(keyResolutionList,"-1"));
        // Text that does not parse as an integer is treated like -1, the user-defined case.
        if(selectedResIndex==null) selectedResIndex = -1;
        if (selectedResIndex == -1) {
            // read user defined resolution
            return m_Preferences.getInt(keyX, 1024);
        }
        else {
            int currentCustomX = _getResolutionX(selectedResIndex);
            int currentCustomY = _getResolutionY(selectedResIndex);

            // updating user defined resolution settings with resolution chosen from device list
            setCustomResX(Integer.toString(currentCustomX));
            setCustomResY(Integer.toString(currentCustomY));

            // marked "resolution list" settings as "user defined value"
            m_Preferences.edit().putString(keyResolutionList, "-1").apply();

            return currentCustomX;
        }
    }

    /**
     * Reads only the stored height with fallback 768; it never looks at the resolution list, so a
     * pending preset reaches it only after getCustomResX has copied it over.
     */
    public int getCustomResY() {
        String keyY = m_Context.getResources().getString(R.string.pref_key_res_arb_Y);
        return m_Preferences.getInt(keyY, 768);
    }

    /**
     * Parses with Integer.parseInt, so non-numeric input throws NumberFormatException before
     * anything is stored.
     */
    public void setCustomResX(String x) {
        String keyX = m_Context.getResources().getString(R.string.pref_key_res_arb_X);
        int intX = Integer.parseInt(x);
        m_Preferences.edit().putInt(keyX, intX).apply();
    }

    /**
     * Same parsing rule as setCustomResX: non-numeric input throws and nothing is written.
     */
    public void setCustomResY(String y) {
        String keyY = m_Context.getResources().getString(R.string.pref_key_res_arb_Y);
        int intY = Integer.parseInt(y);
        m_Preferences.edit().putInt(keyY, intY).apply();
    }

    /**
     * Each setter in this group resolves its key from resources and writes one value with apply(),
     * which updates memory at once and persists in the background.
     */
    public void setMenuDisplayState(int state)
    {
        final String keyMenuDisplay = m_Context.getResources().getString(R.string.pref_key_menu_display_state);
        m_Preferences.edit().putInt(keyMenuDisplay, state).apply();
    }

    public void setAudioStateInSession(boolean state)
    {
        final String keyAudioInSessionState = m_Context.getResources().getString(R.string.pref_key_audio_in_session_state);
        m_Preferences.edit().putBoolean(keyAudioInSessionState, state).apply();
    }

    public void setDiscoveryEnabled(boolean state)
    {
        final String keyDiscovery = m_Context.getResources().getString(R.string.pref_key_discovery);
        m_Preferences.edit().putBoolean(keyDiscovery, state).apply();
    }

    public void setTimeoutAutoConnect(int time) {
        String keyTime = m_Context.getResources().getString(R.string.pref_key_timeout_auto_connect);
        m_Preferences.edit().putInt(keyTime, time).apply();
    }

    public void setTimeoutReConnect(int time) {
        String keyTime = m_Context.getResources().getString(R.string.pref_key_timeout_reconnect);
        m_Preferences.edit().putInt(keyTime, time).apply();
    }

    /**
     * Stores the enum ordinal as a decimal string, the same form as the seeded "0";
     * getEncryptionType turns it back into an index, so reordering the enum constants changes what
     * stored values mean.
     */
    public void setEncryptionType(CONST.EncryptionType t)
    {
        final String keyEncryption = m_Context.getResources().getString(R.string.pref_key_encryption);
        m_Preferences.edit().putString(keyEncryption, Integer.toString(t.ordinal())).apply();
    }

    /**
     * Stored as a plain string; getEncryptionPskKey returns an empty string when none was stored.
     */
    public void setEncryptionPskKey(String key)
    {
        final String keyEncryptionPskKey = m_Context.getResources().getString(R.string.pref_key_encryption_psk_key);
        m_Preferences.edit().putString(keyEncryptionPskKey, key).apply();
    }

    public void setEncryptionPskIdentity(String identity)
    {
        final String keyEncryptionPskIdentity = m_Context.getResources().getString(R.string.pref_key_encryption_psk_identity);
        m_Preferences.edit().putString(keyEncryptionPskIdentity, identity).apply();
    }

    public void setConWatcherPollingPeriod(int period)
    {
        final String keyConWatcherPollPeriod = m_Context.getResources().getString(R.string.pref_key_con_watcher_poll_period);
        m_Preferences.edit().putInt(keyConWatcherPollPeriod, period).apply();
    }

    public void setConWatcherTimeoutDelta(int delta)
    {
        final String keyConWatcherTimeoutDelta = m_Context.getResources().getString(R.string.pref_key_con_watcher_timeout_delta);
        m_Preferences.edit().putInt(keyConWatcherTimeoutDelta, delta).apply();
    }

    /**
     * Looks up a preset without reading or changing stored preferences, unlike getCustomResX.
     */
    public int getCustomListResX(int resolutionListOption) {
        return _getResolutionX(resolutionListOption);
    }

    public int getCustomListResY(int resolutionListOption) {
        return _getResolutionY(resolutionListOption);
    }

    /**
     * Falls back to 70, but Initialize seeds 60, so 70 appears only when the key is missing from
     * the bound store.
     */
    public int getImageQuality() {
        String key = m_Context.getResources().getString(R.string.pref_key_compression_quality);
        return m_Preferences.getInt(key, 70);
    }

    /**
     * Maps the stored color depth to a subsampling constant: YUV444 gives TJSAMP_444, YUV422 gives
     * TJSAMP_422, and every other result, including YUV420, the UNUSED values, MAX and UNDEFINED,
     * keeps the starting TJSAMP_420.
     */
    public TJSAMP getSubsampling() {
        TJSAMP result = TJSAMP.TJSAMP_420;

        PROTOCOL_V3DDK_SMPL_COLOR_TYPE colorDepthSetting = getColorDepth();

        // getColorDepth assigns a value on every path, so colorDepthSetting is never null here.
        if (colorDepthSetting.equals(PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_COLOR_YUV444)) {
            result = TJSAMP.TJSAMP_444;
        }
        else if (colorDepthSetting.equals(PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_COLOR_YUV422)) {
            result = TJSAMP.TJSAMP_422;
        }
        else if (colorDepthSetting.equals(PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_COLOR_YUV420)) {
            result = TJSAMP.TJSAMP_420;
        }

        return result;
    }

    /**
     * Decodes the stored string code 1 to 8 into the protocol color type; the seeded and fallback
     * code "6" yields YUV420. Codes 5, 6 and 7 are the three listed in the defaults section. Any
     * other number gives UNDEFINED, and non-numeric text throws NumberFormatException from
     * parseInt.
     */
    private PROTOCOL_V3DDK_SMPL_COLOR_TYPE getColorDepth() {
        PROTOCOL_V3DDK_SMPL_COLOR_TYPE result;

        // retrieve value from preferences
        String keyColorDepth = m_Context.getResources().getString(R.string.pref_key_color_depth);
        if (keyColorDepth == null) {
            result = PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_COLOR_YUV420;
        }
        else{
            // get Color Depth value from SharedPreferences
            String strColorDepth = m_Preferences.getString(keyColorDepth, "6");
            int colorDepth = Integer.parseInt(strColorDepth);

            switch (colorDepth) {
                case 1:{
                    result = PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_UNUSED1;
                    break;
                }
                case 2:{
                    result = PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_UNUSED2;
                    break;
                }case 3:{
                    result = PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_UNUSED3;
                    break;
                }case 4:{
                    result = PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_UNUSED4;
                    break;
                }case 5:{
                    result = PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_COLOR_YUV444;
                    break;
                }case 6:{
                    result = PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_COLOR_YUV420;
                    break;
                }case 7:{
                    result = PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_COLOR_YUV422;
                    break;
                }case 8:{
                    result = PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_COLOR_MAX;
                    break;
                }
                default:{
                    result = PROTOCOL_V3DDK_SMPL_COLOR_TYPE.PROTOCOL_V3DDK_SMPL_COLOR_UNDEFINED;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Fallback true matches the value Initialize seeds.
     */
    public boolean IsKtmMouseEnabled() {
        // retrieve value from preferences
        String keyKtm = m_Context.getResources().getString(R.string.pref_key_ktm_mouse);

        return m_Preferences.getBoolean(keyKtm, true);
    }

    public boolean IsKtmStylusEnabled() {
        // retrieve value from preferences
        String keyKtm = m_Context.getResources().getString(R.string.pref_key_ktm_stylus);

        return m_Preferences.getBoolean(keyKtm, true);
    }

    /**
     * True only when both the sonar pen flag and the stylus flag are set. Example: sonar pen true
     * with stylus false gives false, whatever the sonar pen key holds.
     */
    public boolean IsKtmSonarpenEnabled() {
        // retrieve value from preferences
        String keyKtm = m_Context.getResources().getString(R.string.pref_key_ktm_sonarpen);

        return  m_Preferences.getBoolean(keyKtm, false) && IsKtmStylusEnabled();
    }

    public boolean IsKtmSonarPenPalmRejectionEnabled() {
        // retrieve value from preferences
        String keyKtm = m_Context.getResources().getString(R.string.pref_key_ktm_sonar_pen_palm_rejection);
        return m_Preferences.getBoolean(keyKtm, false);
    }

    /**
     * The fallback here is false while Initialize seeds true, so a store bound via
     * setSharedPreferences without this key reports rotation off.
     */
    public boolean IsAutoRotationEnabled() {
        // retrieve value from preferences
        String keyAutoRotation = m_Context.getResources().getString(R.string.pref_key_autorotation);

        return m_Preferences.getBoolean(keyAutoRotation, false);
    }

    public boolean IsDisplayMenuEnabled() {
        // retrieve value from preferences
        String keyDisplayMenu = m_Context.getResources().getString(R.string.pref_key_display_menu);

        return m_Preferences.getBoolean(keyDisplayMenu, true);
    }

    public boolean IsAutoConnectionEnabled() {
        // retrieve value from preferences
        String keyAutoConnection = m_Context.getResources().getString(R.string.pref_key_auto_connect);

        return m_Preferences.getBoolean(keyAutoConnection, false);
    }

    /**
     * Shares its key with setDiscoveryEnabled and EnableDiscovery, so either setter changes this
     * result.
     */
    public boolean IsDiscoveryEnabled() {
        // retrieve value from preferences
        String keyDiscoveryEnabled = m_Context.getResources().getString(R.string.pref_key_discovery);

        return m_Preferences.getBoolean(keyDiscoveryEnabled, false);
    }

    public boolean IsNativeResEnabled() {
        // retrieve value from preferences
        String keyNativeResEnabled = m_Context.getResources().getString(R.string.pref_key_native_resolution);
        // Fallback true matches the value Initialize seeds.
        return m_Preferences.getBoolean(keyNativeResEnabled, true);
    }

    public boolean IsCustomResEnabled() {
        // retrieve value from preferences
        String keyCustomResEnabled = m_Context.getResources().getString(R.string.pref_key_custom_resolution);

        return m_Preferences.getBoolean(keyCustomResEnabled, true);
    }

    public boolean IsStartupMessageBoxEnabled() {
        // retrieve value from preferences
        String keyStartupMsgBox = m_Context.getResources().getString(R. string.pref_key_startup_message);
        return m_Preferences.getBoolean(keyStartupMsgBox, true);
    }

    public boolean IsAudioEnabled() {
        // retrieve value from preferences
        String keyAudioEnable = m_Context.getResources().getString(R.string.pref_key_audio);

        return m_Preferences.getBoolean(keyAudioEnable, true); // enabled by default
    }

    /**
     * Same key as setAudioStateInSession; Initialize does not seed it, so it reads true until that
     * setter writes a value.
     */
    public boolean IsAudioInSessionStateOn() {
        // retrieve value from preferences
        String keyAudioInSessionState = m_Context.getResources().getString(R.string.pref_key_audio_in_session_state);

        return m_Preferences.getBoolean(keyAudioInSessionState, true); // enabled by default
    }

    /**
     * Each Enable method writes one boolean through a single editor and apply(); EnableDiscovery
     * writes the same key as setDiscoveryEnabled.
     */
    public void EnableStartupMessageBox(boolean flag)
    {
        String keyStartupMsgBox = m_Context.getResources().getString(R. string.pref_key_startup_message);
        SharedPreferences.Editor editor = m_Preferences.edit();
        editor.putBoolean(keyStartupMsgBox, flag);
        editor.apply();
    }

    /**
     * Stores only the sonar pen flag; IsKtmSonarpenEnabled still reports false while the stylus
     * flag is off.
     */
    public void EnableSonarPen(boolean flag)
    {
        String keyEnablePen = m_Context.getResources().getString(R.string.pref_key_ktm_sonarpen);
        SharedPreferences.Editor editor = m_Preferences.edit();
        editor.putBoolean(keyEnablePen, flag);
        editor.apply();
    }

    public void EnableSonarPenPalmRejection(boolean flag) {

        String keySonarPenPalmRejection = m_Context.getResources().getString(R.string.pref_key_ktm_sonar_pen_palm_rejection);
        SharedPreferences.Editor editor = m_Preferences.edit();
        editor.putBoolean(keySonarPenPalmRejection, flag);
        editor.apply();
    }

    public void EnableAutoRotation(boolean flag)
    {
        String keyAutoRotation = m_Context.getResources().getString(R.string.pref_key_autorotation);
        SharedPreferences.Editor editor = m_Preferences.edit();
        editor.putBoolean(keyAutoRotation, flag);
        editor.apply();
    }

    public void EnableDiscovery(boolean flag)
    {
        String keyDiscovery = m_Context.getResources().getString(R.string.pref_key_discovery);
        SharedPreferences.Editor editor = m_Preferences.edit();
        editor.putBoolean(keyDiscovery, flag);
        editor.apply();
    }

    public void EnableAudio(boolean flag)
    {
        String keyEnableAudio = m_Context.getResources().getString(R.string.pref_key_audio);
        SharedPreferences.Editor editor = m_Preferences.edit();
        editor.putBoolean(keyEnableAudio, flag);
        editor.apply();
    }

    /**
     * The touch type is stored as a numeric string; the seeded "0" returns 0 and non-numeric text
     * throws NumberFormatException.
     */
    public int getKtmTouchType() {
        // retrieve value from preferences
        String key = m_Context.getResources().getString(R.string.pref_key_ktm_touch_type);

        if (key == null) {
            return 0;
        }

        // get Touch Type value from SharedPreferences - "Touch" option
        return Integer.parseInt(m_Preferences.getString(key, "0"));
    }

    /**
     * Returns an empty string when no address is stored, which is also the seeded value.
     */
    public String getAutoConnectIP() {
        // retrieve IP value from preferences
        String key = m_Context.getResources().getString(R.string.pref_key_auto_connect_ip);

        // get IP value from SharedPreferences
        return m_Preferences.getString(key, "");
    }

    /**
     * The rate is stored as a string and parsed to short, so the seeded "0" returns 0. Values
     * outside the short range or non-numeric text throw NumberFormatException. The value is read
     * twice, once for the log line and once for the result.
     */
    public short getFpsRate() {
        // retrieve fps from preferences
        String keyFps = m_Context.getResources().getString(R.string.pref_key_fps);

        if (keyFps == null) {
            return 0;
        }
        Log.i("SASettings", "keyFps is: " + m_Preferences.getString(keyFps, "0"));

        // get fps value from SharedPreferences
        return Short.parseShort( m_Preferences.getString(keyFps, "0"));
    }

    /**
     * Stored code "1" selects ARGB_8888; any other number, including the seeded "0", selects
     * RGB_565. Non-numeric text throws NumberFormatException.
     */
    public Bitmap.Config getBitmapConfig() {
        // retrieve from preferences
        String key = m_Context.getResources().getString(R.string.pref_key_bmp_cnf);

        if (key == null) {
            return Bitmap.Config.RGB_565;
        }

        // get Sampling value from SharedPreferences
        int cnf = Integer.parseInt(m_Preferences.getString(key, "0"));

        // 0=> 2byte/pixel (RGB565), 1=> 4byte/pixel (ARGB8888)
        if (cnf == 1) {
            return Bitmap.Config.ARGB_8888;
        }
        else{
            return Bitmap.Config.RGB_565;
        }
    }

    /**
     * The list is kept as a count key plus one string key per slot, named by appending the slot
     * index to the base key, so the newest entry sits under base key plus "0". Slots below the
     * count that hold no string are skipped, so the result can be shorter than the count.
     */
    public List<String> getRecentIpAddressList() {
        final String keyAddresses = m_Context.getResources().getString(R.string.pref_key_recent_ip_addresses_list);
        final String keyCount = m_Context.getResources().getString(R.string.pref_key_recent_ip_addresses_list_count);

        List<String> outList = new ArrayList<>();

        // Only the count decides how many slots are read; an absent count gives an empty list.
        int count = m_Preferences.getInt(keyCount, 0);
        if (count == 0) {
            return outList;
        }

        for (int i=0; i<count; i++) {
            String dataToCheck = m_Preferences.getString(keyAddresses + i, null);
            if (dataToCheck != null) {
                outList.add(dataToCheck);
            }
        }

        return outList;
    }

    public int getTimeOutAutoConnect() {
        String keyTime = m_Context.getResources().getString(R.string.pref_key_timeout_auto_connect);
        return  m_Preferences.getInt(keyTime, 0);
    }

    public int getTimeOutReConnect() {
        String keyTime = m_Context.getResources().getString(R.string.pref_key_timeout_reconnect);
        return  m_Preferences.getInt(keyTime, 0);
    }

    /**
     * Parses the stored ordinal and indexes the enum values; "0", the seeded value, gives the
     * first constant. An index outside the enum throws ArrayIndexOutOfBoundsException and
     * non-numeric text throws NumberFormatException.
     */
    public CONST.EncryptionType getEncryptionType() {
        // retrieve value from preferences
        String key = m_Context.getResources().getString(R.string.pref_key_encryption);
        if (key == null) {
            return CONST.EncryptionType.values()[0];
        }

        int t = Integer.parseInt(m_Preferences.getString(key, "0"));
        return CONST.EncryptionType.values()[t];
    }

    public String getEncryptionPskKey() {
        final String keyEncryptionPskKey = m_Context.getResources().getString(R.string.pref_key_encryption_psk_key);
        return m_Preferences.getString(keyEncryptionPskKey, "");
    }

    public String getEncryptionPskIdentity() {
        final String keyEncryptionPskIdentity = m_Context.getResources().getString(R.string.pref_key_encryption_psk_identity);
        return m_Preferences.getString(keyEncryptionPskIdentity, "");
    }

    /**
     * Not seeded by Initialize, so the fallback applies until setConWatcherPollingPeriod writes a
     * value.
     */
    public int getConWatcherPollingPeriod() {
        final String keyConWatcherPollPeriod = m_Context.getResources().getString(R.string.pref_key_con_watcher_poll_period);
        return m_Preferences.getInt(keyConWatcherPollPeriod, 10000); // 10 seconds by default
    }

    /**
     * Not seeded by Initialize, so the fallback applies until setConWatcherTimeoutDelta writes a
     * value.
     */
    public int getConWatcherTimeoutDelta() {
        final String keyConWatcherTimeoutDelta = m_Context.getResources().getString(R.string.pref_key_con_watcher_timeout_delta);
        return m_Preferences.getInt(keyConWatcherTimeoutDelta, 20000); // 20 seconds by default
    }

    /**
     * Not seeded by Initialize; returns 1 until setMenuDisplayState stores another value.
     */
    public int getMenuDisplayState() {
        final String keyMenuDisplay = m_Context.getResources().getString(R.string.pref_key_menu_display_state);
        return m_Preferences.getInt(keyMenuDisplay, 1);
    }

    /**
     * Moves or inserts the address at slot 0 and rewrites the count and every slot. Example:
     * stored [A, B, C] plus B gives [B, A, C] with count 3; plus D gives [D, A, B, C] with count
     * 4. List.remove compares with equals, so a duplicate is matched by content, and there is no
     * size cap.
     */
    public void addRecentIpAddressToList(String address) {
        final String keyAddresses = m_Context.getResources().getString(R.string.pref_key_recent_ip_addresses_list);
        final String keyCount = m_Context.getResources().getString(R.string.pref_key_recent_ip_addresses_list_count);

        // get a list of recently used ip addresses
        List<String> loadedList = getRecentIpAddressList();

        // if address is already in the list - remove it and set as a first element on a list
        loadedList.remove(address);

        // adding new ip to top of the list (index 0)
        loadedList.add(0, address);

        // saving new list count
        m_Preferences.edit().putInt(keyCount, loadedList.size()).apply();

        // saving only "non-null" element of the list
        for (int i=0; i<loadedList.size(); i++) {
            String addressToSave = loadedList.get(i);
            if (addressToSave != null) {
                // Each slot is written under base key plus index with its own apply(); since the
                // list never shrinks, every slot below the new count is overwritten.
                m_Preferences.edit().putString(keyAddresses+i, addressToSave).apply();
            }
        }
    }

    /**
     * Logs the main settings at debug level. Keys come from the passed context while values come
     * from the bound store, so Initialize must have run; -1 marks an absent compression or color
     * depth key.
     */
    public void printSettingsLog(Context context) {
        String keyCompression = context.getResources().getString(R.string.pref_key_compression_quality);
        String keyColorDepth = context.getResources().getString(R.string.pref_key_color_depth);

        Log.d("SA_SETTINGS", "------------- SETTINGS ----------------", null);
        Log.d("SA_SETTINGS", "Image Compression: " + m_Preferences.getInt(keyCompression, -1), null);
        Log.d("SA_SETTINGS", "Color Depth: " + m_Preferences.getString(keyColorDepth, "-1"), null);
        Log.d("SA_SETTINGS", "Native Res X: " + getNativeResX() + " Y:" + getNativeResY(), null);
        Log.d("SA_SETTINGS", "Ktm-Mouse: " + IsKtmMouseEnabled(), null);
        Log.d("SA_SETTINGS", "Ktm Touch Type: " + getKtmTouchType(), null);
        Log.d("SA_SETTINGS", "Autorotation: " + IsAutoRotationEnabled(), null);
        Log.d("SA_SETTINGS", "Display Menu: " + IsDisplayMenuEnabled(), null);
        Log.d("SA_SETTINGS", "Fps: " + getFpsRate(), null);
        Log.d("SA_SETTINGS", "Rendering Format: " + getBitmapConfig(), null);
        Log.d("SA_SETTINGS", "---------------------------------------", null);
    }

    /**
     * Seeds each missing key through one editor and a single apply() at the end, so existing
     * values are never overwritten. Choices that getters parse from text, such as color depth,
     * touch type, fps, bitmap config and encryption, are seeded as strings; compression and
     * timeouts are seeded as ints.
     */
    private void _setDefaultSettings() {
        // possible options for color depth setting
        // (5) 4:4:4
        // (6) 4:2:0
        // (7) 4:2:2


        // write settings into SharedPreferences, if some did not exist
        final SharedPreferences.Editor editor = m_Preferences.edit();

        final String keyInstanceId         = m_Context.getResources().getString(R.string.pref_key_instance_guid);
        final String keyCompression         = m_Context.getResources().getString(R.string.pref_key_compression_quality);
        final String keyColorDepth          = m_Context.getResources().getString(R.string.pref_key_color_depth);
        final String keyNativeRes           = m_Context.getResources().getString(R.string.pref_key_native_resolution);
        final String keyCustomRes           = m_Context.getResources().getString(R.string.pref_key_custom_resolution);
        final String keyResolutionsList     = m_Context.getResources().getString(R.string.pref_key_resolution_list);
        final String keyKtmMouse            = m_Context.getResources().getString(R.string.pref_key_ktm_mouse);
        final String keyKtmTouchType        = m_Context.getResources().getString(R.string.pref_key_ktm_touch_type);
        final String keyAutoRotation        = m_Context.getResources().getString(R.string.pref_key_autorotation);
        final String keyDisplayMenu         = m_Context.getResources().getString(R.string.pref_key_display_menu);
        final String keyAutoConnection      = m_Context.getResources().getString(R.string.pref_key_auto_connect);
        final String keyDiscovery           = m_Context.getResources().getString(R.string.pref_key_discovery);
        final String keyAutoConnectIP       = m_Context.getResources().getString(R.string.pref_key_auto_connect_ip);
        final String keyFps                 = m_Context.getResources().getString(R.string.pref_key_fps);
        final String keyBmpCnf              = m_Context.getResources().getString(R.string.pref_key_bmp_cnf);
        final String keyKtmStylus           = m_Context.getResources().getString(R.string.pref_key_ktm_stylus);
        final String keyKtmSonarpen         = m_Context.getResources().getString(R.string.pref_key_ktm_sonarpen);
        final String keyKtmSonarPenPalmRej  = m_Context.getResources().getString(R.string.pref_key_ktm_sonar_pen_palm_rejection);
        final String keyTimeoutAutoConnect  = m_Context.getResources().getString(R.string.pref_key_timeout_auto_connect);
        final String keyTimeoutReconnect    = m_Context.getResources().getString(R.string.pref_key_timeout_reconnect);
        final String keyEncryption          = m_Context.getResources().getString(R.string.pref_key_encryption);
        final String keyStartupMessage      = m_Context.getResources().getString(R.string.pref_key_startup_message);

        // getInstanceID creates the GUID by the same rule if it is still absent; seeding it here
        // writes it in the first batch.
        if (!m_Preferences.contains(keyInstanceId)) {
            // generating a GUID
            String guid = "{" + UUID.randomUUID().toString() + "}";
            editor.putString(keyInstanceId, guid);
        }

        if (!m_Preferences.contains(keyCompression)) {
            // set default compression level - 60%
            editor.putInt(keyCompression, 60);
        }

        if (!m_Preferences.contains(keyColorDepth)) {
            // set default color depth - 4:2:0
            editor.putString(keyColorDepth, "6");
        }

        if (!m_Preferences.contains(keyNativeRes)) {
            // native resolution - enabled by default
            editor.putBoolean(keyNativeRes, true);
        }

        if (!m_Preferences.contains(keyCustomRes)) {
            // custom resolution - enabled by default
            editor.putBoolean(keyCustomRes, true);
        }

        // Seeding "2" means the first getCustomResX call copies 800 by 600 into the custom keys
        // and resets this key to "-1".
        if (!m_Preferences.contains(keyResolutionsList)) {
            // resolution list - option 2 (800 X 600) by default
            editor.putString(keyResolutionsList, "2");
        }

        if (!m_Preferences.contains(keyAutoRotation)) {
            // auto rotation - enabled by default
            editor.putBoolean(keyAutoRotation, true);
        }

        if (!m_Preferences.contains(keyDisplayMenu)) {
            // display menu - enabled by default
            editor.putBoolean(keyDisplayMenu, true);
        }

        if (!m_Preferences.contains(keyKtmTouchType)) {
            // Touch Type - "Touch"
            editor.putString(keyKtmTouchType, "0");
        }

        if (!m_Preferences.contains(keyStartupMessage)) {
            // startup message - enabled by default
            editor.putBoolean(keyStartupMessage, true);
        }

        if (!m_Preferences.contains(keyKtmMouse)) {
            // Ktm mouse - enabled by default
            editor.putBoolean(keyKtmMouse, true);
        }

        if (!m_Preferences.contains(keyAutoConnection)) {
            // auto connection - disabled by default
            editor.putBoolean(keyAutoConnection, false);
        }

        if (!m_Preferences.contains(keyDiscovery)) {
            // Disabled by default
            editor.putBoolean(keyDiscovery, false);
        }

        if (!m_Preferences.contains(keyAutoConnectIP)) {
            // Set default IP for Autoconnection as empty string
            editor.putString(keyAutoConnectIP, "");
        }

        if (!m_Preferences.contains(keyFps)) {
            // fps - "0" by default
            editor.putString(keyFps, "0");
        }

        if (!m_Preferences.contains(keyBmpCnf)) {
            // Bitmap config - "RGB_565"
            editor.putString(keyBmpCnf, "0");
        }

        if (!m_Preferences.contains(keyKtmStylus)) {
            // Active Stylus - enabled by default
            editor.putBoolean(keyKtmStylus, true);
        }

        if (!m_Preferences.contains(keyKtmSonarpen)) {
            // Sonar Pen - disabled by default
            // by default we cant use sonar pen till we choose Stylus
            editor.putBoolean(keyKtmSonarpen, false);
        }

        if (!m_Preferences.contains(keyKtmSonarPenPalmRej)) {
            // Sonar Pen's Palm Rejection - disabled by default
            editor.putBoolean(keyKtmSonarPenPalmRej, false);
        }

        if (!m_Preferences.contains(keyTimeoutAutoConnect)) {
            // auto-connect timeout - zero by default
            editor.putInt(keyTimeoutAutoConnect, 0);
        }

        if (!m_Preferences.contains(keyTimeoutReconnect)) {
            // reconnect timeout - zero by default
            editor.putInt(keyTimeoutReconnect, 0);
        }

        if (!m_Preferences.contains(keyEncryption)) {
            // encryption - no encryption by default
            editor.putString(keyEncryption, "0");
        }

        // None of the puts above are visible until this call, so every contains check above sees
        // the store as it was before seeding.
        editor.apply();
    }

    /**
     * With rotation 90 or 270 the result is 1 for landscape; with 0 or 180 it is 1 for portrait;
     * the other orientation gives 0. Example: ROTATION_90 with ORIENTATION_PORTRAIT gives 0,
     * ROTATION_0 with ORIENTATION_PORTRAIT gives 1. An unknown rotation value gives 1.
     */
    public void setInitialDeviceOrientation(int deviceOrientation, int rotation) {

        // normalize the device orientation (Configuration.ORIENTATION_LANDSCAPE = 2, Configuration.ORIENTATION_PORTRAIT = 1)
        // relative to the display rotation into a value of 1 or 0

        switch (rotation) {
            case Surface.ROTATION_270:
            case Surface.ROTATION_90: {
                if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    m_InitialDeviceOrientation = 1;
                else
                    m_InitialDeviceOrientation = 0;
                break;
            }
            case Surface.ROTATION_0:
            case Surface.ROTATION_180: {
                if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT)
                    m_InitialDeviceOrientation = 1;
                else
                    m_InitialDeviceOrientation = 0;
                break;
            }
            default:
                m_InitialDeviceOrientation = 1;
                break;
        }
    }

    /**
     * -1 means setInitialDeviceOrientation has not run; 1 is reported then, the same as for an
     * unknown rotation.
     */
    public int getInitialDeviceOrientation()
    {
        if (m_InitialDeviceOrientation == -1)
            return 1;
        return m_InitialDeviceOrientation;
    }

    /**
     * Maps a preset index to its width; unlisted indexes such as 4, negatives or anything above 28
     * keep 1024. Paired with _getResolutionY, index 4 thus yields 1024 by 768.
     */
    private int _getResolutionX(int resolutionListOption) {
        int currentCustomX = 1024; // default value is 1024
        switch (resolutionListOption) {
            case 0: currentCustomX = 320; break;    //   320  X 240   (preset mode)
            case 1: currentCustomX = 640; break;    //   640  X 480   (preset mode)
            case 2: currentCustomX = 800; break;    //   800  X 600   (preset mode)        !!! DEFAULT
            case 3: currentCustomX = 1024; break;   //  1024  X 600   (preset mode)
            case 5: currentCustomX = 1152; break;   //  1152  X 864   (preset mode)
            case 6: currentCustomX = 1280; break;   //  1280  X 720   (preset mode)
            case 7: currentCustomX = 1280; break;   //  1280  X 768   (preset mode)
            case 8: currentCustomX = 1280; break;   //  1280  X 800   (preset mode)
            case 9: currentCustomX = 1280; break;   //  1280  X 960   (preset mode)
            case 10: currentCustomX = 1280; break;  //  1280  X 1024  (preset mode)
            case 11: currentCustomX = 1360; break;  //  1360  X 768   (preset mode)
            case 12: currentCustomX = 1366; break;  //  1366  X 768   (preset mode)
            case 13: currentCustomX = 1400; break;  //  1400  X 1050  (preset mode)
            case 14: currentCustomX = 1440; break;  //  1440  X 900   (preset mode)
            case 15: currentCustomX = 1600; break;  //  1600  X 900   (preset mode)
            case 16: currentCustomX = 1600; break;  //  1600  X 1200  (preset mode)
            case 17: currentCustomX = 1680; break;  //  1680  X 1050  (preset mode)
            case 18: currentCustomX = 1920; break;  //  1920  X 1080  (preset mode)
            case 19: currentCustomX = 1920; break;  //  1920  X 1200  (preset mode)
            case 20: currentCustomX = 2048; break;  //  2048  X 1152  (preset mode)
            case 21: currentCustomX = 2048; break;  //  2048  X 1536  (preset mode)
            case 22: currentCustomX = 2280; break;  //  2280  X 1080  (preset mode)
            case 23: currentCustomX = 2560; break;  //  2560  X 1440  (preset mode)
            case 24: currentCustomX = 2560; break;  //  2560  X 1600  (preset mode)
            case 25: currentCustomX = 2560; break;  //  2560  X 1920  (preset mode)
            case 26: currentCustomX = 2736; break;  //  2736  X 1824  (preset mode)
            case 27: currentCustomX = 3840; break;  //  3840  X 2160  (preset mode)
            case 28: currentCustomX = 4096; break;  //  4096  X 2160  (preset mode)
        }
        return currentCustomX;
    }

    /**
     * Maps a preset index to its height; unlisted indexes keep 768. Indexes 7, 11 and 12 have no
     * case here because their listed heights are 768 already, e.g. index 12 gives 1366 by 768
     * through this default.
     */
    private int _getResolutionY(int resolutionListOption) {
        int currentCustomY = 768; // default value is 768
        switch (resolutionListOption) {
            case 0: currentCustomY = 240; break;    //   320  X 240   (preset mode)
            case 1: currentCustomY = 480; break;    //   640  X 480   (preset mode)
            case 2: currentCustomY = 600; break;    //   800  X 600   (preset mode)        !!! DEFAULT
            case 3: currentCustomY = 600; break;    //  1024  X 600   (preset mode)
            case 5: currentCustomY = 864; break;    //  1152  X 864   (preset mode)
            case 6: currentCustomY = 720; break;    //  1280  X 720   (preset mode)
            case 8: currentCustomY = 800; break;    //  1280  X 800   (preset mode)
            case 9: currentCustomY = 960; break;    //  1280  X 960   (preset mode)
            case 10: currentCustomY = 1024; break;  //  1280  X 1024  (preset mode)
            case 13: currentCustomY = 1050; break;  //  1400  X 1050  (preset mode)
            case 14: currentCustomY = 900; break;   //  1440  X 900   (preset mode)
            case 15: currentCustomY = 900; break;   //  1600  X 900   (preset mode)
            case 16: currentCustomY = 1200; break;  //  1600  X 1200  (preset mode)
            case 17: currentCustomY = 1050; break;  //  1680  X 1050  (preset mode)
            case 18: currentCustomY = 1080; break;  //  1920  X 1080  (preset mode)
            case 19: currentCustomY = 1200; break;  //  1920  X 1200  (preset mode)
            case 20: currentCustomY = 1152; break;  //  2048  X 1152  (preset mode)
            case 21: currentCustomY = 1536; break;  //  2048  X 1536  (preset mode)
            case 22: currentCustomY = 1080; break;  //  2280  X 1080  (preset mode)
            case 23: currentCustomY = 1440; break;  //  2560  X 1440  (preset mode)
            case 24: currentCustomY = 1600; break;  //  2560  X 1600  (preset mode)
            case 25: currentCustomY = 1920; break;  //  2560  X 1920  (preset mode)
            case 26: currentCustomY = 1824; break;  //  2736  X 1824  (preset mode)
            case 27: currentCustomY = 2160; break;  //  3840  X 2160  (preset mode)
            case 28: currentCustomY = 2160; break;  //  4096  X 2160  (preset mode)
        }
        return currentCustomY;
    }

}
