/*
 * Exercises MapFragment2, the place picker reached from the forecast screen, through both ways of
 * choosing a place: a text search that lists addresses, and a button that takes the map's centre.
 * Each choice is checked against the stored preferences (name, id, latitude) and against the count
 * of daily forecast rows in MeteoProvider. The marker's info window is then used to go back to
 * MapFragment and its 15 listed days. Searches, lookups and fetches end in background work, so the
 * helpers poll with waitUntil, and tearDown waits for that work before the next test.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static app.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapFragment2Test {

    /**
     * This is kept in a field so that the non-static helpers picker and forecastAfterInfoWindow
     * can read the current content fragment.
     */
    private MainActivity activity;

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
    public void searchPicksThePlaceAndAnotherPlaceGivesAnotherForecast() throws Exception {
        activity = start();
        activity.openMenuSelection(6, 0);
        alertOnTop().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MapFragment2 picker = picker();

        AlertDialog choice = search(picker, "sicilia");
        // Four entries are listed for this text, and index 2 is the line picked just below.
        assertEquals(4, shadowOf(choice).getItems().length);
        assertEquals("Palermo PA, Italia ", shadowOf(choice).getItems()[2].toString());
        shadowOf(choice).clickOnItem(2);
        // Picking an address stores the place asynchronously. The test therefore waits for the
        // expected id in the preferences before reading the map or the other keys.
        waitForPlaceId(2523920);
        // The map moved to the address; the place saved is the weather service's.
        CameraPosition camera = map(picker).getCameraPosition();
        assertEquals(38.1157, camera.target.latitude, 1e-4);
        assertEquals(13.3615, camera.target.longitude, 1e-4);
        // The zero delta requires the zoom to be exactly 8.
        assertEquals(8f, camera.zoom, 0f);
        assertEquals(38.1157f, prefs().getFloat(key(R.string.meteo_pref_lat), 0), 1e-4f);
        assertEquals("Palermo, IT", prefs().getString(key(R.string.meteo_pref_location_name), ""));
        assertEquals("Palermo, IT", picker.marker.getSnippet());

        // The marker's info window leads back to the forecast, now of that place.
        List<String> palermo = forecastAfterInfoWindow(picker);

        // This reopens the picker through the forecast screen's menu. picker() has to be called
        // again because the earlier fragment is no longer the one shown.
        shadowOf(activity).clickMenuItem(R.id.action_map);
        picker = picker();
        shadowOf(search(picker, "Milano")).clickOnItem(0);
        waitForPlaceId(3173435);
        // Another name: the stored days are gone until the new ones come.
        assertEquals(0, forecastRows());
        // With -1 as the fallback, a result of 0 means the last-update time was written as 0, not
        // removed.
        assertEquals(0, prefs().getLong(key(R.string.meteo_pref_last_update), -1));
        // The forecast fetched for the new place must differ from the rows listed for Palermo.
        assertNotEquals(palermo, forecastAfterInfoWindow(picker));
    }

    @Test
    public void centreOfTheMapPicksThePlace() throws Exception {
        // The place is stored before start(), so the forecast screen opens on it and fetches its
        // days.
        storePlace(41.8947, 12.4839, "Roma, IT", 3169070);
        activity = start();
        activity.openMenuSelection(6, 0);
        // Fifteen daily rows mark the end of the fetch for the stored place. The checks below rely
        // on those rows being present.
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return forecastRows() == 15;
            }
        });
        shadowOf(activity).clickMenuItem(R.id.action_map);
        MapFragment2 picker = picker();
        GoogleMap map = map(picker);
        // The map opens on the stored place: the same name keeps the stored days.
        useCentre(picker);
        assertEquals("Roma, IT", prefs().getString(key(R.string.meteo_pref_location_name), ""));
        // Still 15: choosing a place whose name equals the stored one leaves the daily rows in
        // place.
        assertEquals(15, forecastRows());

        // Moving the camera changes the map's target, and useCentre then takes that target as the
        // chosen point.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.85, 14.27)));
        useCentre(picker);
        assertEquals("Napoli, IT", prefs().getString(key(R.string.meteo_pref_location_name), ""));
        assertEquals(3172394, prefs().getLong(key(R.string.meteo_pref_location_id), 0));
        assertEquals(40.85f, prefs().getFloat(key(R.string.meteo_pref_lat), 0), 1e-4f);
        // The new name cleared the stored days, as in the search test.
        assertEquals(0, forecastRows());

        // Out at sea the weather service names no place: the point is kept without a name or id,
        // and the info window does not leave the map.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.0, 11.5)));
        useCentre(picker);
        assertEquals("", prefs().getString(key(R.string.meteo_pref_location_name), "x"));
        assertEquals(0, prefs().getLong(key(R.string.meteo_pref_location_id), -1));
        assertEquals(40.0f, prefs().getFloat(key(R.string.meteo_pref_lat), 0), 1e-4f);
        // After the click and idle, the content is still MapFragment2, unlike the earlier case
        // where a named place led to the forecast.
        assertTrue(((MapView) picker.getView().findViewById(R.id.mapView)).performInfoWindowClick());
        idle();
        assertTrue(content(activity) instanceof MapFragment2);

        // A lookup cancelled, or still running when the map is left, keeps the stored place.
        // The lookup is held until the cancel has reached the fragment.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.85, 14.27)));
        // holdTasks returns a latch that releases held background work when counted down. idle()
        // runs before countDown so the dialog's cancel is handled while the lookup is still held.
        CountDownLatch hold = testsupport.BackgroundWork.holdTasks();
        picker.getView().findViewById(R.id.btnUseCoords).performClick();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        hold.countDown();
        testsupport.BackgroundWork.awaitEnd();
        // A second lookup is started and the screen is left at once with back. awaitEnd lets that
        // lookup finish after the picker is gone.
        picker.getView().findViewById(R.id.btnUseCoords).performClick();
        activity.onBackPressed();
        testsupport.BackgroundWork.awaitEnd();
        // The fallback "x" tells an empty stored name apart from a missing key, so this shows the
        // unnamed sea point is still the stored place.
        assertEquals("", prefs().getString(key(R.string.meteo_pref_location_name), "x"));
    }

    /**
     * idle() first, so that a pending fragment transaction has been committed before the content
     * frame is read.
     */
    private MapFragment2 picker() {
        idle();
        return (MapFragment2) content(activity);
    }

    private static GoogleMap map(MapFragment2 picker) {
        // The one-element array lets the anonymous callback hand the map out, since the callback
        // can only capture effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) picker.getView().findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Running the main looper lets onMapReady be called. Without this step, map[0] could still
        // be null when it is returned.
        idle();
        return map[0];
    }

    /** Types the text in the search dialog and returns the list of places found. */
    private static AlertDialog search(MapFragment2 picker, String text) throws Exception {
        picker.getView().findViewById(R.id.btnShowSearch).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This waits for a showing alert titled "Scegli", which is the address list, not the
        // search dialog that was just clicked.
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d.isShowing() && d instanceof AlertDialog && "Scegli".equals(shadowOf((AlertDialog) d).getTitle());
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void useCentre(MapFragment2 picker) throws Exception {
        idle();
        picker.getView().findViewById(R.id.btnUseCoords).performClick();
        // The latest dialog right after the click is taken to be the lookup's progress dialog, and
        // its closing marks the end of the lookup.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !progress.isShowing();
            }
        });
    }

    private static void waitForPlaceId(final long id) throws Exception {
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // 0 is the fallback when no id is stored, so waiting for 0 would pass at once.
                // Callers pass a non-zero id.
                return prefs().getLong(key(R.string.meteo_pref_location_id), 0) == id;
            }
        });
    }

    /**
     * Leaves the picker through the marker's info window and returns the forecast rows once all 15
     * are listed.
     */
    private List<String> forecastAfterInfoWindow(MapFragment2 picker) throws Exception {
        assertTrue(((MapView) picker.getView().findViewById(R.id.mapView)).performInfoWindowClick());
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // No dialog left: the progress closed and no error shown.
                return content(activity) instanceof MapFragment && rows(content(activity)).size() == 15
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return rows(content(activity));
    }

    /**
     * Counts the rows of the daily forecast table through the content resolver and closes the
     * cursor before returning.
     */
    private static int forecastRows() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MeteoProvider.forecastDailyUri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
