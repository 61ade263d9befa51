/*
 * Drives the place picker's search dialog into three failures in turn and checks the error message
 * for each. The failures are no match for the text, a geocoder that throws an IOException, and a
 * geocoder reported as absent. It also checks that no place id was saved. The stub server and the
 * geocoder shadow are reset around each test, and tearDown waits for background work so that it
 * cannot run into the next test.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.EditText;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static app.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeocodeTaskTest {

    @Before
    public void setUp() {
        stubserver.StubServer.ensureStarted().reset();
        stubserver.GeocoderShadow.reset();
    }

    @After
    public void tearDown() {
        testsupport.BackgroundWork.awaitEnd();
        stubserver.GeocoderShadow.reset();
    }

    @Test
    public void searchFailuresTellWhy() throws Exception {
        MainActivity activity = start();
        // With no place stored, this menu entry first shows an alert, and its OK button leads to
        // MapFragment2.
        activity.openMenuSelection(6, 0);
        alertOnTop().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        MapFragment2 picker = (MapFragment2) content(activity);

        assertEquals(activity.getString(R.string.meteo_geocode_not_found), searchError(picker, "Atlantide"));

        stubserver.GeocoderShadow.setFailure(new IOException("no connection"));
        assertEquals(activity.getString(R.string.meteo_map_tag_geocoder_failed), searchError(picker, "Roma"));

        stubserver.GeocoderShadow.setIsPresent(false);
        assertEquals(activity.getString(R.string.meteo_map_tag_geocoder_disabled), searchError(picker, "Roma"));
        // Nothing was chosen.
        assertEquals(0, prefs().getLong(key(R.string.meteo_pref_location_id), 0));
    }

    /**
     * These are the same steps as MapFragment2Test.search, but this waits for an error alert
     * instead of the address list. It dismisses that alert so the next search starts with no
     * dialog showing.
     */
    private static String searchError(MapFragment2 picker, String text) throws Exception {
        picker.getView().findViewById(R.id.btnShowSearch).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog error = alertOnTop();
        String message = message(error);
        error.dismiss();
        return message;
    }
}
