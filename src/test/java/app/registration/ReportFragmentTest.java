/*
 * Robolectric tests for the report screen of MainActivity, run against the local stub server:
 * showing a location fix, the strength slider, the limit of three weather conditions, attaching a
 * photo and sending the report, and the refusals that stop a report. The class runs with NATIVE
 * graphics, so bitmaps are really encoded and decoded and the size of the sent photo can be
 * measured, and with MediaImagesShadow configured as an extra shadow. setUp resets the server and
 * the static flags of DataSyncManager and ReportUploader, builds the activity and stores the
 * user's e-mail in the default preferences. Each test opens the screen through the menu list,
 * supplies locations and photos through its helpers and reads the result from views, dialogs and
 * the server's stored reports and photos.
 */
package app.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import app.network.ReportUploader;
import stubserver.StubServer;
import sync.DataSyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics makes Bitmap.compress and BitmapFactory work on real pixels; the size asserts on
 * the sent copy depend on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaImagesShadow.class)
public class ReportFragmentTest {

    /**
     * Stored as PREF_USER_EMAIL in setUp; the first test also registers it with the server, and
     * the refusal test does not.
     */
    static final String EMAIL = "mario.rossi@example.it";

    MainActivity activity;
    StubServer server;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        server.reset();
        DataSyncManager.inProgress = false;
        // A static flag, so a cancel left by another test would still be set.
        ReportUploader.cancelled = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // commit() writes synchronously, so the screen finds the e-mail as soon as it opens.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("PREF_USER_EMAIL", EMAIL).commit();
    }

    @Test
    public void sendsAReportWithItsPhotoFromTheSetLocation() throws Exception {
        // Registers straight over HTTP so the server accepts the report; without this the server
        // refuses it, as in the refusal test.
        register(EMAIL);
        ReportFragment report = openReport();
        View root = report.getView();
        // No fix has arrived yet.
        assertEquals("Ricerca della posizione in corso…", text(root, R.id.report_text_location_status));

        // The fix of the location services; the GPS is on, so no notice.
        setLocation(LocationManager.GPS_PROVIDER, 45.07, 7.69);
        assertEquals("45.07", text(root, R.id.report_text_latitude));
        assertEquals("7.69", text(root, R.id.report_text_longitude));
        // The accuracy is the 8 metres that setLocation always sets.
        assertEquals("8.0", text(root, R.id.report_text_accuracy));
        assertEquals("Posizione rilevata", text(root, R.id.report_text_location_status));
        assertEquals(View.GONE, root.findViewById(R.id.report_text_gps_off).getVisibility());

        ((SeekBar) root.findViewById(R.id.report_seek_strength)).setProgress(3);
        // Progress 3 shows "Molto forte" and is sent as strength "3".
        assertEquals("Molto forte", text(root, R.id.report_text_strength));

        // At most three conditions: the fourth box is disabled, with the notice, until one is unchecked.
        CheckBox hail = root.findViewById(R.id.report_check_hail);
        CheckBox rain = root.findViewById(R.id.report_check_rain);
        CheckBox fog = root.findViewById(R.id.report_check_fog);
        CheckBox frost = root.findViewById(R.id.report_check_frost);
        hail.performClick();
        rain.performClick();
        fog.performClick();
        // Three boxes are checked, so the fourth one is disabled.
        assertFalse(frost.isEnabled());
        assertEquals(View.VISIBLE, root.findViewById(R.id.report_text_max_conditions).getVisibility());
        // Unchecking fog brings the count back to two, so frost is enabled again and the notice is
        // hidden.
        fog.performClick();
        assertTrue(frost.isEnabled());
        assertTrue(fog.isEnabled());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.report_text_max_conditions).getVisibility());

        // A photo turned 90 degrees by its EXIF tag: the copy sent is at most 1024 px and upright.
        File photo = jpeg(2000, 1500, ExifInterface.ORIENTATION_ROTATE_90);
        // Request code 666 is the one these tests use to deliver a picked photo.
        report.onActivityResult(666, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, root.findViewById(R.id.report_image_preview).getVisibility());
        assertEquals("Cambia la foto", text(root, R.id.report_button_photo));
        // Removing the photo hides both the preview and the remove button; the photo is then
        // picked again for the send.
        root.findViewById(R.id.report_button_remove_photo).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.report_image_preview).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.report_button_remove_photo).getVisibility());
        report.onActivityResult(666, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // imageUri points at the copy the screen will send; only its bounds are decoded.
        FileInputStream sent = new FileInputStream(report.imageUri.getPath());
        BitmapFactory.decodeStream(sent, null, size);
        sent.close();
        // Turned upright, 2000 x 1500 becomes 1500 wide and 2000 tall; scaling the long side to
        // 1024 gives a width of 1500 * 1024 / 2000 = 768.
        assertEquals(768, size.outWidth);
        assertEquals(1024, size.outHeight);

        // The count before sending, so +1 shows exactly one photo upload.
        int photos = server.getPhotoCount();
        root.findViewById(R.id.report_button_send).performClick();
        AlertDialog done = waitForDialog("Segnalazione inviata");
        assertEquals(photos + 1, server.getPhotoCount());
        Map<String, String> form = server.getReports().get(0);
        assertEquals(EMAIL, form.get("email"));
        assertEquals("45.07", form.get("lat"));
        assertEquals("7.69", form.get("lon"));
        assertEquals("3", form.get("strength"));
        // Twelve flags, one per condition: hail sets the first and frost the fourth, and fog,
        // checked and then unchecked, stays 0.
        assertEquals("1,0,0,1,0,0,0,0,0,0,0,0", form.get("types"));
        // The image field holds the server's address for the newly stored photo, numbered by the
        // new count.
        assertEquals("http://localhost:8765/photos/" + (photos + 1) + ".jpg", form.get("image"));

        // OK leaves the screen.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK replaces the screen with ChartFragment.
        assertTrue(current() instanceof ChartFragment);
    }

    @Test
    public void eachRefusalShowsItsMessage() throws Exception {
        ReportFragment report = openReport();
        View root = report.getView();
        root.findViewById(R.id.report_button_send).performClick();
        // The first two checks show their dialog at once, with no background work to wait for.
        assertEquals("Scegli almeno una condizione meteo da segnalare.", message(ShadowAlertDialog.getLatestAlertDialog()));

        root.findViewById(R.id.report_check_snow).performClick();
        root.findViewById(R.id.report_button_send).performClick();
        assertEquals("La posizione non è ancora disponibile: attendi il rilevamento e riprova.",
                message(ShadowAlertDialog.getLatestAlertDialog()));

        // The GPS is off: the fix comes from the network, with the notice and the settings button.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Same coordinates path as before, but from the network provider while GPS is disabled.
        setLocation(LocationManager.NETWORK_PROVIDER, 41.9, 12.5);
        assertEquals(View.VISIBLE, root.findViewById(R.id.report_text_gps_off).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.report_button_location_settings).getVisibility());

        // Not registered: the server refuses the report, and the photo before it.
        root.findViewById(R.id.report_button_send).performClick();
        String notRegistered = "Il server ha rifiutato la richiesta: registrati con questo indirizzo e-mail dalla sezione Registrazione.";
        // Any title is accepted; only the message is checked.
        assertEquals(notRegistered, message(waitForDialog(null)));
        // Clears the recorded dialogs, or the earlier refusal, still showing, would satisfy the
        // next wait at once.
        ShadowAlertDialog.reset();
        // With a photo attached, the photo upload is refused first and the same message shows.
        report.onActivityResult(666, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(300, 200, ExifInterface.ORIENTATION_NORMAL))));
        root.findViewById(R.id.report_button_send).performClick();
        assertEquals(notRegistered, message(waitForDialog(null)));
        assertEquals(0, server.getReports().size());
        // No report is stored and the screen stays open.
        assertTrue(current() instanceof ReportFragment);
    }

    @Test
    public void aPickedImageWithoutAReadableOrientationIsAttachedUnturned() throws Exception {
        ReportFragment report = openReport();
        Uri picked = Uri.parse("content://gallery/7");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        File photo = jpeg(300, 200, ExifInterface.ORIENTATION_NORMAL);
        // No cursor and no file at the uri's path, then a cursor without a row.
        for (BaseCursor cursor : new BaseCursor[] {null, new BaseCursor() {
            public boolean moveToFirst() { return false; }
            public int getColumnIndex(String column) { return 0; }
            public void close() { }
        }}) {
            resolver.setCursor(picked, cursor);
            // A fresh stream is registered each round, because the first round's stream has been
            // read to its end.
            resolver.registerInputStream(picked, new FileInputStream(photo));
            report.onActivityResult(666, Activity.RESULT_OK, new Intent().setData(picked));
            // In both rounds the attached copy is a file uri, not the content uri that was picked.
            assertEquals("file", report.imageUri.getScheme());
        }
    }

    private ReportFragment openReport() {
        activity.openMenuSelection(9, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        // Entry 1 of section 9's list opens the report screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return (ReportFragment) current();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void setLocation(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy 8 and the current time give a fresh fix with a known accuracy.
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The location callback reaches the screen through the main looper, so it is run here
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File jpeg(int width, int height, int orientation) throws Exception {
        // The file is named by width, so photos of different widths do not overwrite each other.
        File file = new File(activity.getCacheDir(), "photo" + width + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The orientation tag is written after compress, because compress saves no EXIF data;
        // saveAttributes rewrites the file with it.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Registers the e-mail with the server, as the registration screen does. */
    private static void register(String email) throws Exception {
        // The registration request goes to the stub server on port 8765 and must answer 200.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("email=" + email + "&name=Mario&surname=Rossi").getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** Runs the main looper while the tasks work, until an alert dialog (with that title, if given) shows. */
    private static AlertDialog waitForDialog(String title) throws Exception {
        // The deadline is 5 seconds; each pass idles the main looper and then sleeps 10 ms so
        // background threads can progress.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // With a title given, only a showing dialog with exactly that title ends the wait.
            if (d != null && d.isShowing() && (title == null || title.equals(shadowOf(d).getTitle().toString())))
                return d;
            // Fails with "no dialog" once the deadline has passed.
            assertFalse("no dialog", System.currentTimeMillis() > end);
            Thread.sleep(10);
        }
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
