package app.alerts.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageSourceFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        StubServer.ensureStarted().reset();
        ImageSourceFragment.lastSourceText = "";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void radarTabShowsTheComposedFrameAndReloadsOnSourceChange() {
        View main = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // Tab index 2 is the radar page.
        strip.getChildAt(2).performClick();
        idle();

        final View page = ((ForecastFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).helper.getView();
        final ImageView image = page.findViewById(R.id.meteoMapImage);
        final TextView time = page.findViewById(R.id.textCopyright);
        assertTrue(waitFor(() -> image.getDrawable() != null && time.getText().length() > 0));
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The base map's crop of the composed canvas, with its frame time.
        assertEquals(550, first.getWidth());
        assertEquals(768, first.getHeight());
        assertEquals(ImageSourceFragment.lastSourceText, time.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.loadingMeteoMapImage).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.textSource).getVisibility());

        // Another source is stored under the key the radar reads, and the image reloads from it.
        final Drawable before = image.getDrawable();
        // The expected time is taken before the change and again after the reload, so a 5-minute
        // step crossed during the wait still matches one of them.
        String expectedTime = frameTime(25);
        ((Spinner) page.findViewById(R.id.spinnerSorgenti)).setSelection(0);
        idle();
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.key_pref_nowcast_source), null));
        assertTrue(waitFor(() -> image.getDrawable() != before));
        String shown = time.getText().toString();
        assertTrue(shown, shown.equals(expectedTime) || shown.equals(frameTime(25)));
    }

    /** The latest frame time, lagMinutes back, on the 5-minute step. */
    private static String frameTime(int lagMinutes) {
        // Example: at 10:37 with a lag of 25 the time becomes 10:12, then 12 % 5 = 2 minutes more
        // are removed, giving 10:10, formatted as dd/MM/yyyy HH:mm.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -lagMinutes);
        c.add(Calendar.MINUTE, -(c.get(Calendar.MINUTE) % 5));
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(c.getTime());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean waitFor(BooleanSupplier condition) {
        return testsupport.BackgroundWork.waitFor(condition, 10000);
    }
}
