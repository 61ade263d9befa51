/*
 * Shows the daily forecast for the stored location, with the location name and last update time,
 * and links to the map screen for choosing a location. Each resume and each update menu action
 * runs fetchForecast. It reads the stored coordinates and location id, fetches the forecast in the
 * background and refills the child ForecastFragment with entries from today on. When no location
 * is stored it asks the user to open the map instead. Failures are reported by dialog, but a
 * connection failure only when the user asked for the update.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import app.alerts.ui.MeteoUtils;
import app.forecast.ForecastEntry;
import app.network.WeatherClient;

import sync.DataSyncManager;
import sync.OnSectionListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MapFragment extends Fragment implements OnSectionListener {

    /**
     * Inflated layout; updateLocationLabel finds its text views here, so it can only run after
     * onCreateView.
     */
    View root=null;
    ForecastFragment listFragment = null;
    /**
     * Rebuilt on every fetch, with this fragment as listener and section 3.
     */
    DataSyncManager loader = null;



    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Adds the map, update and settings actions that onOptionsItemSelected handles.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_map, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_map, parent, false);
        MainActivity activity = (MainActivity)getActivity();
        activity.getSupportActionBar().setTitle(R.string.title_map);


        // A new ForecastFragment replaces the one in frgmCont2 each time the view is built. fetchForecast
        // fills whichever instance this field holds at the time.
        listFragment = new ForecastFragment();

        getChildFragmentManager().beginTransaction()
                .replace(R.id.frgmCont2, listFragment)
                .commit();

        return root;
    }

    /**
     * interactive is true for the update menu action and false on resume; it only changes whether
     * a connection error (-2) is reported.
     */
    private void fetchForecast(final boolean interactive) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        float currentLatitude = prefs.getFloat(getResources().getString(R.string.meteo_pref_lat), 0);
        float currentLongitude = prefs.getFloat(getResources().getString(R.string.meteo_pref_lon), 0);
        // A stored latitude of exactly 0, which is also the default when the key is absent, is
        // read as no location chosen yet. OK opens the map screen, and cancel goes to menu
        // selection 0,0.
        if(currentLatitude ==0){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            dialog.setTitle(R.string.main_error);
            dialog.setMessage(R.string.meteo_choose_location);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openMapFragment();
                }
            });

            dialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            ((MainActivity) getActivity()).openMenuSelection(0,0);
                        }
                    });
            dialog.show();
            return;
        }
        loader = new DataSyncManager(getActivity());
        loader.setListener(this);
        loader.setSection(3);

        // The location id is what getDailyForecast receives.
        final long locationId = prefs.getLong(getResources().getString(R.string.meteo_pref_location_id),0);
        // WeatherClient.cancelled is a static flag shared by every fetch; it is cleared here and
        // set when the user cancels the progress dialog.
        WeatherClient.cancelled = false;
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setIndeterminate(true);

        progress.setMessage(getResources().getString(R.string.meteo_dialog_updating));
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                WeatherClient.cancelled=true;
            }
        });

        progress.show();
        // Taken here: the fetch may still run after the screen was left.
        final Context context = getActivity();

        new AsyncTask<Void,Void,Object[]>(){
            @Override
            protected Object[] doInBackground(Void... arg0) {

                Object[] result = WeatherClient.getDailyForecast(context,locationId);
                int responseCode= (Integer) result[0];
                // Code 1 means success, and result[1] then holds the entries. Old records are
                // cleared only on success, so a failed fetch leaves the list as it was.
                if(responseCode == 1) {
                    listFragment.clearRecords();
                    ArrayList<ForecastEntry> forecast = (ArrayList<ForecastEntry>) result[1];
                    // Midnight at the start of today in the device time zone. before() is strict,
                    // so an entry dated exactly 00:00 today is kept, while one dated 23:00
                    // yesterday is skipped.
                    Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY,0);
                    today.set(Calendar.MINUTE,0);
                    today.set(Calendar.SECOND,0);
                    today.set(Calendar.MILLISECOND,0);
                    for(ForecastEntry forecastEntry : forecast) {
                        if(forecastEntry.date.before(today.getTime()))
                            continue;
                        listFragment.insertRecord(forecastEntry);
                    }
                }
                return result;


            }

            protected void onPostExecute(Object[] result){

                if (progress != null && progress.isShowing())
                    progress.dismiss();
                // A fetch that ends after the screen was left shows nothing.
                if (!isAdded())
                    return;

                // On success the label is refreshed so the new update time shows.
                if((Integer)result[0] == 1){
                    updateLocationLabel();
                }else{
                    // Code -2 is reported only for an interactive fetch, while any other code
                    // except 1 is reported either way. So a refresh on resume stays silent when
                    // the connection fails.
                    if((Integer)result[0] == -2 && interactive){
                        MeteoUtils.showAlertDialog(getActivity(), R.string.meteo_connection_title, R.string.meteo_connection_error);
                    }else if( (Integer)result[0] != -2){
                        MeteoUtils.showAlertDialog(getActivity(), R.string.main_error, R.string.meteo_update_error);
                    }
                }


            }

        }.execute(null,null);
    }

    /**
     * Opens MapFragment2 in the main content frame with a back-stack entry, so back, or a tap on
     * the saved location's info window there, returns here.
     */
    private void openMapFragment()
    {
        MapFragment2 mapFragment = new MapFragment2();

        FragmentManager fm = getActivity().getSupportFragmentManager();

        MainActivity activity = (MainActivity) getActivity();
        // MapFragment2.onDestroy calls setDrawerIndicatorEnabled(true) to undo this.
        activity.drawerToggle.setDrawerIndicatorEnabled(false);
        fm.beginTransaction()
                .replace(R.id.content_frame, mapFragment)
                .addToBackStack(null)
                .commit();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {
            case R.id.action_map:
                openMapFragment();
                break;
            case R.id.action_meteo_update:
                fetchForecast(true);
                break;
            case R.id.action_meteo_settings:
                MainActivity activity = (MainActivity)getActivity();
                activity.openMenuSelection(6,1);
                break;


        }
        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSectionChanged(int position){

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        MeteoUtils.noOpContext(getActivity());
        super.onResume();

        // The label is filled from stored preferences straight away, while the fetch runs in the
        // background. Returning from the map screen resumes this fragment, so a newly chosen
        // location is fetched at once.
        fetchForecast(false);
        updateLocationLabel();


    }

   private void updateLocationLabel(){
       SharedPreferences prefs = PreferenceManager
               .getDefaultSharedPreferences(getActivity());
       String location = prefs.getString(getResources().getString(R.string.meteo_pref_location_name),"");
       TextView textLocation = (TextView) root.findViewById(R.id.textLocation);
       textLocation.setText(location);

       long lastUpdate = prefs.getLong(getResources().getString(R.string.meteo_pref_last_update),0);
       String sLastUpdate="";
       // A stored time of 0 shows no time at all; 0 is the default, and MapFragment2.saveLocation
       // writes it after a location change. Otherwise the formatted time follows the name in
       // parentheses after a space.
       if(lastUpdate > 0) {
           Date dLastUpdate = new Date(lastUpdate);
           sLastUpdate=" ("+MeteoUtils.dateTimeFormat.format(dLastUpdate)+")";
       }
       TextView textDate = (TextView) root.findViewById(R.id.textUpdate);
       textDate.setText(sLastUpdate);



   }
}
