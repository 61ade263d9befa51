/*
 * Robolectric tests of the main screen, ForecastFragment. They cover syncing the server's list
 * into the two lists, the three-tab pager and the page it keeps across pause and resume, the
 * menu's delete and refresh, the sections opened from the title, footer and menu area, pruning of
 * old rows on resume, and the notification hint. start sets DataSyncManager.inProgress before
 * building the activity so the seeded list is not downloaded; the first test leaves it false so
 * the sync does run. count queries the provider directly and closes its cursor.
 */
package app.alerts.ui;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.TouchImageView;
import com.synerex.allarmemeteo.database.MeteoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import sync.DataSyncManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForecastFragmentTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        stubserver.StubServer.ensureStarted().reset();
        app = RuntimeEnvironment.getApplication();
        testsupport.QuietStart.apply(app);
    }

    @After
    public void tearDown() {
        testsupport.BackgroundWork.awaitEnd();
        DataSyncManager.inProgress = false;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void start() {
        // Holds off the main screen's list sync; MainActivity's resume clears it again.
        DataSyncManager.inProgress = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private ForecastFragment main() {
        return (ForecastFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails the test with "timed out" if the condition is not met within 5 seconds.
     */
    private static void waitFor(BooleanSupplier done) {
        assertTrue("timed out", testsupport.BackgroundWork.waitFor(done, 5000));
    }

    private void insert(int type, int enti1, long datetime) {
        ContentValues v = new ContentValues();
        v.put("info", "testo");
        v.put("datetime", datetime);
        v.put("type", type);
        v.put("title", "titolo");
        v.put("enti1", enti1);
        app.getContentResolver().insert(MeteoProvider.meteoUri, v);
    }

    private int count() {
        Cursor c = app.getContentResolver().query(MeteoProvider.meteoUri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void mainScreenSyncsTheListFromTheServerIntoTheLists() throws InterruptedException {
        // Left false so that building the activity starts the sync from the stub server.
        DataSyncManager.inProgress = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        final ForecastFragment main = main();
        // The seeded list: bulletins of types 1, 2 and 3, a news item and one authority's bulletin.
        waitFor(() -> count() == 7 && main.secondList.adapter.getCount() == 6);
        // No region is switched on yet: the current list stays empty and says so.
        assertEquals(0, main.firstList.adapter.getCount());
        // An empty current list shows its empty view.
        assertEquals(View.VISIBLE, main.firstList.getListView().getEmptyView().getVisibility());
    }

    @Test
    public void pagerShowsThreeTabsAndKeepsThePageAcrossPauseAndResume() throws InterruptedException {
        start();
        ForecastFragment main = main();
        ViewPager pager = main.getView().findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // The first list shows current rows and the second runs in history mode.
        assertFalse(main.firstList.historyMode);
        assertTrue(main.secondList.historyMode);

        // The tab strip is the sliding tabs view's first child, with one text view per entry of
        // R.array.fragment_titles.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.getView().findViewById(R.id.sliding_tabs)).getChildAt(0);
        String[] titles = activity.getResources().getStringArray(R.array.fragment_titles);
        assertEquals(3, strip.getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());

        strip.getChildAt(2).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());
        // The radar page loads its image into the zoomable view.
        final View radar = main.helper.getView();
        waitFor(() -> radar.findViewById(R.id.textSource).getVisibility() == View.VISIBLE);
        TouchImageView image = radar.findViewById(R.id.meteoMapImage);
        assertTrue(image.getDrawable() != null);

        // A full pause, stop, start and resume cycle must keep page 2 and its selected tab.
        controller.pause().stop();
        controller.start().resume();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected());
    }

    @Test
    public void menuDeletesAllAlertsAndRefreshDownloadsTheList() throws InterruptedException {
        long now = System.currentTimeMillis();
        insert(1, 8, now);
        insert(2, 13, now - 1000);
        start();

        // menu_list deletes every stored row.
        shadowOf(activity).clickMenuItem(R.id.menu_list);
        assertEquals(0, count());

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh shows a dialog that closes once the download ends, after which
        // PREF_NEVER_DOWNLOADED_LIST is false.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The server's seeded list holds seven bulletins.
        waitFor(() -> count() == 7 && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs().getBoolean("PREF_NEVER_DOWNLOADED_LIST", true));
    }

    @Test
    public void menuItemsTitleMenuAreaAndFooterOpenSections() {
        start();
        // menu_dataview opens ChartFragment, and the footer below opens AlertsFragment.
        shadowOf(activity).clickMenuItem(R.id.menu_dataview);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof app.registration.ChartFragment);

        activity.openMenuSelection(0, 0);
        idle();
        main().getView().findViewById(R.id.footer_main).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AlertsFragment);

        activity.openMenuSelection(0, 0);
        idle();
        // The title area offers the two radar views; the second opens the last radar image.
        main().getView().findViewById(R.id.title_main).performClick();
        idle();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.lvAlerts);
        assertEquals(2, choices.getCount());
        // Position 1 is the second of the two radar choices and opens RadarFragment.
        choices.performItemClick(null, 1, 1);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof radar.RadarFragment);

        activity.openMenuSelection(0, 0);
        idle();
        // The menu area's sixth entry opens page 0 (temperature and wind).
        main().getView().findViewById(R.id.menu_area).performClick();
        idle();
        choices = ShadowDialog.getLatestDialog().findViewById(R.id.lvAlerts);
        assertEquals(6, choices.getCount());
        // Position 5 is the sixth entry; the opened page's title argument is section_warning.
        choices.performItemClick(null, 5, 5);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WeatherMapFragment);
        assertEquals(activity.getString(R.string.section_warning),
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getString("title"));
    }

    @Test
    public void resumePrunesAlertsOlderThanEightDays() {
        // One row is 9 days old and one 7 days old; pruning on resume removes only the first, so
        // the cut-off lies between them.
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        insert(1, 8, now - 9 * day);
        insert(2, 13, now - 7 * day);
        start();
        controller.pause().resume();
        assertEquals(1, count());
    }

    @Test
    public void notifyHintShowsWhileNotificationsAreBlockedAndAsksForThem() {
        // The notification service is told that notifications are blocked, which is what makes the
        // hint visible.
        shadowOf((android.app.NotificationManager) app.getSystemService("notification")).setNotificationsEnabled(false);
        start();
        TextView hint = main().getView().findViewById(R.id.textNotify);
        assertEquals(View.VISIBLE, hint.getVisibility());

        // A tap asks for the permission; when it is denied the explanation shows.
        hint.performClick();
        idle();
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1000 with result -1, PackageManager.PERMISSION_DENIED, stands for a refused
        // request and brings up the allow_notifications explanation.
        main().onRequestPermissionsResult(1000, new String[] {"android.permission.POST_NOTIFICATIONS"}, new int[] {-1});
        idle();
        assertEquals(app.getString(R.string.allow_notifications),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With both notify preferences off, resume hides the hint although notifications stay
        // blocked.
        prefs().edit().putBoolean(app.getString(R.string.prefs_notify_alerts), false)
                .putBoolean(app.getString(R.string.prefs_notify_reports), false).commit();
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, hint.getVisibility());
    }
}
