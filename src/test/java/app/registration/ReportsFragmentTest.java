/*
 * Robolectric tests for the screen of received weather reports (entry 0 of menu section 9), fed by
 * the stub server with report lines built by reportLine. The first test goes through the whole
 * flow: the first download into an empty store, the new-reports badge from preferences, row
 * content, a refresh from the menu, the map of all reports, a row opening the map on its place,
 * and a photo row opening a web page on the photo. The second test holds background tasks with a
 * latch so a refresh ends after its screen is gone, and checks its progress dialog still closes.
 * setUp resets the server and the static flags of DataSyncManager and ReportDownloader, and
 * helpers wait on the main looper for lists, maps and conditions.
 */
package app.registration;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.alerts.ui.WeatherMapFragment;
import app.network.ReportDownloader;
import stubserver.StubServer;
import sync.DataSyncManager;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportsFragmentTest {

    MainActivity activity;
    StubServer server;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        server.reset();
        DataSyncManager.inProgress = false;
        // A static flag, so a cancel from another test would still be set.
        ReportDownloader.cancelled = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivedReportsListRefreshMapAndPhotoPage() throws Exception {
        // Stored but older than three days: not listed.
        server.addRawReportLine(reportLine(90, "0\t0\t0\t0\t0\t1\t0\t0\t0\t0\t0\t0", 96));
        // The store is empty, so the screen downloads the reports by itself.
        openEntry(0);
        listed(5);
        // The first download must finish before the screen is left and reopened.
        waitFor(() -> !DataSyncManager.inProgress);

        // News of new reports: the badge shows when the screen comes back.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PREF_NEW_REPORTS_AVAILABLE", true).commit();
        // The screen is left and opened again so it reads the preference that was just set.
        activity.onBackPressed();
        ReportsFragment reports = (ReportsFragment) openEntry(0);
        ListView list = listed(5);
        // The badge title shows because PREF_NEW_REPORTS_AVAILABLE is true.
        assertEquals(View.VISIBLE, reports.rootView.findViewById(R.id.textViewReportsRequestTitle).getVisibility());

        // Newest first: hail and frost (mask 2049) at strength 2, with a photo.
        View row = row(list, 0);
        // 2049 is 2^0 + 2^11: the first and twelfth types; the row's icon is hail's.
        assertEquals("grandine gelo ", text(row, R.id.textViewTypes));
        assertEquals(R.drawable.ic_report_hail, shadowOf(((ImageView) row.findViewById(R.id.imageViewIcon)).getDrawable()).getCreatedFromResId());
        Spanned subtitle = (Spanned) ((TextView) row.findViewById(R.id.textViewSubtitle)).getText();
        ForegroundColorSpan severity = subtitle.getSpans(0, subtitle.length(), ForegroundColorSpan.class)[0];
        // Strength 2 colours the word "Forte" orange through a ForegroundColorSpan.
        assertEquals(0xFFFF8040, severity.getForegroundColor());
        assertEquals("Forte", subtitle.subSequence(subtitle.getSpanStart(severity), subtitle.getSpanEnd(severity)).toString());
        assertTrue(subtitle.toString().endsWith("Marco R. - Milano (MI) Lombardia"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayoutPhoto).getVisibility());
        row = row(list, 1);
        assertEquals("tromba d'aria ", text(row, R.id.textViewTypes));
        assertEquals(R.drawable.ic_report_tornado, shadowOf(((ImageView) row.findViewById(R.id.imageViewIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row.findViewById(R.id.linearLayoutPhoto).getVisibility());

        // The menu's refresh brings the server's new report and clears the badge.
        server.addRawReportLine(reportLine(91, "0\t1\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0", 0.2));
        shadowOf(activity).clickMenuItem(R.id.menu_update);
        list = listed(6);
        // The default here is true, so the wait ends only once false is actually stored.
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PREF_NEW_REPORTS_AVAILABLE", true));
        // Lets the cleared badge reach the view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, reports.rootView.findViewById(R.id.textViewReportsRequestTitle).getVisibility());
        assertEquals("neve ", text(row(list, 0), R.id.textViewTypes));

        // The menu's map shows every report, on Italy.
        shadowOf(activity).clickMenuItem(R.id.menu_map);
        shadowOf(Looper.getMainLooper()).idle();
        // The map of all reports is centred on 42, 12.
        assertEquals(42.0, mapOf(current()).getCameraPosition().target.latitude, 1e-4);
        assertEquals(12.0, mapOf(current()).getCameraPosition().target.longitude, 1e-4);

        // A row opens the map on its place, with its marker's window open.
        activity.onBackPressed();
        list = listed(6);
        // Row 2 is now the tornado report, since the new one pushed the others down one place.
        list.performItemClick(row(list, 2), 2, list.getAdapter().getItemId(2));
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = mapOf(current());
        assertEquals(40.87, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(14.25, map.getCameraPosition().target.longitude, 1e-4);
        assertTrue(infoWindowText(current()).startsWith("tromba d'aria"));

        // Back on the list, once; the photo row opens page 13 on the photo the server keeps, whose
        // subtitle opens the map.
        activity.onBackPressed();
        list = listed(6);
        // After coming back, the screen still holds a single child fragment.
        assertEquals(1, ((ReportsFragment) current()).getChildFragmentManager().getFragments().size());
        // Row 1 is now the hail and frost report, the one with a photo.
        row(list, 1).findViewById(R.id.linearLayoutPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof WeatherMapFragment);
        String url = shadowOf((WebView) current().getView().findViewById(R.id.weatherWebWiew)).getLastLoadedUrl();
        // The page loads the photo's upload address, numbered 1.
        assertEquals("https://uploads.example/Meteo/uploads/1.jpg", url);
        InputStream photo = new URL(url).openStream();
        // 0xFF 0xD8 is the start-of-image marker of a JPEG, so a real JPEG is served at that
        // address.
        assertEquals(0xFF, photo.read());
        assertEquals(0xD8, photo.read());
        photo.close();
        assertEquals("grandine gelo ", text(current().getView(), R.id.myProductTextView));
        // Tapping the name opens the map on the report's own place.
        current().getView().findViewById(R.id.myProductNameTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45.4781, mapOf(current()).getCameraPosition().target.latitude, 1e-4);
        assertTrue(infoWindowText(current()).startsWith("grandine gelo"));
    }

    @Test
    public void aRefreshOutlivingItsScreenStillEnds() {
        // The first download runs when the screen opens and must end before the held refresh
        // starts.
        ReportsFragment reports = (ReportsFragment) openEntry(0);
        waitFor(() -> !DataSyncManager.inProgress);
        // The refresh waits until the screen has gone.
        CountDownLatch hold = testsupport.BackgroundWork.holdTasks();
        reports.refreshReports();
        // The latest dialog is the refresh's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Removes the screen synchronously while the refresh is still held.
        activity.getSupportFragmentManager().popBackStackImmediate();
        hold.countDown();
        // Once released, the refresh ends and its dialog must close even though its screen has
        // gone.
        waitFor(() -> !progress.isShowing());
    }

    private Fragment openEntry(int position) {
        activity.openMenuSelection(9, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list on the screen, once it shows that many rows. */
    private ListView listed(int rows) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The rows live in the screen's child list fragment, alertListFragment.
        ListView list = ((ReportsFragment) current()).alertListFragment.getListView();
        // Waits for exactly that many rows, so a list still holding its old rows does not pass.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** One /reports.txt line: the flags of bits 0-11, strength 1, hoursAgo before now, in Naples. */
    private static String reportLine(int id, String flags, double hoursAgo) {
        // hoursAgo is turned into milliseconds: 0.2 hours is 720000 ms.
        Date date = new Date(System.currentTimeMillis() - (long) (hoursAgo * 3600000L));
        // Tab-separated fields: id, the twelve flags, strength 1, latitude 40.85, longitude 14.27,
        // author, time as yyyy-MM-dd HH:mm:ss, town, province and region.
        return id + "\t" + flags + "\t1\t40.85\t14.27\tTest U.\t"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(date)
                + "\tNapoli\t(NA)\tCampania";
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private GoogleMap mapOf(Fragment fragment) {
        // The map screens are radar.MapFragment, and their view is the MapView itself.
        assertTrue(fragment instanceof radar.MapFragment);
        // An array holds the map so the anonymous callback can set it; the callback runs during
        // the idle below.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView()).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The text of the map's open info window (the MapView's first child). */
    private static String infoWindowText(Fragment fragment) {
        // The info window is read as the MapView's first child, and must be visible.
        TextView window = (TextView) ((ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(View.VISIBLE, window.getVisibility());
        return window.getText().toString();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    private static void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", testsupport.BackgroundWork.waitFor(condition, 5000));
    }
}
