/*
 * Robolectric tests for the MeteoPreferences settings screen. Each test builds the screen with
 * setup() and looks preferences up by their key string resources. The tests check which entries
 * the notification switches enable, and that pausing after a change to the interval or the album
 * count schedules the wallpaper alarm. They also check that the battery entry opens the system
 * settings.
 */
package com.synerex.allarmemeteo;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;

import com.synerex.allarmemeteo.wallpaper.mdcWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeteoPreferencesTest {

    /**
     * Kept so the tests can pause and resume the screen, which is when changes are applied.
     */
    private ActivityController<MeteoPreferences> controller;
    private MeteoPreferences screen;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MeteoPreferences.class).setup();
        screen = controller.get();
    }

    private Preference pref(int keyId) {
        // Returns null if the screen has no preference with that key, and the callers would then
        // fail on the cast or the call.
        return screen.findPreference(screen.getString(keyId));
    }

    @Test
    public void notificationSwitchesEnableTheirVibrateAndRingEntries() {
        // A new user: the alerts are on, the other bulletins and press releases off.
        assertTrue(pref(R.string.pref_vibrate_key).isEnabled());
        assertTrue(pref(R.string.pref_ring_key).isEnabled());
        assertFalse(pref(R.string.pref_highalert_vibrate_key).isEnabled());
        assertFalse(pref(R.string.pref_highalert_ring_key).isEnabled());
        assertFalse(pref(R.string.monitor_vibrate_key).isEnabled());
        assertFalse(pref(R.string.monitor_ring_key).isEnabled());

        ((CheckBoxPreference) pref(R.string.pref_notification_enable_key)).setChecked(false);
        ((CheckBoxPreference) pref(R.string.monitor_notification_enable_key)).setChecked(true);

        // Turning a notification switch off disables its vibrate and ring entries, and turning one
        // on enables them.
        assertFalse(pref(R.string.pref_vibrate_key).isEnabled());
        assertFalse(pref(R.string.pref_ring_key).isEnabled());
        assertTrue(pref(R.string.monitor_vibrate_key).isEnabled());
        assertTrue(pref(R.string.monitor_ring_key).isEnabled());
        // The high-alert entries stay disabled, since their switch was not touched.
        assertFalse(pref(R.string.pref_highalert_ring_key).isEnabled());

        // The system sound reads "default".
        assertEquals("default", pref(R.string.pref_ring_key).getSummary());
    }

    @Test
    public void leavingAfterAChangeReschedulesTheWallpaperAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));

        // Leaving without a change schedules nothing.
        controller.pause().resume();
        // The alarm queue is still empty after a pause and resume with no change.
        assertNull(alarms.peekNextScheduledAlarm());

        ListPreference interval = (ListPreference) pref(R.string.pref_update_interval_key);
        interval.setValue("15");
        // The summary shows the chosen value followed by the word for minutes.
        assertEquals("15 minuti", interval.getSummary());
        // The change is applied on pause, not when the value is set.
        controller.pause();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The repeat interval is the chosen minutes times 60000 ms, so "15" gives 900000 ms.
        assertEquals(15 * 60000L, alarm.getIntervalMs());

        // So does a new number of kept images.
        mdcWallpaperService.scheduleAlarm(screen, false);
        controller.resume();
        ((EditTextPreference) pref(R.string.pref_album_number_key)).setText("24");
        controller.pause();
        assertNotNull(alarms.peekNextScheduledAlarm());

        // An interval that matches no entry and an empty album number: leaving still works.
        interval.setValue("7");
        ((EditTextPreference) pref(R.string.pref_album_number_key)).setText(null);
        // Passes as long as the pause throws nothing, even with an interval outside the list and a
        // null album number.
        controller.resume().pause();
    }

    @Test
    public void batteryEntryOpensTheSystemScreen() {
        Preference battery = pref(R.string.pref_ignoreBatteryOptimizations_key);
        // The listener is called directly, so the test doesn't depend on the list's views.
        battery.getOnPreferenceClickListener().onPreferenceClick(battery);

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started.getAction());
    }
}
