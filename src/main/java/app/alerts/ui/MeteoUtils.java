/*
 * Static helpers for a weather-alert app: shared date formats, text and HTML cleanup, preference
 * access, dialogs, icon lookup by condition code, and content-provider reads and writes. Alerts
 * live under MeteoProvider.meteoUri and map links under pcMapsLinksUri. For both, the datetime
 * column holds epoch milliseconds, so the exists and lookup queries match rows by the same
 * getTime() value the insert methods wrote. The postal-code dialog and the preference helpers
 * share the PREF_LAST_CAP key, so the last code entered is offered again next time. Callers need
 * no setup; each method takes the Context, Fragment or activity it works on.
 */
package app.alerts.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.alerts.Bulletin;

import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class MeteoUtils {

    /**
     * Shared instances using the Italian locale, so MMMM, EEE and EEEE give Italian month and
     * weekday names. Each takes the device's default time zone when the class loads, unlike
     * formatUtcDateTime, which pins UTC.
     */
    public static final SimpleDateFormat longDateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.ITALY);
    public static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d MMMM", Locale.ITALY);
    public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ITALY);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ITALY);
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
    public static final SimpleDateFormat weekdayDateFormat = new SimpleDateFormat("EEE dd/MM/yyyy", Locale.ITALY);
    public static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("ddMMyyyy", Locale.ITALY);
    public static final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.ITALY);
    public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ITALY);
    public static final SimpleDateFormat isoDateTimeSecondsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
    public static final SimpleDateFormat weekdayDateTimeFormat = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm", Locale.ITALY);
    /**
     * HH is the 24-hour clock, so 01:30 gives "0130" and 13:30 gives "1330".
     */
    public static final SimpleDateFormat slashDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd/HHmm", Locale.ITALY);
    public static final SimpleDateFormat dashLongDateFormat = new SimpleDateFormat("dd-MMMM-yyyy", Locale.ITALY);
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
    /**
     * Because year, month and day run from most to least significant with fixed widths, strings
     * from this format sort in date order; compactDateFormat's ddMMyyyy strings do not.
     */
    public static final SimpleDateFormat compactIsoDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ITALY);

    // Formatta il nome di una regione correggendo eventuali problemi legati agli encoding
    public static String[] formatRegionNames(String name) {
        // Two names are matched case-insensitively and given fixed spellings. Emilia Romagna
        // returns both the spaced and the hyphenated form so that a caller can try either. Any
        // other name is rebuilt word by word, so "  friuli   VENEZIA giulia " becomes "Friuli
        // Venezia Giulia". The name must be non-null and contain at least one non-space character,
        // or capitalize receives an empty string.
        if(name.toLowerCase().equals("valle d'aosta"))
            return new String[]{"Valle d&rsquo;Aosta"};
        else if(name.toLowerCase().equals("emilia romagna"))
            return new String[]{"Emilia Romagna", "Emilia-Romagna"};
        else {
            StringBuffer buffer = new StringBuffer();
            // Splitting the trimmed name on runs of spaces gives no empty piece, which capitalize
            // cannot handle (see below).
            String[] comps = name.trim().split(" +");
            for (String comp : comps) {
                buffer.append(capitalize(comp.trim()));
                buffer.append(" ");
            }

            // Each word is followed by a space, so the final trim removes the one left after the
            // last word.
            return new String[]{buffer.toString().trim()};
        }
    }

    // Rende maiuscola la prima lettera e minuscole tutte le altre
    public static String capitalize(String str) {
        // The string must be non-empty: substring(0, 1) throws on "". For example, "rOMA" becomes
        // "Roma", and a one-letter string is simply upper-cased.
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }
	
	// Mostra il dialog per l'inserimento del CAP
    public static void showPostalCodeDialog(final FragmentActivity activity) {

        // The dialog is built on the activity and pre-filled with the last saved code, or with ""
        // when none is stored. Pressing OK saves the typed code and opens the warning page in
        // whatever app handles ACTION_VIEW.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setTitle(R.string.enter_postal_code);

// Set up the input
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_cap, null);

        alertDialog.setView(view);
        final EditText capInput = (EditText) view.findViewById(R.id.cap_edit);
        // Get CAP
        capInput.setText(getPreference(activity, "PREF_LAST_CAP"));

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // An empty field closes the dialog without saving or opening anything, so an
                // earlier saved code is kept.
                String capCode = capInput.getText().toString();
                if (capCode == null || capCode.length() == 0)
                    return;
                // Memorizziamo il CAP per la prossima volta che verrà mostrato il dialog
                putPreference(activity, "PREF_LAST_CAP", capCode);
                // The code is appended to the query exactly as typed.
                String url = "https://allarmi.meteo-allerta.it/getwarning_it.php?plz=" + capCode + "&uwz=UWZ-IT&lang=it";

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));

                activity.startActivity(intent);
            }
        });
        alertDialog.show();
    }
	
	
	// Controlla se un'allerta é giá stata inserita
    public static boolean alertExists(Context context, Bulletin bulletin) {
        // An alert counts as present when a row has the same datetime in milliseconds and the same
        // type. For type 6, the enti1 column must also equal bulletin.level, which is the column
        // insertAlertValues writes the level to.
        Uri uri = MeteoProvider.meteoUri;
        ContentResolver contentResolver = context.getContentResolver();

        String selection = "datetime = " + bulletin.date.getTime() + " AND type = " + bulletin.type;
        // Per il tipo 6 si confronta anche il campo enti1
        if(bulletin.type == 6)
            selection += " AND enti1 = " + bulletin.level;

        // Only the row count is used, and the cursor is closed before the result is returned.
        Cursor c = contentResolver.query(uri, null, selection, null, null);

        boolean exists = (c.getCount() > 0);
        c.close();
        return exists;
    }

    public static boolean warningExists(Context context, Date eventDate) {
        // Rows are matched on datetime only, the same key that insertLink writes and
        // getLinkForDate reads, so one date has at most one meaningful link lookup.
        Uri uri = MeteoProvider.pcMapsLinksUri;
        ContentResolver contentResolver = context.getContentResolver();

        String selection = "datetime = " + eventDate.getTime();

        Cursor c = contentResolver.query(uri, null, selection, null, null);

        boolean exists = (c.getCount() > 0);
        c.close();
        return exists;
    }
	
	// Restituisce l'icona piccola per il codice di condizione meteo, -1 se il codice non é gestito
    public static int getSmallWeatherIcon(int condition) {
        // thunderstorm
        if(condition >= 200 && condition <= 232)
            return R.drawable.weather_thunder;
        // drizzle
        else if(condition >= 300 && condition <= 321)
            return R.drawable.weather_rain_sun;
        // rain
        else if(condition >= 500 && condition <= 504)
            return R.drawable.weather_rain;
        else if(condition == 511)
            return R.drawable.weather_sleet;
        else if(condition >= 520 && condition <= 531)
            return R.drawable.weather_rain;
        // snow
        else if(condition >= 600 && condition <= 622)
            return R.drawable.weather_sleet;
        // atmosphere
        else if(condition >= 701 && condition <= 761)
            return R.drawable.weather_fog;
        // dust
        else if(condition == 761 || condition == 781)
            return R.drawable.weather_thunder;
        // fair
        else if(condition == 800)
            return R.drawable.weather_sunny;
            // few clouds
        else if(condition == 801)
            return R.drawable.weather_sunny_cloud;
            // scattered clouds or broken clouds
        else if(condition >= 802 && condition <= 804)
            return R.drawable.weather_clouds;

        // The ranges are tested from top to bottom and the first match wins. Codes outside every
        // range, such as 0 or 900, fall through to -1, which is not a drawable id, so callers must
        // check for it.
        return -1;
    }

    // Formatta la data in UTC come "yyyy-MM-dd HH:mm"
    public static String formatUtcDateTime(Date date) {
        // A new formatter is built on each call and set to UTC, so a time of 12:30 in a zone one
        // hour ahead of UTC is printed as 11:30.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // Restituisce l'icona grande per il codice di condizione meteo, -1 se il codice non é gestito
    public static int getLargeWeatherIcon(int condition) {
        // thunderstorm
        if(condition >= 200 && condition <= 232)
            return R.drawable.weather_thunder_large;
            // drizzle
        else if(condition >= 300 && condition <= 321)
            return R.drawable.weather_rain_sun_large;
            // rain
        else if(condition >= 500 && condition <= 504)
            return R.drawable.weather_rain_large;
        else if(condition == 511)
            return R.drawable.weather_sleet_large;
        else if(condition >= 520 && condition <= 531)
            return R.drawable.weather_rain_large;
            // snow
        else if(condition >= 600 && condition <= 622)
            return R.drawable.weather_sleet_large;
            // atmosphere
        else if(condition >= 701 && condition <= 761)
            return R.drawable.weather_fog_large;
            // dust
        else if(condition == 761 || condition == 781)
            return R.drawable.weather_thunder_large;
        else if(condition == 800)
            return R.drawable.weather_sunny_large;
        else if(condition == 801)
            return R.drawable.weather_sunny_cloud_large;
            // scattered clouds or broken clouds
        else if(condition >= 802 && condition <= 804)
            return R.drawable.weather_clouds_large;

        // The ranges and their order match getSmallWeatherIcon, with the large drawables in place
        // of the small ones, so both sizes pick the same picture for a given code.
        return -1;
    }
	
	public static String getPreference(Context context, String prefName) {
        // A missing key gives "" rather than null, which is why the postal-code field starts empty
        // the first time.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(prefName, "");
    }
	
	/**
	 * Link handling runs inside onTouchEvent, so catching here keeps an exception from a tapped
	 * link out of the touch dispatch.
	 */
	public static class SafeLinkMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            try {
                return super.onTouchEvent(widget, buffer, event);
            } catch (Exception e) {
                // Returning true reports the event as consumed, so a failing tap is swallowed
                // instead of being passed on to other handlers.
                return true;
            }
        }
    }
	
	/**
	 * Returns the link stored for this exact millisecond timestamp, or "" when the query gives no
	 * cursor or no row. Only the first row is read.
	 */
	public static String getLinkForDate(Context context, Date eventDate) {
        Uri uri = MeteoProvider.pcMapsLinksUri;
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "datetime = " + eventDate.getTime();
        Cursor c = contentResolver.query(uri, null, selection, null, null);

        if (c == null) {
            return "";
        }

        String text = "";

        if (c.moveToFirst()) {
            text = c.getString(1); // colonna contenente il link
        }

        c.close();
        return text;
    }
	
	/** Restituisce la directory indicata creandola se non esiste: usa la memoria esterna se montata, altrimenti quella interna. Ritorna null se la creazione fallisce */
    public static File getOrCreateDir(Context context, String dirName) {

        // External storage is used only when it is mounted read-write. Otherwise the directory
        // goes under the app's internal files directory.
        if (isExternalStorageMounted()) {
            // Utilizza la memoria esterna quando possibile
            File allarmiMeteoDirectory = new File(context.getExternalFilesDir(null), dirName);
            if (!allarmiMeteoDirectory.exists()) {
                // mkdir creates only the last path element, so dirName must not need missing
                // parent directories, or creation fails and null is returned.
                boolean success = allarmiMeteoDirectory.mkdir();
                if (!success) return null;
            }
            return allarmiMeteoDirectory;
        } else {
            // Utilizza la memoria interna solamente
            File allarmiMeteoDirectory = new File(context.getFilesDir(), dirName);
            if (!allarmiMeteoDirectory.exists()) {
                boolean success = allarmiMeteoDirectory.mkdir();
                if (!success) return null;
            }
            return allarmiMeteoDirectory;
        }
    }
	
	// Inserisce un'allerta nel DB locale
    public static Uri insertAlert(Context context, Bulletin bulletin) {
        // Copies each Bulletin field into insertAlertValues unchanged.
        return insertAlertValues(context, bulletin.title, bulletin.date, bulletin.type, bulletin.url, bulletin.level,
                bulletin.latitude, bulletin.longitude, bulletin.duration);
    }

    // Inserisce un'allerta nel DB locale
    public static Uri insertAlertValues(Context context, String title,
                                 Date date, int type, String url, Integer level, float latitude, float longitude, int duration) {
        Uri uri = MeteoProvider.meteoUri;
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        // Column names differ from the field names: title is stored in info, url in title, level
        // in enti1 and duration in location_type. alertExists and any reader must use these same
        // columns.
        values.put("info", title);
        values.put("datetime", date.getTime());
        values.put("type", type);
        values.put("title", url);
        values.put("enti1", level);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("location_type", duration);

        return resolver.insert(uri, values);
    }
	
	// Inserisce un link mappa nel DB locale
    public static Uri insertLink(Context context, String link, Date eventDate) {
        // datetime is written as epoch milliseconds, which is the exact key warningExists and
        // getLinkForDate compare against.
        Uri uri = MeteoProvider.pcMapsLinksUri;
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("link", link);
        values.put("datetime", eventDate.getTime());

        return resolver.insert(uri, values);
    }
	
	/** Viene controllato se l'external media é attualmente montato sul device */
    private static boolean isExternalStorageMounted() {
        // A read-only mount reports a different state, so it counts as not mounted here and
        // getOrCreateDir falls back to internal storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
	
	/**
	 * Tries two explicit components in order: the earthquake app's main package, then a second
	 * package that uses the same activity class. Each attempt catches its own failure, such as the
	 * app not being installed. If neither starts, the user is asked whether to open the app's
	 * store page.
	 */
	public static void launchEarthquakeApp(final Context context) {
        boolean launched = false;

        try {
            ComponentName cn=new ComponentName("com.synerex.terremotiitalia", "com.synerex.terremotiitalia.Terremoti");

            Intent mIntent = new Intent();
            mIntent.setComponent(cn);

            // The flag lets startActivity work when context is not an activity, since starting
            // from a non-activity context requires a new task.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
            launched = true;
        } catch (Exception e) {
            System.out.println("mdc: Exception launching Terremoti Italia: " + e.getMessage());
        }

        // The second package is tried only after the first launch has thrown.
        if(!launched) {
        try {
            ComponentName cn=new ComponentName("com.synerex.terremotiitalianobanner", "com.synerex.terremotiitalia.Terremoti");

            Intent mIntent = new Intent();
            mIntent.setComponent(cn);

            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
            launched = true;
        } catch (Exception e) {
            System.out.println("mdc: Exception launching Terremoti Italia No Banner: " + e.getMessage());
        }
        }

        if(!launched) {
            try {
                // Showing a dialog needs an activity context. If show() throws with another
                // context, the catch below logs it and nothing is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.try_earthquake_app);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The market: scheme needs an installed store app. If none handles it,
                            // the fallback dialog reports that the earthquake app could not be
                            // found.
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.synerex.terremotiitalia"));
                            context.startActivity(launchIntent);
                        } catch (Exception e) {
                            // Market non disponibile: viene mostrato un messaggio di errore
                            MeteoUtils.showAlertDialog(context, R.string.app_name, R.string.error_not_found_earthquake_app_desc);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //noop
                    }
                });
                builder.show();
            } catch (Exception e) {
                System.out.println("mdc: Exception opening Alert: " + e.getMessage());
            }
        }
    }

    /**
     * The body is empty, so a call has no effect.
     */
    public static void noOp(Context parentActivity) {
    }
	
	public static void noOpContext(Context parentActivity) {
    }
	
	/**
     * Converte gli anchor html in testo nella forma "(link - testo)"
     */
    public static String convertAnchorsToText(String description) {
        // Text without any anchor is returned untouched. Otherwise every occurrence of the three
        // markers is replaced across the whole string, so '<a href="U">T</a>' becomes "(U - T)".
        if(!description.contains("<a href=\"")) {
            return description;
        } else {
            return description.replace("<a href=\"", "(").replace("\">", " - ").replace("</a>", ")");
        }
    }
	
	/**
     * Sostituisce i tag br con un a capo, rimuove gli altri tag html
     * e decodifica le entità html rimaste.
     */
    public static String stripHtml(String text) {
        // Every tag but br is stripped; Html.fromHtml then turns each br into a newline and
        // decodes entities. Plain newlines would be folded into spaces, as it treats whitespace
        // as HTML.
        return Html.fromHtml(text.replaceAll("<(?!br ?/>)[^>]*>", "")).toString();
    }
	
	public static void showAlertDialog(Context context, int titleId, int messageId) {
        // The OK listener is empty, so pressing it only dismisses the dialog.
        AlertDialog.Builder alertDialog=new AlertDialog.Builder(context);

        alertDialog.setTitle(titleId);
        alertDialog.setMessage(messageId);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();
    }
	
	
	/**
     * Salva la bitmap come JPEG nella directory indicata e ritorna il file creato. Il valore é null
     * in caso di errore
     */
    public static File saveBitmapAsJpeg(Bitmap bitmap, File eventDirectory, String imageName) {

        // The name is joined to the directory with the platform separator. If the directory does
        // not exist, the stream cannot be opened and null is returned.
        File f = new File(eventDirectory.getPath() + File.separator + imageName);
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(f);
            // JPEG at quality 100 keeps the most detail the format allows, at the cost of a larger
            // file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();

        } catch (IOException e) {
            // Any I/O failure while opening or closing the file gives null, so callers must check
            // the result.
            return null;
        }

        return f;
    }
	
	public static void putPreference(Context context, String prefName, String prefValue) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefName, prefValue);
        // commit writes to disk synchronously on the calling thread, so the value is stored by the
        // time the method returns.
        editor.commit();
    }
	
	/**
     * Mostra un dialog con titolo e messaggio; il pulsante neutro
     * apre un secondo dialog con la spiegazione dell'errore.
     */
    public static void showMessageDialog(final Context context, final String title, final String message) {

        // A null context makes the call a silent no-op instead of failing inside the builder.
        if(context == null) return;
        AlertDialog.Builder alertDialog=new AlertDialog.Builder(context);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        // The neutral button opens a second dialog with fixed title and text, whatever title and
        // message this dialog was given.
        alertDialog.setNeutralButton(R.string.why_error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAlertDialog(context, R.string.why_error, R.string.why_error_desc);
            }
        });
        alertDialog.show();
    }
	
	public static void showFragmentDialog(final Fragment fragment, final int title, final int message) {

        if(fragment == null) return;
        // The builder uses the fragment's host activity, so the fragment must be attached when
        // this is called.
        AlertDialog.Builder alertDialog=new AlertDialog.Builder(fragment.getActivity());

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // popBackStack is called on the fragment manager when OK is pressed. getFragmentManager()
                // returns null once the fragment is detached, so this handler must only run while
                // the fragment is attached.
                fragment.getFragmentManager().popBackStack();
            }
        });


        alertDialog.show();
    }
    
    // Converte una direzione in gradi nel punto cardinale corrispondente (16 settori)
    public static String toCompassDirection(double dirDegrees) {
        // There are 16 names, one per 22.5-degree sector, clockwise from north.
        String[] directions = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

        // Adding 0.5 before truncation rounds to the nearest sector, and % 16 folds 360 back to N.
        // For example, 350 gives 15.56 + 0.5, which truncates to 16, and 16 % 16 = 0, so N. An
        // angle of 100 gives 4.94, which truncates to 4, so E. Inputs at or below -33.75 yield a
        // negative index, so angles should be zero or more.
        int direction = (int) ( (dirDegrees / 22.5) + 0.5 ) % 16;

        return directions[direction];
    }

}
