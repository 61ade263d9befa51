/*
 * Lets the user choose the forecast location on a map, either by searching a place name or by
 * taking the point at the camera's center. Both paths move the camera and then run
 * lookupPlaceName, which asks WeatherClient for conditions at that point in the background and
 * passes the outcome to saveLocation. saveLocation stores coordinates, name and id, moves the
 * marker and wipes cached forecasts when the name changes. The map arrives asynchronously, so map
 * actions check map for null, and MapView lifecycle calls are forwarded from the fragment's own.
 */
package app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import app.network.WeatherClient;

import java.util.Locale;

public class MapFragment2 extends Fragment {

    /**
     * Makes setupMap add the marker and frame the camera only once per fragment instance, even if
     * a map is delivered again.
     */
    boolean firstLoad = true;
    private MapView mapView;
    /**
     * The current-location marker; saveLocation moves it, and the info-window listener compares
     * tapped markers against its id.
     */
    Marker marker = null;
    private View root = null;
    private GoogleMap map;
    /**
     * Shared by searches and place lookups, and read by GeocodeTask: cleared when either starts
     * and set when its progress dialog is cancelled, so the next result to arrive is dropped.
     */
    boolean cancelled=false;

    /**
     * Returns the WeatherClient array unchanged; element 0 is the response code, and any code
     * other than 1 is only logged.
     */
    private Object[] lookupAddress(double latitude, double longitude){
        Object[] conditions = WeatherClient.getCurrentWeather((float)latitude,(float)longitude);
        if( (Integer)conditions[0] != 1)
            Log.d("app","errore "+conditions[0]);
        return conditions;
    }
    private void showSearchDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.meteo_map_search);
        final EditText input = new EditText(getActivity());
        dialog.setView(input);
        dialog.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                // An empty entry starts no search; the negative button only closes the dialog.
                if(text.length() > 0 )
                searchAddress(text);
            }

        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();

    }
    private void searchAddress(String searchString){
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        cancelled=false;
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setIndeterminate(true);

        progress.setMessage(getResources().getString(R.string.meteo_map_searching));
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelled=true;
            }
        });

        progress.show();
        // The task reads cancelled and calls back into formatAddress and moveToAddress on this
        // fragment.
        new GeocodeTask(this,geocoder,progress).execute(searchString);


    }

    /**
     * saveLocation runs whether or not the lookup succeeds, unless it was cancelled. On failure
     * the coordinates are stored with an empty name and id "0".
     */
    private void lookupPlaceName(final LatLng position){
        cancelled=false;
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setIndeterminate(true);

        progress.setMessage(getResources().getString(R.string.meteo_map_searching));
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelled=true;
            }
        });

        progress.show();
        new AsyncTask<Void,Void,Integer>(){

            String placeName = "";
            String cityId = "";

            // On code 1 the place name is elements 1 and 2 joined by a comma and a space, and the
            // id is element 3. Other codes leave both empty.
            protected Integer lookup(Void... params){
                Object[] conditionsRS = lookupAddress(position.latitude,position.longitude);
                int responseCode= (Integer) conditionsRS[0];
                if(responseCode == 1) {
                    placeName =  conditionsRS[1]+", "+conditionsRS[2];
                    cityId = (String)conditionsRS[3];
                }
                return responseCode;
            }

            protected void showPlace(final Integer responseCode){

                if (progress != null && progress.isShowing())
                    progress.dismiss();
                // A cancelled lookup, or one that ends after the screen was left, saves nothing.
                if (cancelled || !isAdded())
                    return;

                if(responseCode == 1){
                    Toast.makeText(getActivity(),placeName,Toast.LENGTH_LONG).show();
                    saveLocation(position, placeName, cityId);
                }else{
                    saveLocation(position,"","0");
                }

            }

            @Override
            protected Integer doInBackground(Void... params) {
                return lookup(params);

            }
            @Override
            protected void onPostExecute(Integer responseCode){
                showPlace(responseCode);
            }
        }.execute(null,null);
    }

    /**
     * Takes the point now at the camera's center as the new location; with no map yet it does
     * nothing.
     */
    private void useCameraCenter()
    {
        if(map != null)
            moveToCamera(map.getCameraPosition());
    }

    private void enableMyLocation(boolean enable){
        if(enable){
            // Request code 1 is the one onRequestPermissionsResult handles; until permission is
            // granted the my-location layer stays off.
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
            }else{
                map.setMyLocationEnabled(true);
            }
        }else{
            map.setMyLocationEnabled(false);

        }
    }

    private void setupMap(){

        enableMyLocation(true);

        map.getUiSettings().setZoomControlsEnabled(true);
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                // Only a tap on the current-location marker's info window counts, and only while a
                // nonzero location id is stored. It then pops the back stack, returning to the
                // previous screen.
                if (MapFragment2.this.marker != null && marker.getId().equals(MapFragment2.this.marker.getId())) {

                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    long locationId = prefs.getLong(getResources().getString(R.string.meteo_pref_location_id), 0);
                    if(locationId!= 0 )
                        getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        if(firstLoad) {
            firstLoad = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // With nothing stored, the marker falls back to 41.9, 12.5 and the snippet to its
            // default text.
            this.marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(prefs.getFloat(getResources().getString(R.string.meteo_pref_lat), 41.9f), prefs.getFloat(getResources().getString(R.string.meteo_pref_lon), 12.5f)))
                    .title(getResources().getString(R.string.current_location))
                    .snippet(prefs.getString(getResources().getString(R.string.meteo_pref_location_name), "(da impostare)")));
            if(this.marker != null)
                this.marker.showInfoWindow();
            // Start view at 42, 12, zoom 5. The move to it below fires the listener registered
            // next, so the view ends on the marker rather than here.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(42, 12))
                    .zoom(5)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder

            LatLngBounds italy = new LatLngBounds(new LatLng(35.48,6.60), new LatLng(47.10,18.60));

            // On the first camera change, fit the bounds once and center on the marker
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(italy, 0));
                    if(MapFragment2.this.marker != null)
                    {
                        // The builder copies zoom, tilt and bearing from the fitted camera and
                        // replaces only the target with the marker position.
                        CameraPosition pos = new CameraPosition.Builder(map.getCameraPosition())
                                .target(MapFragment2.this.marker.getPosition())
                                .build();
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
                    }
                    // Removing the listener keeps later user pans and zooms from being snapped
                    // back to the bounds.
                    map.setOnCameraChangeListener(null);
                }
            });

            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Called with name "" and id "0" when the lookup fails; id has to parse as a long for
     * Long.valueOf.
     */
    private void saveLocation(LatLng position, String name, String id){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        String oldName = prefs.getString(getResources().getString(R.string.meteo_pref_location_name),"");
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat(getResources().getString(R.string.meteo_pref_lat), (float)position.latitude);
        edit.putFloat(getResources().getString(R.string.meteo_pref_lon),(float) position.longitude);
        edit.putString(getResources().getString(R.string.meteo_pref_location_name),name);
        edit.putLong(getResources().getString(R.string.meteo_pref_location_id), Long.valueOf(id));
        edit.commit();
        this.marker.setPosition(position);
        this.marker.setSnippet(name);
        this.marker.showInfoWindow();
        // A different name means a different location, so cached daily forecasts are deleted and
        // the last-update time reset to 0, which MapFragment's label shows as no time. Two failed
        // lookups in a row both store an empty name, so the second keeps the cache.
        if(!name.equals( oldName)){
            getActivity().getContentResolver().delete(MeteoProvider.forecastDailyUri,null,null);
            edit.putLong(getResources().getString(R.string.meteo_pref_last_update),0);
            edit.commit();
        }
    }

    /**
     * With a null map nothing is set up, and later map actions skip because map stays null.
     */
    private void setMap(GoogleMap map) {
        this.map = map;
        if (this.map == null) {
            return;
        }

        setupMap();

    }

    /**
     * Called from ResultSelectListener with the chosen match: animates to it at zoom 8, then looks
     * up and saves that point.
     */
    final void moveToAddress(Address address){
        if( this.map != null) {
            LatLng position =new LatLng(address.getLatitude(), address.getLongitude());
            CameraPosition cPos = new CameraPosition.Builder()
                    .target(position)
                    .zoom(8)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder

            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cPos));

            this.lookupPlaceName(position);


        }
    }

    private void moveToCamera(CameraPosition camPos)
    {
        if( this.map != null) {
            // Keeps the target, tilt and bearing of the given camera and forces zoom 8. The lookup
            // uses that same target, so the saved point is the center that was tapped.
            CameraPosition cPos = new CameraPosition.Builder(camPos)
                    .zoom(8)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cPos));


            this.lookupPlaceName(camPos.target);

        }
    }


    final String formatAddress(Address address){
        StringBuilder string = new StringBuilder();
        for(int i=0;i<=address.getMaxAddressLineIndex();i++){
            try{
                string.append(address.getAddressLine(i));
                string.append(" ");
            }catch(Exception e){

            }
        }
        return string.toString();


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        if(mapView != null)
            mapView.onLowMemory();
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if(mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map2, parent, false);


        MainActivity activity = (MainActivity)getActivity();
        activity.getSupportActionBar().setTitle(R.string.current_location);

        try {
            // A failed initialization is only printed, and the view is still built.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView = (MapView)root.findViewById(R.id.mapView);

        // The saved state is forwarded so the MapView restores its own, before getMapAsync is
        // called.
        mapView.onCreate(savedInstanceState);

        Button useCoords = (Button)root.findViewById(R.id.btnUseCoords);
        useCoords.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                useCameraCenter();
            }
        });

        Button showSearch = (Button)root.findViewById(R.id.btnShowSearch);
        showSearch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });

        // The map arrives later; until then map is null, so camera moves and place lookups are
        // skipped.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setMap(googleMap);
            }
        });



        this.root = root;
        return root;
    }

    @Override
    public void onPause(){
        super.onPause();
        if(mapView != null){
            mapView.onPause();
        }
    }

    @Override
    public void onResume(){

        super.onResume();
        if(mapView != null){
            mapView.onResume();
        }

    }




    @Override
    public void onDestroy() {
        // Restores the drawer indicator that MapFragment turned off when it opened this screen.
        MainActivity activity = (MainActivity)getActivity();

        activity.drawerToggle.setDrawerIndicatorEnabled(true);
        super.onDestroy();
        if(mapView != null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {

                    if(this.map != null){
                        boolean doItNow = true;
                        // The layer is enabled if either fine or coarse location permission is now
                        // held.
                        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            doItNow=false;
                        if(doItNow)
                            this.map.setMyLocationEnabled(true);

                    }


                }
                return;
            }
            // Other request codes go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;

        }
    }


}
