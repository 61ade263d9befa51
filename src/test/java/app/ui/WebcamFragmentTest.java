/*
 * Tests WebcamFragment, the three-hour forecast list reached from the daily forecast screen's
 * settings action. Once the daily fetch for a stored place has ended, it checks 40 rows laid out
 * as date, time and temperature. It then stores another place, opens menu entry (6, 1), and waits
 * for the download and the loader to settle. Finally it checks that the 40 rows changed and that
 * the hourly table holds 40 rows.
 */
package app.ui;

import android.database.Cursor;

import androidx.loader.app.LoaderManager;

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

import java.util.List;
import java.util.function.BooleanSupplier;

import static app.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebcamFragmentTest {

    @Before
    public void setUp() {
        stubserver.StubServer.ensureStarted().reset();
    }

    @After
    public void tearDown() {
        testsupport.BackgroundWork.awaitEnd();
    }

    @Test
    public void listsTheThreeHourForecastOfThePlace() throws Exception {
        storePlace(41.8947, 12.4839, "Roma, IT", 3169070);
        final MainActivity activity = start();
        activity.openMenuSelection(6, 0);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // No showing dialog marks the end of the daily fetch, so the settings action is
                // used on a loaded screen.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The forecast screen's settings action opens the 3-hour list.
        shadowOf(activity).clickMenuItem(R.id.action_meteo_settings);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return content(activity) instanceof WebcamFragment && rows(content(activity)).size() == 40;
            }
        });
        List<String> roma = rows(content(activity));
        // A row starts with a three-letter day, the date, the time and a whole-degree temperature,
        // joined by the " | " separators from Screens.rows.
        assertTrue(roma.get(0), roma.get(0).matches("\\w{3} \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d \\| -?\\d+°C \\|.*"));

        // Another place: its slots replace the stored ones. The list shows the stored slots until
        // the loader restarted after the download has delivered.
        storePlace(45.4643, 9.1895, "Milano, IT", 3173435);
        activity.openMenuSelection(6, 1);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // All three conditions are needed: while a loader is still running, the list can
                // hold 40 rows that are still the old slots.
                return !ShadowDialog.getLatestDialog().isShowing()
                        && !LoaderManager.getInstance(content(activity)).hasRunningLoaders()
                        && rows(content(activity)).size() == 40;
            }
        });
        assertNotEquals(roma, rows(content(activity)));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MeteoProvider.forecastHourly3Uri, null, null, null, null);
        // The table also holds 40 rows, so the new slots replaced the old ones instead of being
        // added to them.
        assertEquals(40, c.getCount());
        c.close();
    }
}
