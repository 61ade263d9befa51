package radar;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import app.alerts.WeatherAlert;

import java.util.Date;

/**
 * Map of the stored reports, one marker each, titled with the report's types. Centred on the
 * "latitude"/"longitude" arguments (floats) when given, where that report's marker opens; on
 * Italy otherwise. Every caller pushes it from a page that already has the drawer indicator off,
 * and that page turns it back on, so this one leaves it alone.
 */
public class MapFragment extends Fragment {

    private MapView mapView;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_section3);

        // An initialize failure is only logged, as in MapFragment2.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView = new MapView(getActivity());
        // The lifecycle calls are forwarded below, as MapFragment2 does.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setMap(googleMap);
            }
        });
        return mapView;
    }

    private void setMap(GoogleMap map) {
        this.map = map;
        if (this.map == null)
            return;

        map.getUiSettings().setZoomControlsEnabled(true);

        Bundle args = getArguments();
        boolean hasCentre = args != null && args.containsKey("latitude") && args.containsKey("longitude");
        LatLng centre = hasCentre ? new LatLng(args.getFloat("latitude"), args.getFloat("longitude")) : new LatLng(42, 12);

        Marker centreMarker = addReportMarkers(hasCentre ? centre : null);
        if (centreMarker != null)
            centreMarker.showInfoWindow();

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(centre)
                .zoom(hasCentre ? 10 : 5)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Adds a marker per stored report and returns the one placed at centre, if any.
     */
    private Marker addReportMarkers(LatLng centre) {
        Marker centreMarker = null;
        Cursor cursor = getActivity().getContentResolver().query(MeteoProvider.reportsUri,
                new String[] { "type", "latitude", "longitude", "datetime", "user", "location" },
                null, null, "datetime DESC");
        if (cursor == null)
            return null;

        while (cursor.moveToNext()) {
            float latitude = cursor.getFloat(1);
            float longitude = cursor.getFloat(2);
            String snippet = WeatherAlert.formatDate(new Date(cursor.getLong(3)));
            String user = cursor.getString(4);
            if (user != null && user.length() > 0)
                snippet += " - " + user;
            String location = cursor.getString(5);
            if (location != null && location.length() > 0)
                snippet += " - " + location;

            LatLng position = new LatLng(latitude, longitude);
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(position)
                    .title(WeatherAlert.typesToString(cursor.getInt(0)).trim())
                    .snippet(snippet));
            // The newest report at the centre keeps its window open.
            if (centreMarker == null && centre != null && (float) centre.latitude == latitude
                    && (float) centre.longitude == longitude)
                centreMarker = marker;
        }
        cursor.close();
        return centreMarker;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }
}
