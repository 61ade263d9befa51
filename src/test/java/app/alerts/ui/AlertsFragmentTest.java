/*
 * Robolectric tests that open the authorities screen (menu entry 4) and tap rows in its list. They
 * check that the taps are stored in default shared preferences, shown as checked items when the
 * screen opens again, and used to colour the followed authorities in a bulletin's detail text.
 * setUp resets the shared stub server, applies QuietStart and sets DataSyncManager.inProgress
 * before the activity is built. tearDown waits for background work before clearing that flag, so
 * nothing started in one test runs on into the next.
 */
package app.alerts.ui;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import sync.DataSyncManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        stubserver.StubServer.ensureStarted().reset();
        app = RuntimeEnvironment.getApplication();
        testsupport.QuietStart.apply(app);
        // Set before the activity is built so the main screen's list sync is held off and only the
        // row inserted by the test is listed.
        DataSyncManager.inProgress = true;
    }

    @After
    public void tearDown() {
        testsupport.BackgroundWork.awaitEnd();
        DataSyncManager.inProgress = false;
    }

    /**
     * Runs every task queued on the main looper; each UI step is followed by it so fragment
     * transactions and posted work finish before the assertions read the screen.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * R.id.content_frame holds the fragment of the section currently shown, so every helper reads
     * it again after each navigation.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The title check confirms that selection 4 really reached the authorities screen before its
     * list is handed back.
     */
    private ListView openAuthorities() {
        activity.openMenuSelection(4, 0);
        idle();
        assertEquals(app.getString(R.string.section_weather_readings), activity.getSupportActionBar().getTitle().toString());
        return ((AlertsFragment) current()).getListView();
    }

    /**
     * performItemClick needs a row view, so one is built from the adapter for that position; the
     * position is also passed as the row id.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void authoritiesScreenSavesTheChecksAndTheDetailThenHighlightsThem() throws InterruptedException {
        ContentValues v = new ContentValues();
        v.put("info", "criticità ordinaria su Liguria e Lazio, moderata su Toscana");
        v.put("datetime", System.currentTimeMillis());
        v.put("type", 1);
        v.put("title", "BOLLETTINO CRITICITA'");
        // The row is inserted before the activity is built, so the first load of the main screen's
        // current list already holds it.
        v.put("enti1", -1);
        app.getContentResolver().insert(MeteoProvider.meteoUri, v);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        ListView list = openAuthorities();
        // The list holds 20 authorities; position 1 is Liguria and position 11 is Lazio, which the
        // taps below rely on.
        assertEquals(20, list.getCount());
        assertEquals("Liguria", list.getItemAtPosition(1));
        assertEquals("Lazio", list.getItemAtPosition(11));
        tap(list, 1);
        tap(list, 11);
        tap(list, 8);
        // Row 8 is tapped twice, so it ends unchecked; its key is read with a default of true, so
        // the false proves a value was written.
        tap(list, 8);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean(app.getString(AlertsFragment.prefKeys[1]), false));
        assertFalse(prefs.getBoolean(app.getString(AlertsFragment.prefKeys[8]), true));
        // Only the two rows still checked come back, in list order.
        assertEquals(Arrays.asList("Liguria", "Lazio"), AreaFilter.getSelectedAuthorities(app));

        // Opened again, the screen shows the saved checks.
        activity.openMenuSelection(0, 0);
        idle();
        list = openAuthorities();
        assertTrue(list.isItemChecked(1));
        assertTrue(list.isItemChecked(11));
        assertFalse(list.isItemChecked(8));
        assertEquals(2, list.getCheckedItemCount());

        // Back on the main screen, the loop polls every 10 ms for up to 5 seconds until the single
        // inserted bulletin is listed.
        activity.openMenuSelection(0, 0);
        idle();
        AlertListFragment alerts = ((ForecastFragment) current()).firstList;
        long end = System.currentTimeMillis() + 5000;
        while ((alerts.adapter == null || alerts.adapter.getCount() != 1) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        ListView rows = alerts.getListView();
        rows.performItemClick(alerts.adapter.getView(0, null, rows), 0, alerts.adapter.getItemId(0));
        idle();
        Spanned text = (Spanned) ((TextView) current().getView().findViewById(R.id.text_view)).getText();
        // Followed authorities are upper-cased in the detail and coloured green; Toscana, not
        // followed, still appears in its original case.
        for (String followed : new String[] {"LIGURIA", "LAZIO"}) {
            int at = text.toString().indexOf(followed);
            ForegroundColorSpan[] spans = text.getSpans(at, at + followed.length(), ForegroundColorSpan.class);
            assertEquals(followed, 0xFF00FF00, spans[0].getForegroundColor());
        }
        assertTrue(text.toString().contains("Toscana"));
    }
}
