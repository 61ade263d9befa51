/*
 * Turns recent bulletin rows from the meteo content provider into alert rows in the reports table,
 * and manages that table. refreshNotifications reads bulletins from the last eight days and keeps
 * those whose type is switched on in the default shared preferences. It inserts each one through
 * notifyAlert, which builds a WeatherAlert and hands it to insertAlert. When at least one row was
 * inserted, a background task reverse-geocodes every report whose type is at least 4096 and writes
 * the resulting address line into its location column. clearAlerts deletes every report, and
 * isEmpty tells whether any are left.
 */
package app.alerts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class AlertStore {

    /**
     * Returns an empty string when no geocoder backend is present, when the lookup throws
     * IOException, or when it finds no address; otherwise it returns the line chosen by
     * addressLine. The lookup blocks on geocoder I/O, and its only caller here runs it inside a
     * background task.
     */
    private static String reverseGeocode(Context context, float latitude, float longitude) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        if (!Geocoder.isPresent()) return "";

        List<Address> addresses; // Only retrieve one address.
        try {
            addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1);
        } catch (IOException e) {
           return "";
        }
        if (addresses.size() == 0) {
            return "";
        }
        return addressLine(addresses.get(0));
    }

    private static String addressLine(Address address) {
        // The line before the last address line, if there is one
        String addressFragments = "";
        int maxIndex = address.getMaxAddressLineIndex();
        if (maxIndex >= 1) {
            addressFragments = address.getAddressLine(maxIndex-1);
        }

        return addressFragments;
    }

    /**
     * Builds an alert with severity 0, code 0 and an empty location and photo file, puts
     * Bulletin.regionName(type) in its user field, and inserts it. Type must lie in regionName's 1
     * to 20 range; any type below 1 gives an empty user.
     */
    public static void notifyAlert(Context context, int pointType, float latitude, float longitude, long timestamp,
                                   int type) {
        // Maps pointType to a single bit: pointType 0 gives 2^11 = 2048, pointType 1 gives 4096.
        final int typeBit = (int) Math.pow(2, 11 + pointType);
        AlertStore.insertAlert(context, new WeatherAlert(typeBit, 0,
                latitude, longitude, new Date(timestamp), Bulletin.regionName(type), "", 0,""));
    }

    /**
     * Copies the alert's fields into the reports columns by name; priority and code are not
     * written. Returns the URI the provider gives back for the new row.
     */
    public static Uri insertAlert(Context context, WeatherAlert alert) {
        // Defines an object to contain the new values to insert
        ContentValues mNewValues = new ContentValues();
        /*
         * Sets the values of each column. The arguments to the "put"
         * method are "column name" and "value"
         */
        mNewValues.put("datetime", alert.date.getTime());
        mNewValues.put("latitude", alert.latitude);
        mNewValues.put("location", alert.location);
        mNewValues.put("longitude", alert.longitude);
        mNewValues.put("severity", alert.severity);
        mNewValues.put("type", alert.type);
        mNewValues.put("user", alert.user);
        mNewValues.put("photofile", alert.photoFile);

        // Inserts the row
        return context.getContentResolver().insert(MeteoProvider.reportsUri,mNewValues);
    }

    /**
     * Runs the scan and the inserts on the calling thread, and moves only the geocoding pass to an
     * AsyncTask. Each call inserts one report per matching bulletin in the window, whether or not
     * an earlier call already inserted it.
     */
    public static void refreshNotifications(final Context context) {
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        final ContentResolver resolver = context.getContentResolver();
        Calendar since = Calendar.getInstance();
        // The window starts eight days before now. Its millisecond value is joined straight into
        // the selection, and location_type > 0 leaves out rows with no point type.
        since.add(Calendar.DATE, -8);
        Cursor cursor = resolver.query(MeteoProvider.meteoUri, null,
                "datetime > " + since.getTime().getTime() +
                        " AND location_type > 0 ",/*args*/ null, null);
        // A null cursor ends the refresh with nothing inserted and no geocoding.
        if(cursor == null)
            return;

        // These are positional indexes. Because the query passes a null projection, they must
        // match the provider's full column order, and reordering those columns changes what is
        // read here.
        final int _DATETIME_INDEX = 2;
        final int _LATITUDE_INDEX = 6;
        final int _LONGITUDE_INDEX = 7;
        final int _LOCATION_TYPE_INDEX = 8;
        final int _BULLETIN_TYPE_INDEX = 5;
        int nitem=0;
        if (cursor.moveToFirst()) {
            // The Cursor is now set to the right position
            while (!cursor.isAfterLast()) {
                int pointType = cursor.getInt(_LOCATION_TYPE_INDEX);
                float latitude = cursor.getFloat(_LATITUDE_INDEX);
                float longitude = cursor.getFloat(_LONGITUDE_INDEX);
                long timestamp = cursor.getLong(_DATETIME_INDEX);
                // This type selects the preference switch tested below. Since && binds tighter
                // than ||, each clause pairs one type with its own key, so types other than 6, 7,
                // 9 and 11 to 20 are never notified.
                int type = cursor.getInt(_BULLETIN_TYPE_INDEX);
                // Each bulletin type has its own preference switch, enabled by default
                if( type == 11
                        && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableRed), true) ||
                        type == 12
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableYellow), true) ||
                        type == 13
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableOrange), true) ||
                        type == 14
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableGreen), true) ||
                        type == 15
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableIdrologicaTemporaleRosso), true) ||
                        type == 16
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableIdrologicaTemporaleGiallo), true) ||
                        type == 17
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableIdrologicaTemporaleArancio), true) ||
                        type == 18
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableIdrogeologicaRosso), true) ||
                        type == 19
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableIdrogeologicaGiallo), true) ||
                        type == 20
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableIdrogeologicaArancio), true) ||
                        type == 6
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableRossGiall), true) ||
                        type == 9
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableAlert), true) ||
                        type == 7
                                && sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_enableMeteoTemporaleForte), true)

                        ) {
                    notifyAlert(context, pointType, latitude, longitude, timestamp, type);
                    // The count only decides whether the geocoding pass runs.
                    nitem++;
                }
                cursor.moveToNext();
            }
        }
        // The cursor is closed before the task starts, because the task opens its own query.
        cursor.close();
        if(nitem>0) {
            // Each reverseGeocode call blocks on I/O, so the pass runs in an AsyncTask that keeps
            // the context reachable until it finishes.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... args) {
                    final Uri reportsUri = MeteoProvider.reportsUri;
                    final ContentResolver resolver = context.getContentResolver();
                    // Selects every report of type 4096 or more, including rows geocoded on
                    // earlier runs. With notifyAlert's bit mapping, pointType 1 gives 4096 and is
                    // included, while pointType 0 gives 2048 and is skipped.
                    Cursor c = resolver.query(reportsUri, null,
                            "type >= 4096 ", null, null);
                    if (c == null)
                        return null;
                    // These are positional indexes into the reports table's full column list,
                    // because the projection is null.
                    final int _ID_INDEX = 0;
                    final int _LATITUDE_INDEX = 3;
                    final int _LONGITUDE_INDEX = 4;
                    if (c.moveToFirst()) {
                        // The Cursor is now set to the right position
                        while (!c.isAfterLast()) {
                            int id = c.getInt(_ID_INDEX);
                            float latitude = c.getFloat(_LATITUDE_INDEX);
                            float longitude = c.getFloat(_LONGITUDE_INDEX);
                            String location = reverseGeocode(context, latitude, longitude);
                            ContentValues values = new ContentValues();
                            values.put("location", location);
                            // A failed or empty lookup writes an empty string, which replaces any
                            // location the row already had.
                            resolver.update(reportsUri, values, "_id=" + id, null);
                            c.moveToNext();
                        }
                    }

                    c.close();
                    return null;
                }
            };
            task.execute(null, null, null);
        }
    }

    public static void clearAlerts(Context context) {
        // A null selection deletes every row of the reports table.
        context.getContentResolver().delete(MeteoProvider.reportsUri, null/*selection*/, null /*args*/);
    }

    public static boolean isEmpty(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(MeteoProvider.reportsUri, null, null, null, null);
        if(c!=null)
        {
            boolean res = c.getCount()==0;
            c.close();
            return res;
        }
        // A null cursor is treated as an empty table.
        return true;
    }

}
