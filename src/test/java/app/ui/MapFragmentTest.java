/*
 * Tests the daily forecast screen, MapFragment, opened from menu entry (6, 0). It covers the
 * prompt when no place is stored, the days fetched for a stored place, the error for a place id
 * the server rejects, and days kept when the fetch ends after the screen is left. Rows are read
 * from the list with Screens.rows and counted in MeteoProvider's daily table. setUp sets the
 * default time zone to Europe/Rome so that dates formatted here match the rows, and tearDown
 * restores the saved zone after background work has ended.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.widget.TextView;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static app.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private stubserver.StubServer server;
    /**
     * This is the default zone found in setUp, put back in tearDown so that later tests do not run
     * in Rome time.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        server = stubserver.StubServer.ensureStarted();
        server.reset();
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
    }

    @After
    public void tearDown() {
        testsupport.BackgroundWork.awaitEnd();
        server.reset();
        TimeZone.setDefault(zone);
    }

    @Test
    public void withoutPlaceAsksToChooseOne() throws Exception {
        MainActivity activity = start();
        activity.openMenuSelection(6, 0);
        AlertDialog ask = alertOnTop();
        assertEquals(activity.getString(R.string.meteo_choose_location), message(ask));

        // Cancel goes to the main screen.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(content(activity) instanceof app.alerts.ui.ForecastFragment);

        // OK opens the place picker over the forecast, without the drawer indicator.
        activity.openMenuSelection(6, 0);
        alertOnTop().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(content(activity) instanceof MapFragment2);
        // The picker turns the drawer indicator off, and going back must turn it on again.
        assertFalse(activity.drawerToggle.isDrawerIndicatorEnabled());
        activity.onBackPressed();
        idle();
        assertTrue(content(activity) instanceof MapFragment);
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
        // Back on the forecast, one list again: not a new one over the old.
        assertEquals(1, content(activity).getChildFragmentManager().getFragments().size());
    }

    @Test
    public void listsTheDailyForecastFromTodayOn() throws Exception {
        // A day-old answer starts yesterday: that day is left out.
        server.setWeatherAge(24);
        storePlace(41.8947, 12.4839, "Roma, IT", 3169070);
        final MainActivity activity = start();
        activity.openMenuSelection(6, 0);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The rows fill in the background; the labels once the fetch has ended.
                return rows(content(activity)).size() == 14 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        List<String> rows = rows(content(activity));
        // Today's date is formatted in the Rome default zone set in setUp, in the same
        // day/month/year form the rows use.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(new Date());
        assertTrue(rows.get(0), rows.get(0).contains(today));
        // The row itself is the assert message, so a failure shows the text that did not match.
        // The pattern expects whole-degree min and max, and wind as compass letters with a
        // one-decimal speed written with a comma.
        assertTrue(rows.get(0), rows.get(0).matches(".*min -?\\d+°C  max -?\\d+°C.*vento [NESW]+ \\d+,\\d m/s.*"));
        // Fourteen rows in the table too, against 15 in the other tests, so the past day is not
        // stored either.
        assertEquals(14, count());

        assertEquals("Roma, IT", ((TextView) activity.findViewById(R.id.textLocation)).getText().toString());
        // The app's date formats keep the time zone of the moment they were made, which may be
        // before this test's.
        SimpleDateFormat updateDay = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
        // The expected day is taken from the app's dateTimeFormat zone, so it is computed the same
        // way the app computes it.
        updateDay.setTimeZone(app.alerts.ui.MeteoUtils.dateTimeFormat.getTimeZone());
        String update = ((TextView) activity.findViewById(R.id.textUpdate)).getText().toString();
        // The update label starts with a space, an opening parenthesis, the day and a space before
        // the rest.
        assertTrue(update, update.startsWith(" (" + updateDay.format(new Date()) + " "));
    }

    @Test
    public void failedUpdateShowsErrorAndResumeWithinTheHourKeepsTheList() throws Exception {
        // A place whose id the weather service does not know.
        storePlace(41.8947, 12.4839, "Roma, IT", 1);
        final MainActivity activity = start();
        activity.openMenuSelection(6, 0);
        // alertOnTop waits past the progress dialog to the error shown when the fetch fails.
        AlertDialog error = alertOnTop();
        assertEquals(activity.getString(R.string.meteo_update_error), message(error));
        error.dismiss();

        // This stores the same place with a known id, so the next open fetches all 15 days.
        storePlace(41.8947, 12.4839, "Roma, IT", 3169070);
        activity.openMenuSelection(6, 0);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return count() == 15 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Opened again within the hour: no request and no error, the same days listed.
        activity.openMenuSelection(6, 0);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !ShadowDialog.getLatestDialog().isShowing() && rows(content(activity)).size() == 15;
            }
        });
        // The latest dialog is still a progress dialog, which shows that no error alert followed
        // the second open.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(15, count());
    }

    @Test
    public void fetchEndingAfterTheScreenIsLeftKeepsTheDays() throws Exception {
        storePlace(41.8947, 12.4839, "Roma, IT", 3169070);
        MainActivity activity = start();
        // The fetch waits until the forecast screen has been left.
        java.util.concurrent.CountDownLatch left = testsupport.BackgroundWork.holdTasks();
        activity.openMenuSelection(6, 0);
        idle();
        // Menu entry (0, 0) replaces the forecast screen while its fetch is still held.
        activity.openMenuSelection(0, 0);
        idle();
        left.countDown();
        testsupport.BackgroundWork.awaitEnd();
        // All 15 days are stored even though the screen that asked for them is gone.
        assertEquals(15, count());
    }

    private static int count() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MeteoProvider.forecastDailyUri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
