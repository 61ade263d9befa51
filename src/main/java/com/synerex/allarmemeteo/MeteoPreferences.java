/*
 * Runs a settings screen built from R.xml.preferences, keeps each entry's summary and enabled
 * state in step with the stored values, and reschedules the wallpaper service's alarms when
 * scheduling settings changed during a visit. onResume registers this activity as a change
 * listener, refreshes the whole screen, then snapshots four values into fields. onPause compares
 * the current values with that snapshot, calls scheduleAlarm with false and then true if any
 * differ, and then unregisters. While the screen is visible, each stored change reruns the
 * dependency and summary updates. The static buildDebugInfo reads stored values and device data
 * into a text report without needing the screen.
 */
package com.synerex.allarmemeteo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;

import com.synerex.allarmemeteo.wallpaper.mdcWallpaperService;

import token.TokenRegistrar;

public class MeteoPreferences extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Full refresh, run only from onResume. Ringtone summaries and the battery entry are set up
     * here alone, because onSharedPreferenceChanged reruns just the dependency and summary
     * updates.
     */
    private void refreshPreferences() {
        setupBatteryOptimization();
        updateRingtoneSummary(R.string.pref_highalert_ring_key);
        updateRingtoneSummary(R.string.monitor_ring_key);
        updateRingtoneSummary(R.string.pref_ring_key);
        updateDependencies();
        updateSummaries();
    }

    private void updateSummaries() {
        // getEntry returns the human-readable label that matches the stored value, not the value
        // itself. It returns null when the stored value matches no entry, so the summary then
        // shows nothing.
        ListPreference updateInterval = (ListPreference) findPreference(getString(R.string.pref_update_interval_key));
        if (updateInterval != null) {
            updateInterval.setSummary((String) updateInterval.getEntry());
        }

        EditTextPreference albumNumber = (EditTextPreference) findPreference(getString(R.string.pref_album_number_key));
        if (albumNumber != null) {
            albumNumber.setSummary(albumNumber.getText());
        }
    }

    private void updateRingtoneSummary(int keyID) {
        String value;
        RingtonePreference ringPreference;
        SharedPreferences sharedPreferences;
        String default_ringtone;
        String ringtone_uri_string;
        Uri ringtoneUri;
        Ringtone ringtone;

        // Returns early when this key's preference is not on the loaded screen.
        ringPreference = (RingtonePreference) findPreference(getString(keyID));
        if (ringPreference == null) {
            return;
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        default_ringtone = "content://settings/system/notification_sound";
        // The system notification sound URI is also the fallback when the key was never stored. So
        // an unset key and an explicit 'Default ringtone' choice both show "default".
        ringtone_uri_string = sharedPreferences.getString(getResources().getString(keyID), default_ringtone);
        if (ringtone_uri_string.equals(default_ringtone)) {
            /*
             * When the ringtone is set to the 'Default ringtone'; the uri string keeps
			 * pointing to the notification_sound,explicitly test for it here
			 * to show the 'Default ringtone' string.
			 */
            value = "default";
        } else { // there is a ringtone set in the settings; use it
            ringtoneUri = Uri.parse(ringtone_uri_string);
            if (ringtoneUri == null) {
                return;
            }// otherwise use the provided ringtoneUri
            // A URI that RingtoneManager cannot resolve yields an empty summary instead of a
            // title.
            ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
            if (ringtone == null) {
                value = "";
            } else {
                value = ringtone.getTitle(this);
            }
        }
        // update the summary to the appropriate ringtone name
        ringPreference.setSummary(value);
    }

    /**
     * Lint's NewApi warning is suppressed because the SDK_INT check below keeps the API 23 path
     * from running on older devices.
     */
    @SuppressLint("NewApi")
    private void setupBatteryOptimization() {
        Preference preference;
        PreferenceCategory performanceCategory;
        preference = findPreference(getString(R.string.pref_ignoreBatteryOptimizations_key));
        if (preference != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // battery optimization settings don't exist below API 23, so hide this entry
                performanceCategory = (PreferenceCategory) findPreference(getString(R.string.pref_performance_key));
                if (performanceCategory != null) {
                    // Removal goes through the parent category, so the entry disappears from the
                    // screen rather than just being disabled.
                    performanceCategory.removePreference(preference);
                }
            } else {
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference clicked) {
                        openBatteryOptimizationSettings(MeteoPreferences.this);
                        // Returning true marks the click as handled, so no further default
                        // handling runs for it.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * The battery optimization settings action exists from API 23. This method is only reached
     * through the listener that is installed in the API 23+ branch.
     */
    @SuppressLint("NewApi")
    private void openBatteryOptimizationSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Three groups each pair a checkbox root with a vibrate entry and a ring entry. Both children
     * are enabled only while their root is checked. When a root is present, its two children are
     * expected to be on the screen as well.
     */
    private void updateDependencies() {
        Preference dependent;
        Preference requiredRoot;
        requiredRoot = findPreference(getString(R.string.pref_highalert_notification_enable_key));
        if (requiredRoot != null) {
            boolean isEnabled = ((CheckBoxPreference) requiredRoot).isChecked();
            dependent = findPreference(getString(R.string.pref_highalert_vibrate_key));
            dependent.setEnabled(isEnabled);
            dependent = findPreference(getString(R.string.pref_highalert_ring_key));
            dependent.setEnabled(isEnabled);
        }
        requiredRoot = findPreference(getString(R.string.monitor_notification_enable_key));
        if (requiredRoot != null) {
            boolean isEnabled = ((CheckBoxPreference) requiredRoot).isChecked();
            dependent = findPreference(getString(R.string.monitor_vibrate_key));
            dependent.setEnabled(isEnabled);
            dependent = findPreference(getString(R.string.monitor_ring_key));
            dependent.setEnabled(isEnabled);
        }
        requiredRoot = findPreference(getString(R.string.pref_notification_enable_key));
        if (requiredRoot != null) {
            boolean isEnabled = ((CheckBoxPreference) requiredRoot).isChecked();
            dependent = findPreference(getString(R.string.pref_vibrate_key));
            dependent.setEnabled(isEnabled);
            dependent = findPreference(getString(R.string.pref_ring_key));
            dependent.setEnabled(isEnabled);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it is in effect when the window's views
        // are created.
        setTheme(R.style.mdc_wallpaper);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onPause() {
        // Rescheduling runs before super.onPause and before unregistering, while the preference
        // objects still hold the values the user left.
        boolean changed = hasChangedSettings();
        if (changed) {
            mdcWallpaperService.scheduleAlarm(this, false);
            mdcWallpaperService.scheduleAlarm(this, true);
        }
        super.onPause();
        // Paired with the registration in onResume, so no change callbacks arrive while the screen
        // is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The refresh comes before the snapshot, so the snapshot holds the values shown when the
        // screen opens.
        refreshPreferences();
        // A new snapshot is taken on every resume, so changes are measured per visit. For example,
        // if the interval goes from entry A to B and back to A before leaving, nothing is
        // rescheduled.
        saveSettingsState();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateDependencies();
        updateSummaries();
    }

    /**
     * Snapshot of the update interval label, album number, wifi flag and keep-traffic flag,
     * written by saveSettingsState and read by hasChangedSettings.
     */
    String savedUpdateInterval = "";
    String savedAlbumNumber = "";
    boolean savedWifi = false;
    /**
     * Starts true while savedWifi starts false, so if onPause ran without a prior snapshot,
     * these defaults decide whether a reschedule happens.
     */
    boolean savedKeepTraffic = true;

    /**
     * Returns true as soon as one of the four values differs from the snapshot; the later checks
     * are skipped once changed is set. A preference missing from the screen counts as unchanged.
     * The interval is compared by its displayed label, not its stored value.
     */
    private boolean hasChangedSettings() {
        boolean changed = false;
        ListPreference entry = (ListPreference) findPreference(getString(R.string.pref_update_interval_key));
        if (entry != null) {
            // TextUtils.equals compares CharSequence contents and accepts null on either side. A
            // label of null against the initial "" therefore counts as a change.
            if (!TextUtils.equals(savedUpdateInterval, entry.getEntry())) {
                changed = true;
            }
        }
        EditTextPreference text = (EditTextPreference) findPreference(getString(R.string.pref_album_number_key));
        if (text != null) {
            if (!changed) {
                // getText() can return null for an empty EditTextPreference; TextUtils.equals takes
                // null on either side.
                if (!TextUtils.equals(savedAlbumNumber, text.getText())) {
                    changed = true;
                }
            }
        }
        // Checkbox states are compared directly against the saved booleans. With the initial
        // defaults, a first pause without a snapshot reschedules whenever wifi is checked or
        // keep-traffic is unchecked.
        CheckBoxPreference wifi = (CheckBoxPreference) findPreference(getString(R.string.pref_wifi_key));
        if (wifi != null) {
            if (!changed) {
                if (savedWifi != wifi.isChecked()) {
                    changed = true;
                }
            }
        }
        CheckBoxPreference keepTraffic = (CheckBoxPreference) findPreference(getString(R.string.pref_keep_traffic_key));
        if (keepTraffic != null) {
            if (!changed) {
                if (savedKeepTraffic != keepTraffic.isChecked()) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Mirrors the four checks in hasChangedSettings. Any preference missing from the screen leaves
     * its previous snapshot value in place.
     */
    private void saveSettingsState() {
        ListPreference entry = (ListPreference) findPreference(getString(R.string.pref_update_interval_key));
        if (entry != null) {
            // The entry label is cast from CharSequence to String and can be null when the stored
            // value matches no entry.
            savedUpdateInterval = (String) entry.getEntry();
        }
        EditTextPreference text = (EditTextPreference) findPreference(getString(R.string.pref_album_number_key));
        if (text != null) {
            // May store null when the preference has no text yet.
            savedAlbumNumber = text.getText();
        }
        CheckBoxPreference wifi = (CheckBoxPreference) findPreference(getString(R.string.pref_wifi_key));
        if (wifi != null) {
            savedWifi = wifi.isChecked();
        }
        CheckBoxPreference keepTraffic = (CheckBoxPreference) findPreference(getString(R.string.pref_keep_traffic_key));
        if (keepTraffic != null) {
            savedKeepTraffic = keepTraffic.isChecked();
        }
    }

    /**
     * Reads the default SharedPreferences directly, so it works from any Context without the
     * screen being open. Each setting becomes a line of the form " key = value". Missing booleans
     * read as false and missing strings as empty.
     */
    public static String buildDebugInfo(Context context) {
        String text;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Keys come from string resources, so the report shows the resource key text rather than a
        // display title.
        String key = context.getResources().getString(R.string.pref_notification_enable_key);
        boolean booleanValue = sharedPref.getBoolean(key, false);
        text = "\n " + key + " = " + booleanValue;

        key = context.getResources().getString(R.string.pref_vibrate_key);
        booleanValue = sharedPref.getBoolean(key, false);
        text += "\n " + key + " = " + booleanValue;

        key = context.getResources().getString(R.string.pref_ring_key);
        String stringValue = sharedPref.getString(key, "");
        text += "\n " + key + " = " + stringValue;

        key = context.getResources().getString(R.string.pref_highalert_notification_enable_key);
        booleanValue = sharedPref.getBoolean(key, false);
        text += "\n " + key + " = " + booleanValue;

        key = context.getResources().getString(R.string.pref_highalert_vibrate_key);
        booleanValue = sharedPref.getBoolean(key, false);
        text += "\n " + key + " = " + booleanValue;

        key = context.getResources().getString(R.string.pref_highalert_ring_key);
        stringValue = sharedPref.getString(key, "");
        text += "\n " + key + " = " + stringValue;

        key = context.getResources().getString(R.string.monitor_notification_enable_key);
        booleanValue = sharedPref.getBoolean(key, false);
        text += "\n " + key + " = " + booleanValue;

        key = context.getResources().getString(R.string.monitor_vibrate_key);
        booleanValue = sharedPref.getBoolean(key, false);
        text += "\n " + key + " = " + booleanValue;

        key = context.getResources().getString(R.string.monitor_ring_key);
        stringValue = sharedPref.getString(key, "");
        text += "\n " + key + " = " + stringValue;

        // These entries use literal key names rather than string resources. The registration id is
        // printed under the label PROPERTY_REG_ID, not under its storage key.
        stringValue = sharedPref.getString("PREF_USER_EMAIL", "");
        text += "\n PREF_USER_EMAIL = " + stringValue;

        stringValue = sharedPref.getString("registration_id", "");
        text += "\n PROPERTY_REG_ID = " + stringValue;

        // The version number comes from TokenRegistrar rather than from SharedPreferences.
        int intValue = TokenRegistrar.getAppVersion(context);
        text += "\n App Version = " + intValue;

        booleanValue = sharedPref.getBoolean("PREF_NEW_REPORTS_AVAILABLE", false);
        text += "\n PREF_NEW_REPORTS_AVAILABLE = " + booleanValue;

        booleanValue = sharedPref.getBoolean("PREF_NEVER_DOWNLOADED_LIST", false);
        text += "\n PREF_NEVER_DOWNLOADED_LIST = " + booleanValue;

        booleanValue = sharedPref.getBoolean("PREF_USER_IS_REGISTERED", false);
        text += "\n PREF_USER_IS_REGISTERED = " + booleanValue;

        key = context.getResources().getString(R.string.pref_wifi_key);
        booleanValue = sharedPref.getBoolean(key, false);
        text += "\n " + key + " = " + booleanValue;

        key = context.getResources().getString(R.string.pref_keep_traffic_key);
        booleanValue = sharedPref.getBoolean(key, false);
        text += "\n " + key + " = " + booleanValue;

        key = context.getResources().getString(R.string.pref_album_number_key);
        stringValue = sharedPref.getString(key, "");
        text += "\n " + key + " = " + stringValue;

        key = context.getResources().getString(R.string.pref_update_interval_key);
        stringValue = sharedPref.getString(key, "");
        text += "\n " + key + " = " + stringValue;


        // Device info data

        text += "\n\nAndroid device data:";
        // The device fields are appended one per line without labels, so their meaning depends on
        // this order. Build.TIME is the build time in milliseconds since the epoch.
        text += "\n" + android.os.Build.BOARD;
        text += "\n" + android.os.Build.BRAND;
        text += "\n" + android.os.Build.CPU_ABI;
        text += "\n" + android.os.Build.DEVICE;
        text += "\n" + android.os.Build.DISPLAY;
        text += "\n" + android.os.Build.FINGERPRINT;
        text += "\n" + android.os.Build.HOST;
        text += "\n" + android.os.Build.ID;
        text += "\n" + android.os.Build.MANUFACTURER;
        text += "\n" + android.os.Build.MODEL;
        text += "\n" + android.os.Build.PRODUCT;
        text += "\n" + android.os.Build.TAGS;
        text += "\n" + android.os.Build.TIME;
        text += "\n" + android.os.Build.TYPE;
        text += "\n" + android.os.Build.USER;

        return text;
    }

}
