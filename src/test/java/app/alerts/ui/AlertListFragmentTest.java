/*
 * Robolectric tests of the two AlertListFragment lists that ForecastFragment shows in
 * MainActivity's content frame. Each test inserts rows through MeteoProvider's URI, sets filter
 * preferences, starts MainActivity and then waits for the adapters to reach a given row count. The
 * tests check which rows each list keeps, the colour and icon chosen per type, and the switch
 * between the list and its empty view when rows change. setUp resets the StubServer and applies
 * QuietStart, and tearDown waits for BackgroundWork and clears DataSyncManager.inProgress, which
 * start() sets.
 */
package app.alerts.ui;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.function.BooleanSupplier;

import sync.DataSyncManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertListFragmentTest {

    private Application app;
    private long now;

    @Before
    public void setUp() {
        // ensureStarted starts the server once per JVM and reset is called before every test.
        stubserver.StubServer.ensureStarted().reset();
        app = RuntimeEnvironment.getApplication();
        testsupport.QuietStart.apply(app);
        // One instant for the whole test, so minutesAgo is relative to it: insert(6, 5, 5) is
        // dated 300000 ms before now.
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        testsupport.BackgroundWork.awaitEnd();
        // start() sets this flag; clearing it stops it from carrying into the next test.
        DataSyncManager.inProgress = false;
    }

    private void filter(int key, boolean on) {
        // The preference key is the string resource named by key, and commit stores it before the
        // activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), on).commit();
    }

    private void insert(int type, int enti1, int minutesAgo) {
        ContentValues v = new ContentValues();
        v.put("info", "testo " + type + "/" + enti1);
        // 60000L makes the product a long, so large minute counts cannot overflow an int.
        v.put("datetime", now - minutesAgo * 60000L);
        v.put("type", type);
        v.put("title", "titolo " + type + "/" + enti1);
        v.put("enti1", enti1);
        app.getContentResolver().insert(MeteoProvider.meteoUri, v);
    }

    private ForecastFragment start() {
        // Holds off the main screen's list sync; MainActivity's resume clears it again.
        DataSyncManager.inProgress = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup, such as fragment transactions, before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (ForecastFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Polls for up to 5 s of real time, running the main looper every 10 ms so that cursor
     * deliveries posted there are handled.
     */
    private static void waitForRows(final AlertListFragment list, final int rows) throws InterruptedException {
        BooleanSupplier done = new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.adapter != null && list.adapter.getCursor() != null && list.adapter.getCount() == rows;
            }
        };
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // -1 for a missing cursor tells "never loaded" apart from a wrong row count in the failure
        // message.
        assertEquals(rows, list.adapter.getCursor() == null ? -1 : list.adapter.getCount());
    }

    private static View row(AlertListFragment list, int i) {
        ListView lv = list.getListView();
        // A fresh row from the adapter, independent of which rows the ListView has laid out.
        return list.adapter.getView(i, null, lv);
    }

    private static int titleColor(AlertListFragment list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.title)).getCurrentTextColor();
    }

    @Test
    public void currentModeKeepsSwitchedOnRegionsAndHistoryKeepsLowTypesAndNews() throws InterruptedException {
        filter(R.string.filter_liguria, true);
        insert(1, 8, 1);    // Liguria: on
        insert(2, 13, 2);   // Lazio: off
        insert(3, -1, 3);   // always kept by the current list
        insert(6, 4, 4);    // news: history only
        insert(6, 5, 5);    // Veneto: off
        ForecastFragment main = start();

        // Only the row of the region that is on and the row with enti1 -1 stay in the current
        // list.
        waitForRows(main.firstList, 2);
        assertEquals("titolo 1/8", ((TextView) row(main.firstList, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("titolo 3/-1", ((TextView) row(main.firstList, 1).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, main.firstList.getListView().getVisibility());

        // The history shows four of the five inserted rows.
        waitForRows(main.secondList, 4);

        // Without news in the history, only the types up to 3 stay.
        filter(R.string.filter_alerts, false);
        // A new MainActivity, so the lists read the changed preference.
        main = start();
        waitForRows(main.secondList, 3);
    }

    @Test
    public void rowsAreColouredByTypeWithTheAuthorityIconForType6() throws InterruptedException {
        filter(R.string.filter_veneto, true);
        insert(1, -1, 1);
        insert(2, -1, 2);
        insert(3, -1, 3);
        insert(6, 5, 4);
        ForecastFragment main = start();
        waitForRows(main.firstList, 4);
        AlertListFragment list = main.firstList;

        // Types 1, 2 and 3 map to white, yellow and red, and a type 6 row from authority 5 to
        // opaque orange.
        assertEquals(Color.WHITE, titleColor(list, 0));
        assertEquals(Color.YELLOW, titleColor(list, 1));
        assertEquals(Color.RED, titleColor(list, 2));
        assertEquals(0xFFFF8000, titleColor(list, 3));

        View authority = row(list, 3);
        // A type 6 row shows the authority's name as its title and moves the inserted title into
        // the message field.
        assertEquals("CINISELLO BALSAMO (MI)", ((TextView) authority.findViewById(R.id.title)).getText().toString());
        assertEquals("titolo 6/5", ((TextView) authority.findViewById(R.id.message)).getText().toString());
        ImageView icon = authority.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.v5, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Type 3 rows carry no icon.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.icon).getVisibility());

        // News (authority 4) rows are green, in the history.
        insert(6, 4, 6);
        // Inserted after start, the row reaches the history without a restart, only by waiting for
        // the list to update.
        waitForRows(main.secondList, 4);
        assertEquals(Color.GREEN, titleColor(main.secondList, 3));
    }

    @Test
    public void listEmptiesAndRefillsWhenRowsChange() throws InterruptedException {
        insert(1, -1, 1);
        ForecastFragment main = start();
        AlertListFragment list = main.firstList;
        waitForRows(list, 1);

        // A null selection deletes every row.
        app.getContentResolver().delete(MeteoProvider.meteoUri, null, null);
        waitForRows(list, 0);
        // With no rows the ListView is hidden and its empty view shows the alertlist text.
        assertEquals(View.GONE, list.getListView().getVisibility());
        TextView empty = (TextView) list.getListView().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.alertlist), empty.getText().toString());

        insert(2, -1, 2);
        insert(3, -1, 3);
        // The list refills from the same fragment and the empty view is hidden again.
        waitForRows(list, 2);
        assertEquals(View.VISIBLE, list.getListView().getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
    }
}
