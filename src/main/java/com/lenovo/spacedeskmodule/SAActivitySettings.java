/*
 * Shows the app's settings as a header list of preference screens. On extra-large screens the
 * headers and the open screen sit side by side; elsewhere they use one pane. Headers come from an
 * XML resource. When SASettings.EXTENDED_MENU_ENABLED is off, the extended header is removed and
 * its fragment refused, so the header list and isValidFragment stay in step. Each nested fragment
 * inflates its own preference XML and answers the home button by starting this activity again. The
 * compression screen mirrors values into summaries through one shared static listener, the
 * resolution screen keeps at least one of its two check boxes checked, and the connection screen
 * ties the auto-connect box to a stored IP.
 */
package com.lenovo.spacedeskmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.List;

public class SAActivitySettings extends ActivityAppCompatPreference {

    private static final String TAG = "SAActivitySettings";


    /**
     * Masks out the screen size bits and compares them with the extra-large bucket. The size
     * constants rise from small to extra-large, so a large screen (3, below 4) yields false and
     * gets a single pane.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Shared by every preference bound through bindPreferenceSummaryToValue. It only rewrites the
     * summary and returns true, so the framework goes on to store the new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
    {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            String stringValue = newValue.toString();
            Log.i(TAG, "stringValue is: "+stringValue);
            if (preference instanceof ListPreference)
            {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value is not among the entry values, for
                // example an empty stored string, and the summary is then cleared to null. With
                // entry values {"16","32"} and value "32", index 1 selects the second display
                // entry.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            }
            else
            {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Installs the summary listener and then calls it once by hand with the stored string (default
     * empty), so the summary is filled before any change. The direct call only sets the summary
     * and writes nothing to the preferences.
     */
    private static void bindPreferenceSummaryToValue(Preference preference)
    {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "") != null)
        {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }

    }

    /**
     * The up arrow is enabled right after base setup so that tapping it arrives as the home item
     * in onOptionsItemSelected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Up on the top-level list closes the activity, whereas the nested fragments start it
        // anew.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * PreferenceActivity asks this to decide whether the headers and the selected fragment share
     * the screen.
     */
    @Override
    public boolean onIsMultiPane()
    {
        return isXLargeTablet(this);
    }


    /**
     * Only the first header naming ExtendedPreferenceFragment is removed. Removal waits until
     * after the loop, because changing the list while the enhanced for iterates it would throw
     * ConcurrentModificationException.
     */
    @Override
    public void onBuildHeaders(List<Header> target)
    {
        loadHeadersFromResource(R.xml.pref_headers_settings, target);

        if (!SASettings.EXTENDED_MENU_ENABLED)
        {
            // remove extended menu category
            Header settingsHeaderForRemoval = null;
            for (Header h : target) {
                if (h.fragment.equals(ExtendedPreferenceFragment.class.getName())) {
                    settingsHeaderForRemoval = h;
                    break;
                }
            }

            if (settingsHeaderForRemoval != null) {
                target.remove(settingsHeaderForRemoval);
            }
        }
    }

    /**
     * PreferenceActivity checks fragment names passed to it, for example through an intent extra,
     * against this method before creating them. Any name not listed is refused, and the extended
     * screen is accepted only under the same flag that keeps its header.
     */
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || CompressionPreferenceFragment.class.getName().equals(fragmentName)
                || ResolutionPreferenceFragment.class.getName().equals(fragmentName)
                || RotationPreferenceFragment.class.getName().equals(fragmentName)
                || ConnectionPreferenceFragment.class.getName().equals(fragmentName)
                || MenuPreferenceFragment.class.getName().equals(fragmentName)
                || (SASettings.EXTENDED_MENU_ENABLED && ExtendedPreferenceFragment.class.getName().equals(fragmentName));
    }

    /**
     * Binds summaries only for preferences the XML defines; each lookup is null-checked, so a
     * missing key is skipped.
     */
    public static class CompressionPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_compression);
            // Without this the fragment's onOptionsItemSelected would not be called for the home
            // item.
            setHasOptionsMenu(true);

            Preference pref_color_depth = findPreference(getString(R.string.pref_key_color_depth));
            Preference pref_fps = findPreference(getString(R.string.pref_key_fps));
            Preference pref_sw_compress = findPreference(getString(R.string.pref_key_bmp_cnf));

            if (pref_color_depth != null)
            {
                bindPreferenceSummaryToValue(pref_color_depth);
            }

            if (pref_fps != null)
            {
                bindPreferenceSummaryToValue(pref_fps);
            }

            if (pref_sw_compress != null)
            {
                bindPreferenceSummaryToValue(pref_sw_compress);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                // Home starts a new instance of the settings activity, which brings back the
                // header list.
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class ResolutionPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_resolutions);
            setHasOptionsMenu(true);

            // The native resolution pair (first, second) is read from the activity and stored in
            // SASettings before the boxes are wired. This step is skipped when the fragment has no
            // activity.
            final Activity activity = getActivity();

            if ( activity != null ) {
                SASettings.getInstance().setNativeResolution(SAUtil.GetNativeResolution(activity).first,
                        SAUtil.GetNativeResolution(activity).second);
            }

            // The two listeners below read each other's box, so both references are captured as
            // finals before either is installed.
            final CheckBoxPreference checkBoxNativeRes = (CheckBoxPreference) findPreference(getString(R.string.pref_key_native_resolution));
            final CheckBoxPreference checkBoxCustomRes = (CheckBoxPreference) findPreference(getString(R.string.pref_key_custom_resolution));

            if(checkBoxNativeRes != null) {
                // Example: with both boxes checked, unchecking native passes because custom is
                // still checked. Unchecking custom afterwards is rejected because native is now
                // unchecked, so at least one box stays checked.
                checkBoxNativeRes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (!(preference instanceof CheckBoxPreference))
                            return false;
                        // discard newValue, use current state, because this is not yet changed
                        if (!((CheckBoxPreference) preference).isChecked() || checkBoxCustomRes.isChecked())
                            return true;  // allow checking, or unchecking while custom res stays checked
                        else
                            return false;   // reject change to unchecked state, otherwise nothing would be checked!
                    }
                });
            }

            // Mirror of the native listener with the roles of the two boxes swapped.
            if(checkBoxCustomRes != null) {
                checkBoxCustomRes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (!(preference instanceof CheckBoxPreference))
                            return false;
                        // discard newValue, use current state, because this is not yet changed
                        if (!((CheckBoxPreference) preference).isChecked() || checkBoxNativeRes.isChecked())
                            return true;  // allow checking, or unchecking while native res stays checked
                        else
                            return false;   // reject change to unchecked state, otherwise nothing would be checked!
                    }
                });
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The rotation, menu and extended screens have no code beyond inflating their XML and handling
     * home.
     */
    public static class RotationPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_rotation);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Keeps the auto-connect box consistent with the stored auto-connect IP. While resumed it
     * follows changes to the shared value, and on pause it is switched off if no IP is set.
     */
    public static class ConnectionPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_connection);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * A screen opened while the one it replaces is shown is resumed before that one's onPause
         * switches auto connection off: its check box follows the stored value.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener m_AutoConnectListener = (preferences, key) -> {
            // The listener fires for every changed key, so it acts only on the auto-connect key
            // and copies the stored boolean (false if absent) into the box.
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_auto_connect));
            if(pref!=null && pref.getKey().equals(key)) pref.setChecked(preferences.getBoolean(key, false));
        };

        /**
         * Paired with unregistering at the start of onPause, so only a resumed fragment reacts to
         * preference changes.
         */
        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(m_AutoConnectListener);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(m_AutoConnectListener);
            // Settings are initialized from the activity before the auto-connect IP is read, and
            // only when the fragment is still attached.
            SASettings settings = SASettings.getInstance();
            final Activity activity = this.getActivity();

            // only initialize settings when activity is not null
            if(activity!=null) settings.Initialize(activity);

            CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_auto_connect));

            // A box left checked with an empty auto-connect IP is unchecked, which also writes
            // false to the shared preferences, and a long toast explains why.
            if(pref!=null && pref.isChecked() && settings.getAutoConnectIP().isEmpty()) {
                pref.setChecked(false);

                // only show message when activity is not null
                if(activity!=null) SAUtil.GuiMessageToastShow(activity, activity.getApplicationContext().getString(R.string.toastTxtAutoConIpDisabled), Toast.LENGTH_LONG);
            }
            // The base onPause runs last, after the check above has updated the stored value.
            super.onPause();
        }
    }
    
    public static class MenuPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_menu);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class ExtendedPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_extended);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
