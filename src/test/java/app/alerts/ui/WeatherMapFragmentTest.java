/*
 * Opens MainActivity's drawer pages under Robolectric and checks what each WeatherMapFragment
 * loads in its WebView: the URL, the WebView settings, the title and the text under the page.
 * Forecast pages are stepped with their buttons on a 3-hour and a 1-day grid. The bulletin page is
 * checked before and after StubServer drops today's file. A stored link, a looked-up image name
 * and a report photo are each followed to their URLs. Pages that load at once are awaited by
 * idling the main looper; pages that fetch first are awaited through waitFor, which polls a
 * condition with a limit of 10000.
 */
package app.alerts.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherMapFragmentTest {

    /**
     * Base of every forecast URL. The rest is either current or a date and time slot, then the
     * layer path and VIEW.
     */
    private static final String NULLSCHOOL = "https://earth.nullschool.net/#";
    /**
     * Fixed view suffix that ends every forecast URL checked here.
     */
    private static final String VIEW = "/orthographic=-347.67,41.31,2000";

    private StubServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Kept in a field because the bulletin test removes today's file through it.
        server = StubServer.ensureStarted();
        server.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void drawerPagesLoadTheirUrlWithTheirSettings() {
        // Section 8, entry 0 turns on all four settings checked below.
        activity.openMenuSelection(8, 0);
        idle();
        WebView web = webView();
        assertEquals("https://www.sat24.com/it-it/country/it#selectedLayer=euVisible", shadowOf(web).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.section_weather_video), activity.getSupportActionBar().getTitle().toString());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getBuiltInZoomControls());

        // Page 11 shows its disclaimer; page 10 a wide view without overview.
        activity.openMenuSelection(7, 5);
        idle();
        assertEquals("http://www.lightningmaps.org/blitzortung/europe/index.php?map=sat_europe_mpe", shadowOf(webView()).getLastLoadedUrl());
        // The disclaimer is read from the text view under the WebView.
        assertEquals(activity.getString(R.string.lightningDisclaim), ((TextView) page().getView().findViewById(R.id.myProductNameTextView)).getText().toString());

        activity.openMenuSelection(8, 2);
        idle();
        assertEquals("https://www.sat24.com/it-it/continent/eu", shadowOf(webView()).getLastLoadedUrl());
        // Same section, entry 2: overview mode is off.
        assertFalse(webView().getSettings().getLoadWithOverviewMode());

        activity.openMenuSelection(1, 0);
        idle();
        assertEquals("https://opendatadpc.maps.arcgis.com/apps/dashboards/dae18c330e8e4093bb090ab0aa2b4892", shadowOf(webView()).getLastLoadedUrl());
        // Section 1, entry 0 turns the wide viewport off.
        assertFalse(webView().getSettings().getUseWideViewPort());
    }

    @Test
    public void forecastPagesStepByThreeHoursAndByDay() {
        activity.openMenuSelection(5, 0);
        idle();
        WeatherMapFragment f = page();
        WebView web = webView();
        assertEquals(NULLSCHOOL + "current/wind/surface/level/overlay=temp" + VIEW, shadowOf(web).getLastLoadedUrl());

        // The slot starts on the UTC 3-hour grid.
        Calendar expected = (Calendar) f.forecastTime.clone();
        // Calendar.HOUR is the 12-hour field, but 12 is a multiple of 3, so the check holds on the
        // 24-hour grid too: 15:00 gives HOUR 3, and 3 % 3 is 0.
        assertEquals(0, expected.get(Calendar.HOUR) % 3);
        assertEquals(0, expected.get(Calendar.MINUTE));

        // A whole day of slots, afternoon ones on the 24-hour clock.
        for (int i = 0; i < 8; i++) {
            // Eight clicks of 3 hours span 24 hours. Each URL carries the slot as
            // year/month/day/hourminute; for example, 15:00 on 10 May 2024 gives 2024/05/10/1500,
            // followed by Z.
            f.getView().findViewById(R.id.buttonPlus).performClick();
            expected.add(Calendar.HOUR, 3);
            assertEquals(NULLSCHOOL + String.format("%tY/%<tm/%<td/%<tH%<tM", expected) + "Z/wind/surface/level/overlay=temp" + VIEW,
                    shadowOf(web).getLastLoadedUrl());
        }
        // After the loop, the label under the page shows the last slot in
        // MeteoUtils.dateTimeFormat.
        assertEquals(MeteoUtils.dateTimeFormat.format(expected.getTime()),
                ((TextView) f.getView().findViewById(R.id.my_time)).getText().toString());

        // Moves one day forward from that slot, formatted in the URL with
        // MeteoUtils.slashDateTimeFormat.
        f.getView().findViewById(R.id.buttonD_Plus).performClick();
        expected.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(NULLSCHOOL + MeteoUtils.slashDateTimeFormat.format(expected.getTime()) + "Z/wind/surface/level/overlay=temp" + VIEW,
                shadowOf(web).getLastLoadedUrl());

        // Now drops the date and goes back to the current URL.
        f.getView().findViewById(R.id.buttonNow).performClick();
        assertEquals(NULLSCHOOL + "current/wind/surface/level/overlay=temp" + VIEW, shadowOf(web).getLastLoadedUrl());

        // Page 16 has no overlay.
        activity.openMenuSelection(5, 3);
        idle();
        // Same section, entry 3: the URL ends at level, with no overlay=temp part.
        assertEquals(NULLSCHOOL + "current/wind/surface/level" + VIEW, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void bulletinPageFallsBackToYesterdaysFile() {
        // Both days are taken before any page opens; they give the file names the URLs must end
        // with.
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        activity.openMenuSelection(2, 0);
        // Bulletin pages fetch before loading, so this waits until the fragment of type 22 is
        // shown.
        assertTrue(waitFor(() -> page() != null && page().pageType == 22));
        String url = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://servizio-mappe.protezionecivile.it/#/view/dashboard?x=12.5&y=41.44&zoom=5.5&basemap=OPEN_STREET_MAP"));
        // Today's file name comes from MeteoUtils.compactIsoDateFormat, and fase=today marks the
        // day.
        assertTrue(url, url.endsWith("files/" + MeteoUtils.compactIsoDateFormat.format(today.getTime()) + ".json&hidden=switch,minimap,info&fase=today"));

        // Without today's file: yesterday's, one day further on.
        server.removeTodayBulletinFile();
        activity.openMenuSelection(2, 1);
        // The condition also requires a loaded URL, so the check below does not read null.
        assertTrue(waitFor(() -> page() != null && page().pageType == 23 && shadowOf(webView()).getLastLoadedUrl() != null));
        url = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(url, url.endsWith("files/" + MeteoUtils.compactIsoDateFormat.format(yesterday.getTime()) + ".json&hidden=switch,minimap,info&fase=aftertomorrow"));

        // The day after tomorrow has no older file to fall back on.
        activity.openMenuSelection(2, 2);
        // Waits until the latest dialog is a shown one other than the progress dialog, which is
        // the alert cast below.
        assertTrue(waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(activity.getString(R.string.badServerResponse),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The failed entry leaves the previous type 23 page in place.
        assertEquals(23, page().pageType);
    }

    @Test
    public void alertsMapOpensTheDaysStoredLink() {
        // Before 16:00 the day is yesterday.
        Calendar day = Calendar.getInstance();
        if (day.get(Calendar.HOUR_OF_DAY) < 16)
            day.add(Calendar.DATE, -1);
        // Zeroing the time fields stores the link under that day's midnight.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The stored link carries %20 and &amp; escapes and a basemap parameter.
        MeteoUtils.insertLink(activity, "https://servizio-mappe.protezionecivile.it/#/view/dashboard?appname=Allerte%20del%20giorno&amp;basemap=GOOGLE_SATELLITE&amp;x=12.5", day.getTime());

        activity.openMenuSelection(3, 0);
        idle();
        assertEquals(21, page().pageType);
        // The loaded URL has the %20 as a space, &amp; as & and the basemap parameter gone, so the
        // stored text is rewritten before loading.
        assertEquals("https://servizio-mappe.protezionecivile.it/#/view/dashboard?appname=Allerte del giorno&x=12.5", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void satellitePageLooksUpTheImageNameFirst() {
        // Page 7 is opened by index rather than through the drawer, and it loads only after the
        // image name is looked up.
        activity.openPageByIndex(7);
        idle();
        assertTrue(waitFor(() -> shadowOf(webView()).getLastLoadedUrl() != null));
        String url = shadowOf(webView()).getLastLoadedUrl();
        // The URL ends in the looked-up name: eight digits, an underscore and four digits, such as
        // 20240510_1230.
        assertTrue(url, url.matches("https://oiswww\\.eumetsat\\.org/IPPS/html/MSG/RGB/NATURALCOLOR/CENTRALEUROPE/IMAGESDisplay/\\d{8}_\\d{4}"));
    }

    @Test
    public void reportPhotoPageShowsThePhotoWithItsSubtitle() {
        // Section 9 shows the report menu; its first entry opens the received reports.
        activity.openMenuSelection(9, 0);
        idle();
        ListView menu = activity.findViewById(android.R.id.list);
        menu.performItemClick(null, 0, 0);
        idle();

        // The received reports; the first one has a photo.
        final ListView[] reports = new ListView[1];
        // Polls until the reports panel exists and its list holds at least one row from the
        // download.
        assertTrue(waitFor(() -> {
            View panel = activity.findViewById(R.id.reportspanel);
            reports[0] = panel == null ? null : (ListView) panel.findViewById(android.R.id.list);
            return reports[0] != null && reports[0].getAdapter() != null && reports[0].getAdapter().getCount() > 0;
        }));
        // Builds row 0 straight from the adapter, so its subtitle and photo view can be used
        // without laying out the list.
        View row = reports[0].getAdapter().getView(0, null, reports[0]);
        String subtitle = ((TextView) row.findViewById(R.id.textViewSubtitle)).getText().toString();
        row.findViewById(R.id.linearLayoutPhoto).performClick();
        idle();

        WeatherMapFragment f = page();
        assertEquals(13, f.pageType);
        // Photo pages load the upload's URL: a number followed by .jpg.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().matches("https://uploads\\.example/Meteo/uploads/\\d+\\.jpg"));
        assertEquals(activity.getString(R.string.photo), activity.getSupportActionBar().getTitle().toString());
        TextView shown = f.getView().findViewById(R.id.myProductNameTextView);
        // The subtitle of the tapped row is copied under the photo.
        assertEquals(subtitle, shown.getText().toString());

        // The subtitle opens the reports map at the report's place.
        shown.performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof radar.MapFragment);
    }

    /**
     * Returns null while the content frame holds something else, which lets waitFor conditions
     * test for the page before using it.
     */
    private WeatherMapFragment page() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f instanceof WeatherMapFragment ? (WeatherMapFragment) f : null;
    }

    private WebView webView() {
        // Needs page() to be non-null. The id is spelled weatherWebWiew.
        return page().getView().findViewById(R.id.weatherWebWiew);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean waitFor(BooleanSupplier condition) {
        // Each caller wraps the result in assertTrue.
        return testsupport.BackgroundWork.waitFor(condition, 10000);
    }
}
