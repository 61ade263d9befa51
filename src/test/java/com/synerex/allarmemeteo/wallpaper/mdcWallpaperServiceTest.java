/*
 * Robolectric tests for the live-wallpaper service's engines. startEngine builds each engine as
 * the system would: it creates the engine, sets its surface size and idles the main looper. One
 * test checks the engine-count rules for the repeating alarm and the immediate update job with id
 * 1000. Another writes a 550 x 768 PNG where the job stores it, sends the copy broadcast, and
 * reads the drawn map's position and size from the shadow canvas description. The last checks that
 * a double tap starts the settings alias only when the DoubleTap preference is on.
 */
package com.synerex.allarmemeteo.wallpaper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.synerex.allarmemeteo.MeteoPreferences;
import com.synerex.allarmemeteo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class mdcWallpaperServiceTest {

    private Application app;
    private mdcWallpaperService service;
    /**
     * Text of the first text drawn on the canvas, set by drawnMap and read by the test after that
     * call.
     */
    private String drawnText;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // One service per test. Every engine from startEngine comes from it, so the alarm test can
        // count engines across the first engine and the preview.
        service = Robolectric.buildService(mdcWallpaperService.class).create().get();
    }

    /** An engine as the system makes it: created, then given its surface size. */
    private WallpaperService.Engine startEngine(int width, int height) {
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width, height);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    @Test
    public void firstEngineSchedulesTheAlarmAndLastCancelsIt() {
        // An UpdateRate of "30" minutes should give an alarm interval of 30 x 60000 = 1 800 000
        // ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.UpdateRate), "30").commit();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        WallpaperService.Engine first = startEngine(1080, 1920);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(30 * 60000L, alarms.get(0).getIntervalMs());
        // the map update is asked for at once
        assertNotNull(jobs.getPendingJob(1000));

        // the alarm reaches AlarmReceiver, which enqueues the map update again
        jobs.cancelAll();
        // All jobs are cancelled first, so a pending job 1000 after the alarm fires can only come
        // from the alarm's receiver.
        shadowOf(am).fireAlarm(alarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(jobs.getPendingJob(1000));

        // A second engine, like a preview, adds no alarm. Destroying the first one keeps the
        // alarm, and destroying the last one cancels it.
        WallpaperService.Engine preview = startEngine(1080, 1920);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        first.onDestroy();
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        preview.onDestroy();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    /** The description of the map the engine draws after the job's copy broadcast. */
    private String drawnMap(int width, int height, boolean stretch) throws Exception {
        // TopOffset is 50 px. StretchToFit decides whether the map fills the space below the
        // offset or keeps its 550:768 shape.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.StretchToFit), stretch)
                .putString(app.getString(R.string.TopOffset), "50").commit();
        WallpaperService.Engine engine = startEngine(width, height);
        // No window is attached here, so let the engine's holder hand out its canvas.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(mdcWallpaperService.copyBitmapAction));
        shadowOf(Looper.getMainLooper()).idle();
        // The holder's canvas is read back to get the shadow description of the draw calls made on
        // it.
        Canvas canvas = engine.getSurfaceHolder().lockCanvas();
        String drawn = shadowOf(canvas).getDescription();
        drawnText = shadowOf(canvas).getDrawnTextEvent(0).text;
        engine.getSurfaceHolder().unlockCanvasAndPost(canvas);
        // Destroying the engine keeps engines from piling up over the four drawMap calls in one
        // test.
        engine.onDestroy();
        // the map, then the legend
        String[] parts = drawn.split("\n");
        // The description has one line per draw call, and the second must be the legend drawable.
        assertTrue(parts[1].contains("drawable/legend"));
        return parts[0];
    }

    @Test
    public void drawsTheMapStretchedOrFittedUnderTheTopOffset() throws Exception {
        // the job's picture: 550 x 768
        try (OutputStream out = app.openFileOutput("allarmemeteoitWallpaper.png", Context.MODE_PRIVATE)) {
            // A blank bitmap is enough, because only its 550 x 768 size affects the geometry.
            Bitmap.createBitmap(550, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.RadarDateText), "15/06/2024 14:20").commit();

        // Stretched: full width 1080 and height 1920 - 50 = 1870, starting at the offset. Fitted
        // portrait: (1920 - 1510) / 2 = 205 from the top. Fitted landscape: height 1080 - 50 =
        // 1030, width 1030 x 550 / 768 ≈ 737, left edge (1920 - 737) / 2 ≈ 591.
        assertEquals("Bitmap at (0,50) with height=1870 and width=1080", drawnMap(1080, 1920, true));
        // The date stored under RadarDateText is the first text drawn.
        assertEquals("15/06/2024 14:20", drawnText);
        // portrait: 1080 wide keeps the map 1508 high, centred on the screen and below the offset
        assertEquals("Bitmap at (0,205) with height=1510 and width=1080", drawnMap(1080, 1920, false));
        // a shorter screen: the map stays below the offset
        assertEquals("Bitmap at (0,70) with height=1510 and width=1080", drawnMap(1080, 1600, false));
        // landscape: 1030 high under the offset, 737 wide, centred
        assertEquals("Bitmap at (591,50) with height=1030 and width=737", drawnMap(1920, 1080, false));
    }

    /**
     * One tap: down, then up 50 ms later at the same point.
     */
    private void tap(WallpaperService.Engine engine, long down) {
        engine.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        engine.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void doubleTapOpensTheSettingsWhenEnabled() {
        WallpaperService.Engine engine = startEngine(1080, 1920);
        // Two taps 150 ms apart make a double tap. With DoubleTap off by default, nothing starts.
        // The second pair begins 1000 ms later so it is not joined to the first.
        long t = SystemClock.uptimeMillis();
        tap(engine, t);
        tap(engine, t + 150);
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.DoubleTap), true).commit();
        tap(engine, t + 1000);
        tap(engine, t + 1150);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent names the WallpaperPreference alias, and the package manager resolves
        // that alias to MeteoPreferences.
        assertEquals("com.synerex.allarmemeteo.wallpaper.WallpaperPreference", started.getComponent().getClassName());
        ResolveInfo target = app.getPackageManager().resolveActivity(started, 0);
        assertEquals(MeteoPreferences.class.getName(), target.activityInfo.targetActivity);
    }
}
