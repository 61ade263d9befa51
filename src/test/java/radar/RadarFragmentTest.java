/*
 * Robolectric tests for the radar screen, with MainActivity built against the stub server. A radar
 * fragment is opened through the menu or put straight into content_frame. The tests check the
 * nowcast frames, the single ground overlay, the transparency and map-type controls, the location
 * permission, the legend and postal-code flows, and the static helpers fetchFrame and buildWmsUrl.
 * Background work runs on AsyncTask's serial executor, so the tests wait for a marker task,
 * AsyncTaskRuns, to run as a sign that earlier tasks are done. tearDown pauses the activity so a
 * running nowcast loop gives up the executor.
 */
package radar;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.alerts.ui.ImageSourceFragment;
import app.alerts.ui.InfoFragment;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set once a test has paused the controller itself, so tearDown does not pause it a second
     * time.
     */
    private boolean paused;

    @Before
    public void setUp() {
        StubServer s = StubServer.ensureStarted();
        s.reset();
        // RadarFragment's url and overlay bitmap and ImageSourceFragment's last source text are
        // static, so they are cleared by hand before each test.
        RadarFragment.url = null;
        RadarFragment.overlayBitmap = null;
        ImageSourceFragment.lastSourceText = "";
        // setup() takes the activity through create, start and resume, so its fragments and views
        // exist before the test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        // Ends any nowcast loop, which would otherwise hold AsyncTask's serial executor.
        if (!paused)
            controller.pause();
        // The marker runs only after every earlier task on the serial executor has finished, with
        // a 10 s limit.
        waitFor(new AsyncTaskRuns()::done, 10000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nowcastStepsFiveMinuteFramesAsOneOverlayAndStopsOnPause() throws Exception {
        Calendar latest = Calendar.getInstance();
        // The latest frame time, rounded down to the 5-minute mark, which the frame times are
        // checked against.
        latest.add(Calendar.MINUTE, -(latest.get(Calendar.MINUTE) % 5));
        // Menu selection (7, 0) opens the radar fragment whose title carries the nowcast prefix.
        activity.openMenuSelection(7, 0);
        idle();
        final RadarFragment f = (RadarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        final TextView title = f.getView().findViewById(R.id.bar_title);
        final String prefix = activity.getString(R.string.nowcast) + " ";

        // Distinct frame times as the title shows them.
        final List<String> times = new ArrayList<String>();
        // Polls the title and records the text after the prefix only when an overlay exists and
        // the text differs from the last one recorded. It stops at three distinct times or after
        // 20 s, and on failure the message lists the times seen.
        assertTrue(times.toString(), waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                String t = title.getText().toString();
                if (f.overlay != null && t.startsWith(prefix) && (times.isEmpty() || !times.get(times.size() - 1).equals(t)))
                    times.add(t.substring(prefix.length()));
                return times.size() >= 3;
            }
        }, 20000));

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
        for (String t : times) {
            Date d = format.parse(t);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            // Each frame shown must be on a 5-minute mark.
            assertEquals(t, 0, c.get(Calendar.MINUTE) % 5);
            // Source 1 (the default): from two hours before the latest frame up to it.
            assertTrue(t, d.getTime() >= latest.getTimeInMillis() - 2 * 3600000L - 60000L);
            // The upper bound lets one more 5-minute mark pass during the wait, and the lower
            // bound has one minute of slack.
            assertTrue(t, d.getTime() <= latest.getTimeInMillis() + 5 * 60000L);
        }

        // Each frame replaces the last: one overlay, the composed frame, over the radar's bounds.
        List<GroundOverlay> overlays = overlays(f);
        // Frames replace each other in one overlay, so the map holds exactly one, and it is the
        // fragment's overlay.
        assertEquals(1, overlays.size());
        assertTrue(overlays.get(0) == f.overlay);
        assertEquals(31.952164, f.overlay.getBounds().southwest.latitude, 1e-6);
        assertEquals(22.500004, f.overlay.getBounds().northeast.longitude, 1e-6);
        assertEquals(1024, f.overlay.getImage().getBitmap().getWidth());
        // The title names the frame shown.
        Calendar frame = Calendar.getInstance();
        frame.setTime(format.parse(times.get(2)));
        // Rebuilds the frame for the third recorded time with source 1. It must match the
        // overlay's bitmap pixel for pixel, which ties the title to the image.
        assertTrue(((Bitmap) RadarFragment.buildFrame(frame, true, null, 1)[1]).sameAs(f.overlay.getImage().getBitmap()));

        // On pause the loop ends, so a later AsyncTask gets the serial executor.
        controller.pause();
        paused = true;
        // This marker is created after the pause. It can run only once the nowcast loop has left
        // the serial executor.
        AsyncTaskRuns marker = new AsyncTaskRuns();
        assertTrue(waitFor(marker::done, 10000));
        idle();
        String shown = title.getText().toString();
        // Idling for 300 ms without a change of title shows that no more frames are shown.
        idleFor(300);
        assertEquals(shown, title.getText().toString());
    }

    @Test
    public void latestFrameOverlayTransparencyMapTypeAndLocationPermission() {
        // Menu selection (7, 1) opens a single latest-frame view, titled with the meteogrammi
        // string and the frame time.
        activity.openMenuSelection(7, 1);
        idle();
        final RadarFragment f = (RadarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The overlay is set by background work, so the test waits up to 10 s for it.
        assertTrue(waitFor(() -> f.overlay != null, 10000));
        idle();
        assertEquals(1, overlays(f).size());
        assertEquals(0f, f.overlay.getTransparency(), 0f);
        String frameTime = ImageSourceFragment.lastSourceText;
        // The time must look like dd/MM/yyyy HH:mm with a minute ending in 0 or 5.
        assertTrue(frameTime, frameTime.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d[05]"));
        assertEquals(activity.getString(R.string.meteogrammi) + " " + frameTime,
                ((TextView) f.getView().findViewById(R.id.bar_title)).getText().toString());

        // The seek bar is opacity 0-255; the overlay takes transparency.
        ((SeekBar) f.getView().findViewById(R.id.transparency)).setProgress(51);
        // Seek bar value 51 is opacity, so transparency is (255 - 51) / 255 = 204 / 255 = 0.8.
        assertEquals(204 / 255f, f.overlay.getTransparency(), 1e-6);

        // Satellite first; the button toggles to the normal map and back.
        GoogleMap map = ReflectionHelpers.getField(f, "map");
        // On this screen the postal_code_btn view works as the map-type toggle. After each click
        // its label names the map type now shown.
        Button button = f.getView().findViewById(R.id.postal_code_btn);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        button.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(activity.getString(R.string.osm_mode), button.getText().toString());
        button.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(activity.getString(R.string.satellite_mode), button.getText().toString());

        // This type has no settings.
        f.getView().findViewById(R.id.legend_toggle).performClick();
        assertEquals(activity.getString(R.string.not_implemented),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The fine-location request; once granted, the map shows the position.
        assertFalse(map.isMyLocationEnabled());
        // The fine-location request the fragment made when it opened.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The permission is granted in the shadow application, and the result is then handed to
        // the activity by calling onRequestPermissionsResult directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void legendTogglesInfoPageAndPostalCodeDialog() {
        // Type 0 without a link: the legend image toggles; the download reports the missing map.
        RadarFragment f = show(0);
        // Type 0 is given no link, so the download ends in the unable_to_download_map dialog.
        assertEquals(activity.getString(R.string.unable_to_download_map),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        TextView toggle = f.getView().findViewById(R.id.legend_toggle);
        View legend = f.getView().findViewById(R.id.legend_image);
        toggle.performClick();
        assertEquals(View.VISIBLE, legend.getVisibility());
        assertEquals(activity.getString(R.string.hide_legend), toggle.getText().toString());
        toggle.performClick();
        assertEquals(View.GONE, legend.getVisibility());
        assertEquals(activity.getString(R.string.show_legend), toggle.getText().toString());

        // The postal-code button asks for the code, keeps it and opens the warnings page for it.
        f.getView().findViewById(R.id.postal_code_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.cap_edit)).setText("00184");
        // The positive button takes the code typed in the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The code goes into the plz parameter of the warnings page URL.
        assertEquals("https://allarmi.meteo-allerta.it/getwarning_it.php?plz=00184&uwz=UWZ-IT&lang=it", view.getDataString());
        // The code is kept under PREF_LAST_CAP in default preferences.
        assertEquals("00184", PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_LAST_CAP", null));

        // Type 1: the toggle opens the legend page over the map, drawer indicator off.
        f = show(1);
        f.getView().findViewById(R.id.legend_toggle).performClick();
        idle();
        // For type 1 the legend toggle replaces content_frame with an InfoFragment.
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(top instanceof InfoFragment);
        assertEquals(activity.getString(R.string.legend), activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.drawerToggle.isDrawerIndicatorEnabled());
        // Waits for background work started by the legend page to finish before tearDown.
        assertTrue(waitFor(new AsyncTaskRuns()::done, 10000));
    }

    @Test
    public void latestFrameTimeIsRoundedToFiveMinutesAndSourceZeroIsLater() {
        // The main screen's radar tab has fetched its frame first.
        assertTrue(waitFor(new AsyncTaskRuns()::done, 10000));
        // Source 1: the current 5 minutes; source 0 (the WMS radar) lags 25 minutes.
        for (String source : new String[]{"1", "0"}) {
            // Each source is tested in turn by writing the nowcast source preference.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString(activity.getString(R.string.key_pref_nowcast_source), source).commit();
            // Expected labels are taken before and after the fetch. With a 25-minute lag at 14:23,
            // the label is 13:58 rounded down to 13:55.
            String before = expectedFrameTime(source.equals("0") ? 25 : 0);
            Object[] frame = RadarFragment.fetchFrame(activity, "", 2, 0);
            String after = expectedFrameTime(source.equals("0") ? 25 : 0);
            assertEquals(0, frame[0]);
            assertTrue(ImageSourceFragment.lastSourceText,
                    ImageSourceFragment.lastSourceText.equals(before) || ImageSourceFragment.lastSourceText.equals(after));
        }
    }

    @Test
    public void buildWmsUrlNamesTheBulletinOfTheDayAndSubtype() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JUNE, 5, 10, 30);
        // For 5 June 2024, BV_DATE is '2024-06-05' and BV_ID is 20240605 followed by a digit, 3
        // for argument 2. The quotes are URL-encoded as %27.
        String url = RadarFragment.buildWmsUrl(2, c.getTime());
        assertTrue(url, url.startsWith("https://www.protezionecivile.gov.it/mapViewerPR/OL4JSFProxy/wms?SERVICE=WMS&"
                + "viewparams=BV_DATE:%272024-06-05%27;BV_ID:%27202406053%27;&LAYERS="));
        // The WMS image is requested 835 x 1080.
        assertTrue(url, url.endsWith("&WIDTH=835&HEIGHT=1080"));
    }

    /**
     * Same pattern and Italian locale as the times in the title, so the strings can be compared
     * directly.
     */
    private String expectedFrameTime(int lagMinutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -lagMinutes);
        c.add(Calendar.MINUTE, -(c.get(Calendar.MINUTE) % 5));
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(c.getTime());
    }

    /**
     * Places a radar fragment of the given type straight into content_frame. The description and
     * date arguments are filled in as the fragment reads them, and idling lets the transaction
     * create its view.
     */
    private RadarFragment show(int type) {
        RadarFragment f = new RadarFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("description", "map " + type);
        args.putLong("date", System.currentTimeMillis());
        f.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
        idle();
        return f;
    }

    /**
     * Calls a method named groundOverlays on the fragment's map object by reflection to list the
     * overlays added to it.
     */
    private static List<GroundOverlay> overlays(RadarFragment f) {
        GoogleMap map = ReflectionHelpers.getField(f, "map");
        return ReflectionHelpers.callInstanceMethod(map, "groundOverlays");
    }

    /** An AsyncTask on the serial executor; done once it has run. */
    private static class AsyncTaskRuns {
        /**
         * The flag is set on the executor's thread and read on the test thread, hence the
         * AtomicBoolean.
         */
        final AtomicBoolean ran = new AtomicBoolean();

        AsyncTaskRuns() {
            // execute() queues on the serial executor, so this task runs only after all tasks
            // queued before it.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... v) {
                    ran.set(true);
                    return null;
                }
            }.execute();
        }

        boolean done() {
            return ran.get();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits in real time and drains the main looper every 10 ms, so results posted by background
     * threads are delivered.
     */
    private static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(10);
        }
    }

    /**
     * Polls the condition until it holds or the time runs out, and returns whether it held.
     */
    private static boolean waitFor(BooleanSupplier condition, long millis) {
        return testsupport.BackgroundWork.waitFor(condition, millis);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
