/*
 * Runs DataSyncManager against the stub server inside a Robolectric MainActivity. It checks when
 * the bulletin list and the reports are downloaded into MeteoProvider, and how the end of a sync
 * reaches the listener. The static flags MainActivity.updateChecked, RemoteListSync.stopRequested
 * and DataSyncManager.inProgress outlive each test, so setUp sets them every time and tearDown
 * waits out the background work. waitFor drives the main looper while polling the provider until
 * the expected rows appear. DataSyncManager.inProgress acts as the lock that lets one sync run at
 * a time.
 */
package sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import androidx.cursoradapter.widget.CursorAdapter;

import app.alerts.ui.ForecastFragment;
import app.network.RemoteListSync;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest {

    private StubServer server;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        server.reset();
        // Marks the version check as done, so starting MainActivity does not fetch it.
        MainActivity.updateChecked = true;
        RemoteListSync.stopRequested = false;
        // A sync left running by an earlier test could leave this flag set, and startSync does
        // nothing while it is set.
        DataSyncManager.inProgress = false;
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // the first download is done
        prefs.edit().putBoolean("PREF_NEVER_DOWNLOADED_LIST", false).commit();
    }

    @After
    public void tearDown() {
        // Waits for the syncs this test started, so they neither write into the next test's
        // database nor post into its looper.
        testsupport.BackgroundWork.awaitEnd();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 10 seconds; each round advances the main looper 100 ms so posted and
        // delayed callbacks run, then sleeps 10 ms to give sync threads time. The final assert
        // checks once more and fails if the condition never held.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * A null selection counts every row of the table.
     */
    private int count(Uri uri, String selection) {
        Cursor c = context.getContentResolver().query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** A new bulletin on the server, dated a few minutes ago, with the given page title. */
    private void newBulletin(String title) {
        // 600000 ms is ten minutes, so the bulletin is recent; one timestamp fills both date
        // fields of the tab-separated line, and the title also names the page title.html.
        String d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(new Date(System.currentTimeMillis() - 600000));
        server.addListLine(d + "\t3\t" + title + ".html\t" + d + "\t" + title + "\t9");
    }

    @Test
    public void staleListIsDownloadedOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Starting the activity stores its start time in last_start; later checks compare against
        // this value.
        long firstStart = prefs.getLong(context.getString(R.string.last_start), 0);
        assertTrue(firstStart > 0);
        // the main screen syncs the list once the first download is done
        waitFor(() -> !DataSyncManager.inProgress && count(MeteoProvider.meteoUri, null) == server.getListLines().size());

        // less than a day since the first start: nothing
        newBulletin("NUOVO");
        // Resuming within a day of last_start starts no sync and leaves last_start as it was.
        controller.pause().resume();
        assertFalse(DataSyncManager.inProgress);
        assertEquals(firstStart, prefs.getLong(context.getString(R.string.last_start), 0));

        // more than a day: the list again
        prefs.edit().putLong(context.getString(R.string.last_start), firstStart - 2 * 86400000L).commit();
        controller.pause().resume();
        // One NUOVO row shows that the resume downloaded the list again.
        waitFor(() -> count(MeteoProvider.meteoUri, "title='NUOVO'") == 1);
    }

    @Test
    public void drawerSyncDownloadsListAndReports() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !DataSyncManager.inProgress);
        // Emptying the reports first makes the later count equal what this sync stored.
        context.getContentResolver().delete(MeteoProvider.reportsUri, null, null);
        newBulletin("NUOVO");

        // This drawer selection starts a sync that shows a progress dialog with the download
        // message.
        activity.openMenuSelection(17, 0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.message_download), shadowOf(progress).getMessage());
        waitFor(() -> !progress.isShowing() && !DataSyncManager.inProgress);
        assertEquals(server.getReportLines().size(), count(MeteoProvider.reportsUri, null));

        // the new bulletin is on the main screen's history list
        ForecastFragment main = (ForecastFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Polls the main screen's second list until its cursor holds the new title.
        waitFor(() -> titles(((CursorAdapter) main.secondList.getListAdapter()).getCursor()).contains("NUOVO"));
    }

    private static List<String> titles(Cursor c) {
        List<String> titles = new ArrayList<>();
        // A null or empty cursor gives an empty list; otherwise one title per row, in cursor
        // order.
        if (c != null && c.moveToFirst()) {
            do {
                titles.add(c.getString(c.getColumnIndex("title")));
            } while (c.moveToNext());
        }
        return titles;
    }

    @Test
    public void oneSyncAtATimeAndListenerHearsTheEnd() throws Exception {
        final List<Integer> heard = new ArrayList<>();
        DataSyncManager sync = new DataSyncManager(context);
        sync.setListener(new OnSectionListener() {
            @Override
            public void onSectionChanged(int section) {
                heard.add(section);
            }
        });
        newBulletin("NUOVO");

        DataSyncManager.inProgress = true;
        sync.startSync(4);
        // Idling the main looper lets any posted callback run before the checks: with the flag
        // already set, startSync(4) stored nothing and nobody was told.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        assertEquals(0, count(MeteoProvider.meteoUri, null));

        DataSyncManager.inProgress = false;
        // With the flag clear the sync runs; the listener hears section 4 once, the flag clears
        // again and the new bulletin is stored.
        sync.runAction(4);
        waitFor(() -> heard.size() == 1);
        assertEquals(4, (int) heard.get(0));
        assertFalse(DataSyncManager.inProgress);
        assertEquals(1, count(MeteoProvider.meteoUri, "title='NUOVO'"));

        // the reports when none are stored; other sections download nothing
        DataSyncManager.syncReports(context, false, 0);
        waitFor(() -> !DataSyncManager.inProgress && count(MeteoProvider.reportsUri, null) > 0);
        // Emptying the bulletin table makes any list download by section 3 show up in the count.
        context.getContentResolver().delete(MeteoProvider.meteoUri, null, null);
        sync.startSync(3);
        waitFor(() -> heard.size() == 2);
        // The listener hears section 3 as well, yet no bulletin rows were written.
        assertEquals(0, count(MeteoProvider.meteoUri, null));
    }
}
