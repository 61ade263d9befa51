/*
 * Static helpers shared by the app.ui screen tests, all running on Robolectric's main looper.
 * start builds MainActivity after QuietStart has been applied to the application, then idles the
 * looper. storePlace writes the four location preferences in one commit. waitUntil, alertOnTop and
 * rows poll or read dialogs and list views, so tests act only once background work has shown its
 * result.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the forecast screens' tests share: the main screen started without its first-run version
 * check and list download, a place stored as the place picker stores it, waiting for background work.
 */
final class Screens {

    static MainActivity start() {
        testsupport.QuietStart.apply(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume. The idle after it runs
        // posted work, such as fragment transactions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Preference keys are string resources, so each key is read from the application's resources.
     */
    static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void storePlace(double lat, double lon, String name, long id) {
        // Coordinates are narrowed to float, so tests compare them with a float tolerance.
        // commit() writes synchronously, so the values are there before the activity starts.
        prefs().edit().putFloat(key(R.string.meteo_pref_lat), (float) lat).putFloat(key(R.string.meteo_pref_lon), (float) lon)
                .putString(key(R.string.meteo_pref_location_name), name).putLong(key(R.string.meteo_pref_location_id), id)
                .commit();
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    static void waitUntil(BooleanSupplier condition) {
        // A false result from waitFor fails the test with the message "timed out".
        assertTrue("timed out", testsupport.BackgroundWork.waitFor(condition, 10000));
    }

    static Fragment content(MainActivity activity) {
        // Returns the fragment currently in the content frame, or null if none has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The dialog on top once the progress dialogs are gone. */
    static AlertDialog alertOnTop() throws Exception {
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Dialog d = ShadowDialog.getLatestDialog();
                // ProgressDialog extends AlertDialog, so it is excluded explicitly; otherwise a
                // progress dialog would count as the alert on top.
                return d instanceof AlertDialog && d.isShowing() && !(d instanceof android.app.ProgressDialog);
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The texts of each row of the fragment's list. */
    static List<String> rows(Fragment fragment) {
        // The fragment's layout must hold a ListView with the id android.R.id.list.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        // If no adapter is set yet, the loop stops at once and the result is an empty list instead
        // of an exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            StringBuilder b = new StringBuilder();
            // Each row view is built fresh from the adapter, with no view to reuse. trim drops
            // only the space after the last separator; for example, "a | b | " becomes "a | b |".
            texts(list.getAdapter().getView(i, null, list), b);
            rows.add(b.toString().trim());
        }
        return rows;
    }

    /**
     * Appends the text of v and of every TextView below it, depth-first in child order, each
     * followed by " | ".
     */
    private static void texts(View v, StringBuilder b) {
        if (v instanceof TextView)
            b.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), b);
        }
    }

    private Screens() {
    }
}
