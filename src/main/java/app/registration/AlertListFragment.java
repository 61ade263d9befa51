/*
 * Shows weather reports from the last three days as a list, loading them from the reports content
 * provider through a cursor loader and binding each row in a custom adapter. onActivityCreated
 * builds the adapter and starts loader 0, and the loader callbacks hand each new cursor to the
 * adapter and clear it on reset. Tapping a row opens a map at the report's coordinates, while
 * tapping a row's photo area opens a fragment with the photo and the report details. A background
 * thread asks for a reload, which is posted back through the handler to restart the same loader.
 */
package app.registration;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.alerts.WeatherAlert;
import app.alerts.ui.WeatherMapFragment;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;
import radar.MapFragment;

import java.util.Calendar;
import java.util.Date;

public class AlertListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    // Event severity colors
    public static final String[] severityColors = {"#00FF00", "#FFFF00", "#FF8040", "#FF0000"};

    AlertAdapter adapter;
    /**
     * Filled in onActivityCreated before any row is bound; bindView indexes it with the same
     * clamped severity as severityColors.
     */
    String severityLabels[] = null;
    /**
     * Created when the fragment is constructed, so posted work runs on the looper of that thread.
     */
    Handler handler = new Handler();

    /**
     * Binding ignores the column mapping passed to the constructor, because bindView fills every
     * view of a row itself.
     */
    class AlertAdapter extends SimpleCursorAdapter {

        public AlertAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Column indexes follow the projection in onCreateLoader: 1 type, 2 severity, 3
            // latitude, 4 longitude, 5 datetime, 6 user, 7 location, 8 photofile.
            int types = cursor.getInt(1);
            int severity = cursor.getInt(2);
            final float lat = cursor.getFloat(3);
            final float lon = cursor.getFloat(4);
            // Clamping keeps the index inside the four-entry color and label arrays, so a severity
            // of 5 is shown as 3.
            if (severity > 3)
                severity = 3;
            final String color = severityColors[severity];
            final Date date = new Date(cursor.getLong(5));
            final String user = cursor.getString(6);
            final String location = cursor.getString(7);
            final String photofile = cursor.getString(8);
            final String typesStr = WeatherAlert.typesToString(types);

            // Testo generale della segnalazione
            final boolean isValidReport = WeatherAlert.isValidType(types);
            String text = WeatherAlert.formatDate(date);
            // For an invalid report the subtitle reads: date, the colored severity label, a line
            // break, then user and location. A valid report skips the label and shows the user in
            // orange.
            if (!isValidReport) {

                // Solo i report non validi hanno il livello di gravità
                text += " - <font color=\"" + color + "\">" + severityLabels[severity] + "</font>";
            }
            text += "<br/>";
            if (isValidReport) text += "<font color=\"#FF8000\">";
            text += user;
            if (isValidReport) text += "</font>";
            text += " - " + location;
            // Copied to a final variable so the photo click listener can pass the same subtitle
            // on.
            final String subtitle = text;

            TextView tv = (TextView) view.findViewById(R.id.textViewTypes);
            tv.setText(typesStr);
            tv.setTextColor(isValidReport ? 0xFFFF8000 : Color.WHITE);

            tv = (TextView) view.findViewById(R.id.textViewSubtitle);
            tv.setText(Html.fromHtml(subtitle));

            final ImageView icon = (ImageView) view.findViewById(R.id.imageViewIcon);
            icon.setImageResource(WeatherAlert.lowestWeightIcon(types));

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.linearLayoutPhoto);
            // A null or empty photo file name hides the photo area, so its click listener cannot
            // be reached for rows without a photo.
            if (photofile == null || photofile.equals(""))
                layout.setVisibility(View.GONE);
            else
                layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The url is built at click time, from the file name, coordinates and text
                    // captured for this row when it was bound.
                    String url = "https://uploads.example/Meteo/uploads/" + photofile;
                    WeatherMapFragment fragment = new WeatherMapFragment();
                    Bundle args = new Bundle();
                    args.putString("url", url);
                    args.putInt("type", 13);
                    args.putString("title", getActivity().getResources().getString(R.string.photo));
                    args.putString("events", typesStr);
                    args.putString("subtitle", subtitle);
                    args.putFloat("latitude", lat);
                    args.putFloat("longitude", lon);
                    fragment.setArguments(args);

                    final FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = manager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // Drops the adapter's reference before the loader's cursor goes away, so the list no
        // longer reads from it.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        setCursor(loader, (Cursor) data);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // Solo le segnalazioni degli ultimi tre giorni
        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus three days in milliseconds, compared numerically with the
        // datetime column. Rows are sorted newest first.
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        return new CursorLoader(getActivity(),
                MeteoProvider.reportsUri,
                new String[]{BaseColumns._ID, "type", "severity", "latitude", "longitude", "datetime", "user", "location", "photofile"},
                "datetime>" + calendar.getTimeInMillis(),
                null,
                "datetime DESC");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        severityLabels = getResources().getStringArray(R.array.severity_labels);
        setEmptyText(getText(R.string.no_reports));
        // The cursor starts null, so rows appear only once onLoadFinished swaps in the loader's
        // cursor.
        adapter = new AlertAdapter(getActivity(),
                R.layout.alert_row,
                null,
                new String[]{"type", "datetime"},
                new int[]{R.id.textViewTitle, R.id.textViewTitle},
                0);
        setListAdapter(adapter);
        // Loader id 0 is the same id that reloadEvents restarts, so the restart replaces this
        // loader's query rather than adding a second loader.
        getLoaderManager().initLoader(0, null, this);

        // Il ricaricamento delle segnalazioni viene avviato
        // da un thread separato
        new Thread(new Runnable() {
            @Override
            public void run() {

                reloadEvents();
            }
        }).start();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // getItem returns the adapter's cursor moved to the tapped position, so columns 3 and 4
        // are that row's latitude and longitude.
        Cursor c = (Cursor) adapter.getItem(position);
        float lat = c.getFloat(3);
        float lon = c.getFloat(4);

        Fragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putFloat("latitude", lat);
        args.putFloat("longitude", lon);
        fragment.setArguments(args);

        final FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    public void setCursor(Loader loader, Cursor cursor) {

        adapter.swapCursor(cursor);
    }

    public void reloadEvents() {

        // The background thread only posts the request here, so restartLoader runs on the
        // handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {

                getLoaderManager().restartLoader(0, null, AlertListFragment.this);
            }
        });
    }
}
