package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import app.alerts.ui.MeteoUtils;
import app.forecast.ForecastEntry;

import java.util.Date;
import java.util.Locale;

/**
 * The daily forecast list inside MapFragment. The rows live in the forecast_daily table: MapFragment
 * empties it and inserts the new days from its background task, and the list reloads after each
 * change.
 */
public class ForecastFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Columns read by RowAdapter, in this order.
     */
    static final String[] PROJECTION = new String[] { "_id", "unixtime", "mintemp", "maxtemp", "weatherid",
            "description", "winddirection", "windspeed" };

    RowAdapter adapter = null;
    /**
     * Kept from onAttach, because the table is written from a background thread that may outlive
     * the fragment's attachment.
     */
    Context appContext = null;
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the row views in code: weather icon on the left; date, temperatures, description and
     * wind on the right. withTime adds the hour to the date, for the three-hour list.
     */
    static class RowAdapter extends CursorAdapter {

        final boolean withTime;

        static class Holder {
            ImageView icon;
            TextView date;
            TextView temperature;
            TextView description;
            TextView wind;
        }

        RowAdapter(Context context, boolean withTime) {
            super(context, null, 0);
            this.withTime = withTime;
        }

        private static int dp(Context context, int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6));

            Holder holder = new Holder();
            holder.icon = new ImageView(context);
            row.addView(holder.icon, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            textsParams.leftMargin = dp(context, 10);
            row.addView(texts, textsParams);

            holder.date = new TextView(context);
            holder.date.setTypeface(Typeface.DEFAULT_BOLD);
            texts.addView(holder.date);
            holder.temperature = new TextView(context);
            texts.addView(holder.temperature);
            holder.description = new TextView(context);
            texts.addView(holder.description);
            holder.wind = new TextView(context);
            texts.addView(holder.wind);

            row.setTag(holder);
            return row;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Holder holder = (Holder) view.getTag();

            // unixtime holds seconds, as the API sends them.
            Date date = new Date(cursor.getLong(1) * 1000L);
            // Runs on the UI thread, where the shared formatters may be used.
            holder.date.setText(MeteoUtils.capitalize(withTime ? MeteoUtils.weekdayDateTimeFormat.format(date)
                    : MeteoUtils.weekdayDateFormat.format(date)));

            double minTemp = cursor.getDouble(2);
            double maxTemp = cursor.getDouble(3);
            // A three-hour row carries one temperature in both columns. Rounded to whole degrees
            // (so -0.3 shows as 0, not -0).
            if (minTemp == maxTemp)
                holder.temperature.setText(String.format(Locale.ITALY, "%d°C", Math.round(maxTemp)));
            else
                holder.temperature.setText(String.format(Locale.ITALY, "min %d°C  max %d°C", Math.round(minTemp),
                        Math.round(maxTemp)));

            int iconId = MeteoUtils.getSmallWeatherIcon(cursor.getInt(4));
            if (iconId != -1)
                holder.icon.setImageResource(iconId);
            else
                holder.icon.setImageDrawable(null);

            String description = cursor.getString(5);
            // capitalize needs at least one character.
            holder.description.setText(description == null || description.length() == 0 ? ""
                    : MeteoUtils.capitalize(description));

            holder.wind.setText(String.format(Locale.ITALY, "vento %s %.1f m/s",
                    MeteoUtils.toCompassDirection(cursor.getDouble(6)), cursor.getDouble(7)));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new RowAdapter(getActivity(), false);
        setListAdapter(adapter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Stores one day. Called off the UI thread; it also stamps the last-update time that
     * MapFragment shows next to the place name (MapFragment2 resets it when it empties the table).
     */
    public void insertRecord(ForecastEntry entry) {
        appContext.getContentResolver().insert(MeteoProvider.forecastDailyUri, entry.toContentValues());

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        edit.putLong(appContext.getResources().getString(R.string.meteo_pref_last_update), System.currentTimeMillis());
        edit.commit();
        reload();
    }

    /**
     * Deletes every stored day. Called off the UI thread.
     */
    public void clearRecords() {
        appContext.getContentResolver().delete(MeteoProvider.forecastDailyUri, null, null);
        reload();
    }

    /**
     * Restarts the loader on the UI thread, once the fragment is still there.
     */
    void reload() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    LoaderManager.getInstance(ForecastFragment.this).restartLoader(0, null, ForecastFragment.this);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), MeteoProvider.forecastDailyUri, PROJECTION, null, null, "unixtime ASC");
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
