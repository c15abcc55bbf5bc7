/*
 * Exercises the SASettings singleton against the default shared preferences. It first checks what
 * the getters return before anything is stored, then what Initialize writes and how the getters
 * read those stored values back. A value stored before Initialize must survive it. The singleton
 * outlives tests, so setSharedPreferences binds it to this test's application first.
 */
package com.lenovo.spacedeskmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** SASettings: the getters' own defaults, and the defaults Initialize stores with the types they read. */
@RunWith(RobolectricTestRunner.class)
public class SASettingsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
    private final SASettings mSettings = SASettings.getInstance();

    @Test
    public void initializeStoresTheDefaultsWithTheTypesTheGettersReadAndKeepsWhatIsStored() {
        mSettings.setSharedPreferences(mApp);
        assertEquals(70, mSettings.getImageQuality());
        assertEquals(1024, mSettings.getCustomResX());
        assertFalse(mSettings.IsDiscoveryEnabled());
        assertTrue(mSettings.IsStartupMessageBoxEnabled());
        assertEquals(10000, mSettings.getConWatcherPollingPeriod());

        // Stored as an int before Initialize, so reading 85 afterwards shows that Initialize
        // leaves existing keys alone.
        mPreferences.edit().putInt(mApp.getString(R.string.pref_key_compression_quality), 85).apply();
        mSettings.Initialize(mApp);
        Map<String, ?> stored = mPreferences.getAll();
        assertEquals(85, stored.get(mApp.getString(R.string.pref_key_compression_quality)));
        // List choices are stored as strings and switches as booleans. assertEquals on objects
        // also compares the boxed types, so Integer 0 and String "0" count as different values.
        assertEquals("6", stored.get(mApp.getString(R.string.pref_key_color_depth)));
        assertEquals(true, stored.get(mApp.getString(R.string.pref_key_native_resolution)));
        assertEquals(false, stored.get(mApp.getString(R.string.pref_key_discovery)));
        assertEquals(0, stored.get(mApp.getString(R.string.pref_key_timeout_reconnect)));
        assertEquals("0", stored.get(mApp.getString(R.string.pref_key_encryption)));
        // The instance id is a lowercase UUID in curly braces: 36 characters of hex digits and
        // dashes.
        assertTrue(mSettings.getInstanceID().matches("\\{[0-9a-f-]{36}}"));

        assertEquals(CONST.TJSAMP.TJSAMP_420, mSettings.getSubsampling());
        assertEquals(Bitmap.Config.RGB_565, mSettings.getBitmapConfig());
        assertEquals(0, mSettings.getFpsRate());
        assertEquals(0, mSettings.getKtmTouchType());
        assertEquals(CONST.EncryptionType.TLS1_2, mSettings.getEncryptionType());
        assertEquals("", mSettings.getAutoConnectIP());
        // the stored list choice "2" becomes the custom pair 800 x 600
        assertEquals(800, mSettings.getCustomResX());
        assertEquals(600, mSettings.getCustomResY());
        // Once the pair has been taken from it, the list key is rewritten to "-1".
        assertEquals("-1", mPreferences.getString(mApp.getString(R.string.pref_key_resolution_list), null));
    }
}
