/*
 * Robolectric tests for the map-update job, run against a stub server. Each test calls
 * mdcJobIntentService.onHandleWork directly with the update intent. It then checks the wallpaper
 * PNG saved in app files, the radar date and last-update time in default shared preferences, and
 * how many copy-bitmap broadcasts arrived. A test picks the radar source by writing the RadarID
 * preference, and it forces or avoids a new fetch by rewriting LastUpdate. Broadcasts add up over
 * all job runs in one test, so counts rise by one per run.
 */
package com.synerex.allarmemeteo.wallpaper;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.synerex.allarmemeteo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.alerts.ui.MeteoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives decoded bitmaps their pixel data, which drawnPixels needs to compare
 * colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class mdcJobIntentServiceTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Actions of the copy broadcasts received since setUp. JUnit makes a new instance for each
     * test, so each test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Starts the stub server if it is not running and resets it before each test, because a
        // test changes it with setRadarImagesBroken.
        stubserver.StubServer.ensureStarted().reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(mdcWallpaperService.copyBitmapAction));
    }

    /** Runs the map update as JobScheduler would hand it to the service. */
    private void runJob() {
        // The service is only created and its work method is called here. Idling the main looper
        // afterwards delivers the broadcast that LocalBroadcastManager posts to it.
        mdcJobIntentService job = Robolectric.buildService(mdcJobIntentService.class).create().get();
        job.onHandleWork(new Intent(mdcWallpaperService.updateAction));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The label of the radar frame minutesBack before now, on the 5-minute mark. */
    private static String frameLabel(int minutesBack) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -minutesBack);
        // Rounds down to the 5-minute mark. With minutesBack 0 at 14:23, minute 23 % 5 = 3, giving
        // 14:20. With minutesBack 25, 14:23 becomes 13:58 and then 13:55.
        c.add(Calendar.MINUTE, -(c.get(Calendar.MINUTE) % 5));
        return MeteoUtils.dateTimeFormat.format(c.getTime());
    }

    private Bitmap picture() throws IOException {
        try (InputStream in = app.openFileInput("allarmemeteoitWallpaper.png")) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** How many pixels differ from the plain base map's colour (the top left one). */
    private static int drawnPixels(Bitmap bm) {
        // Samples every fourth pixel in both directions. On a 550 x 768 picture that is 138 x 192
        // = 26496 samples, and each one not equal to the corner colour is counted.
        int base = bm.getPixel(0, 0), n = 0;
        for (int y = 0; y < bm.getHeight(); y += 4)
            for (int x = 0; x < bm.getWidth(); x += 4)
                if (bm.getPixel(x, y) != base)
                    n++;
        return n;
    }

    @Test
    public void jobSavesTheRadarPictureAndItsDate() throws IOException {
        // RainViewer (RadarID 1): the frame on the last 5-minute mark
        String before = frameLabel(0);
        // The frame label is taken before and after the run, so the check still passes if a
        // 5-minute mark goes by during the job.
        runJob();
        String after = frameLabel(0);
        Bitmap bm = picture();
        assertEquals(550, bm.getWidth());
        assertEquals(768, bm.getHeight());
        // More than 100 sampled pixels off the corner colour shows that radar data was drawn over
        // the base map.
        assertTrue(drawnPixels(bm) > 100);
        String date = prefs.getString(app.getString(R.string.RadarDateText), null);
        assertTrue(date, date.equals(before) || date.equals(after));
        long saved = prefs.getLong(app.getString(R.string.LastUpdate), 0);
        assertTrue(saved > 0);
        assertEquals(1, broadcasts.size());

        // within the update period nothing is fetched again, but the engines are told all the same
        prefs.edit().putString(app.getString(R.string.RadarID), "0").commit();
        // LastUpdate is still recent, so switching to RadarID 0 must not refetch: the date and
        // update time stay, and only the broadcast count rises.
        runJob();
        assertEquals(date, prefs.getString(app.getString(R.string.RadarDateText), null));
        assertEquals(saved, prefs.getLong(app.getString(R.string.LastUpdate), 0));
        assertEquals(2, broadcasts.size());

        // Protezione Civile (RadarID 0), once the period is over: the frame 25 minutes back
        prefs.edit().putLong(app.getString(R.string.LastUpdate), saved - 60 * 60000L).commit();
        // LastUpdate was moved 3 600 000 ms earlier, so the period has passed and source 0's
        // frame, lagging 25 minutes, is fetched.
        before = frameLabel(25);
        runJob();
        after = frameLabel(25);
        date = prefs.getString(app.getString(R.string.RadarDateText), null);
        assertTrue(date, date.equals(before) || date.equals(after));
        // The new update time is written during the run, so it is not earlier than the first one.
        assertTrue(prefs.getLong(app.getString(R.string.LastUpdate), 0) >= saved);
        assertTrue(drawnPixels(picture()) > 100);
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void undecodableRadarImagesSkipTheTilesOrKeepTheOldPicture() throws IOException {
        // With images broken, source 0 still writes a picture 550 wide.
        stubserver.StubServer.ensureStarted().setRadarImagesBroken(true);
        prefs.edit().putString(app.getString(R.string.RadarID), "0").commit();
        runJob();
        assertEquals(550, picture().getWidth());
        String date = prefs.getString(app.getString(R.string.RadarDateText), null);
        // RainViewer's one image unreadable: no new picture, date or update time
        prefs.edit().putString(app.getString(R.string.RadarID), "1").putLong(app.getString(R.string.LastUpdate), 1).commit();
        // A LastUpdate of 1 forces a fetch. Source 1's single image cannot be decoded, so
        // LastUpdate stays 1 and the date stays the one from the first run.
        runJob();
        assertEquals(1, prefs.getLong(app.getString(R.string.LastUpdate), 0));
        assertEquals(date, prefs.getString(app.getString(R.string.RadarDateText), null));
        // The engines are told after each run, failed or not.
        assertEquals(2, broadcasts.size());
    }
}
