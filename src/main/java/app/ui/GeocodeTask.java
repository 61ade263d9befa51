/*
 * Looks up a typed place name off the main thread and lets the user pick one of the matches.
 * doInBackground asks the Geocoder for up to five addresses and formats each through the owning
 * MapFragment2. onPostExecute dismisses the progress dialog and then shows either an error or a
 * list dialog. That dialog's ResultSelectListener reads results back by the tapped position.
 * results and addresses are filled on the background thread and read on the main thread, and they
 * share one index order.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.synerex.allarmemeteo.R;

import app.alerts.ui.MeteoUtils;

import java.io.IOException;
import java.util.List;

class GeocodeTask extends AsyncTask<String, Void, Integer> {

    /**
     * Display strings for the list dialog; entry i is formatAddress of results element i, so a
     * tapped position maps straight back to results.
     */
    String[] addresses = null;
    List results = null;
    final Geocoder geocoder;
    final ProgressDialog progress;
    final MapFragment2 owner;
    GeocodeTask(MapFragment2 fragment, Geocoder geocoder, ProgressDialog progress){
        this.owner=fragment;
        this.geocoder=geocoder;
        this.progress=progress;
    }

    protected Integer geocode(String... strings){
        String searchString = strings[0];
        // Result codes: -1 when the device has no Geocoder, -2 when the lookup throws an
        // IOException, -3 when nothing matched, 0 on success.
        int responseCode=0;
        if( !Geocoder.isPresent())
            responseCode=-1;
        else {
            responseCode=-2;
            try {


                results = geocoder.getFromLocationName(searchString, 5);
                addresses = new String[results.size()];
                for(int i=0;i<results.size();i++){
                    addresses[i]= owner.formatAddress((Address)results.get(i));

                }
                // An empty match list gives a zero-length array, so the result is -3 rather than
                // an empty choice dialog.
                if(addresses==null || addresses.length==0)
                    responseCode=-3;
                else
                    responseCode=0;
            } catch (IOException e) {
                responseCode=-2;
            }
        }
        return responseCode;

    }

    protected void showResult(Integer responseCode){

        // The progress dialog is dismissed before the cancel check, so it comes down even when the
        // result is dropped.
        if (progress != null && progress.isShowing())
            progress.dismiss();
        // A cancelled search, or one that ends after the screen was left, shows nothing.
        if (owner.cancelled || !owner.isAdded())
            return;

        if(responseCode == -1){
            MeteoUtils.showAlertDialog(owner.getActivity(), R.string.main_error, R.string.meteo_map_tag_geocoder_disabled);
        }
        if(responseCode == -2){
            MeteoUtils.showAlertDialog(owner.getActivity(), R.string.main_error, R.string.meteo_map_tag_geocoder_failed);
        }

        if(responseCode == -3){
            MeteoUtils.showAlertDialog(owner.getActivity(), R.string.main_error, R.string.meteo_geocode_not_found);
        }
        // Only on 0 is the list shown; the task itself is handed to the listener so it can reach
        // results and owner.
        if(responseCode == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
            builder.setTitle("Scegli")
                    .setItems(addresses, new ResultSelectListener(this));
            builder.create().show();
        }

    }

    @Override
    protected Integer doInBackground(String... searchStrings) {
        return geocode(searchStrings);

    }

    @Override
    protected void onPostExecute(Integer responseCode){
        showResult(responseCode);
    }
}
