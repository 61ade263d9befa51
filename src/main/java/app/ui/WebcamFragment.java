package app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import app.alerts.ui.MeteoUtils;
import app.forecast.ForecastEntry;
import app.network.WeatherClient;

import java.util.ArrayList;

/**
 * The three-hour forecast for the stored place, listed like MapFragment's daily one. The rows are
 * kept in the forecast_hourly3 table and refetched on every resume; WeatherClient skips the
 * request while the same place was fetched less than an hour ago, and the stored rows stay.
 */
public class WebcamFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    ForecastFragment.RowAdapter adapter = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is the drawer entry that opens this page (section 6, child 1).
        MainActivity activity = (MainActivity) getActivity();
        activity.getSupportActionBar().setTitle(getResources().getStringArray(R.array.weather_images)[1]);

        adapter = new ForecastFragment.RowAdapter(getActivity(), true);
        setListAdapter(adapter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchForecast();
    }

    /**
     * Without a stored place it asks for one as MapFragment does: OK opens the place picker,
     * Cancel goes back to the main screen.
     */
    private void fetchForecast() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // As in MapFragment, a latitude of 0 means no place was chosen.
        float currentLatitude = prefs.getFloat(getResources().getString(R.string.meteo_pref_lat), 0);
        if (currentLatitude == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.main_error);
            dialog.setMessage(R.string.meteo_choose_location);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openMapFragment();
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).openMenuSelection(0, 0);
                }
            });
            dialog.show();
            return;
        }

        final long cityId = prefs.getLong(getResources().getString(R.string.meteo_pref_location_id), 0);
        final Context context = getActivity().getApplicationContext();

        WeatherClient.cancelled = false;
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setIndeterminate(true);
        progress.setMessage(getResources().getString(R.string.meteo_dialog_updating));
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                WeatherClient.cancelled = true;
            }
        });
        progress.show();

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Object[] result = WeatherClient.getForecast(context, cityId);
                int responseCode = (Integer) result[0];
                // Only a new forecast replaces the stored rows.
                if (responseCode == 1) {
                    context.getContentResolver().delete(MeteoProvider.forecastHourly3Uri, null, null);
                    ArrayList<ForecastEntry> forecast = (ArrayList<ForecastEntry>) result[1];
                    for (ForecastEntry entry : forecast)
                        context.getContentResolver().insert(MeteoProvider.forecastHourly3Uri, entry.toContentValues());
                }
                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                if (progress.isShowing())
                    progress.dismiss();
                if (!isAdded())
                    return;

                if (responseCode == 1)
                    LoaderManager.getInstance(WebcamFragment.this).restartLoader(0, null, WebcamFragment.this);
                // -2 is also the answer within the hour of the last fetch, which keeps the stored
                // rows, so it stays silent as MapFragment's resume fetch does.
                else if (responseCode != -2)
                    MeteoUtils.showAlertDialog(getActivity(), R.string.main_error, R.string.meteo_update_error);
            }
        }.execute();
    }

    /**
     * Pushes the place picker; MapFragment2.onDestroy turns the drawer indicator back on.
     */
    private void openMapFragment() {
        MainActivity activity = (MainActivity) getActivity();
        activity.drawerToggle.setDrawerIndicatorEnabled(false);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new MapFragment2())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), MeteoProvider.forecastHourly3Uri, ForecastFragment.PROJECTION,
                null, null, "unixtime ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
