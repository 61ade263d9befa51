/*
 * Downloads a tab-separated remote list and turns each accepted line into a Bulletin, whose title
 * is text fetched from a base URL chosen by the line's type; new bulletins are stored through
 * MeteoUtils. downloadList sets the static cutoffDate first, then streams the list's lines one by
 * one into processLine, which calls downloadText once per line, so processLine depends on
 * downloadList having set cutoffDate. fetchVersion reads a single integer from another URL. The
 * download and version methods check the shared stopRequested flag while reading, and report
 * failures as negative return codes.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.alerts.ui.MeteoUtils;
import app.alerts.Bulletin;
import com.synerex.allarmemeteo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public abstract class RemoteListSync {

    /**
     * Volatile so that a flag set from another thread is seen by the read loops, which check it
     * before handling each line; this class only reads it.
     */
    public static volatile boolean stopRequested = false;
    /**
     * Assigned by downloadList before any line is processed; processLine caches a warning link
     * only for type 1 bulletins dated strictly after it.
     */
    static Date cutoffDate;

    /**
     * Expects at least six columns: date, type, link suffix, second date, page and params,
     * optionally followed by lat, lng and zoom. A line is dropped without notice if it has too few
     * columns, a non-numeric type, an unparseable date, an unknown type, a failed headline
     * download or bad coordinates.
     */
    private static void processLine(Context context, String line){
        Pattern p = Pattern.compile("\t");
        String[] tokens = p.split(line);
        if(tokens.length < 6) {
            return; //ignore this line
        }

        // i walks the columns in order, so after the six required ones it points at index 6, where
        // the optional coordinates begin.
        int i = 0;
        String dateTimeIso = tokens[i++];
        String numType = tokens[i++];
        String link = tokens[i++];
        String dateTimeShIso = tokens[i++];
        String page = tokens[i++];
        String params = tokens[i++];

        int type;
        try {
            type = Integer.valueOf(numType);
        }
        catch(NumberFormatException nfe){
            nfe.printStackTrace();
            return; //ignore this line
        }

        Date dateTime;
        try {
            // type 2 lines carry their date in the fourth column
            dateTime = MeteoUtils.isoDateTimeSecondsFormat.parse(type == 2 ? dateTimeShIso : dateTimeIso);
        }
        catch(ParseException pe){
            pe.printStackTrace();
            return;
        }

        // Only types 1, 2, 3 and 6 have a base URL; any other type returns here, before any
        // network access. For example, type 3 with link suffix "x" fetches the headline_url_type3
        // string followed by "x".
        switch (type){
            case 3:
                link = context.getResources().getString(R.string.headline_url_type3)+link;
                break;
            case 2:
                link = context.getResources().getString(R.string.headline_url_type2)+link;
                break;
            case 1:
                link= context.getResources().getString(R.string.headline_url_type1)+link;
                break;
            case 6:
                link = context.getResources().getString(R.string.headline_url_type6)+link;
                break;
            default:
                return;
        }

        // This is one HTTP request for each list line, so the time downloadList takes grows with
        // the length of the list.
        String headline = downloadText(context, link);
        if ( headline == null )//IF fail to retrieve original html, then exit
            return;

        float bulletin_headline_lat = 0;
        float bulletin_headline_lng = 0;
        int bulletin_headline_zoom = 0;

        // Coordinates are read only when all three extra columns exist; a line with 7 or 8 columns
        // keeps lat, lng and zoom at 0.
        if(tokens.length >= 9)
        {
            try {
                bulletin_headline_lat = Float.valueOf(tokens[i++]);
                bulletin_headline_lng = Float.valueOf(tokens[i++]);
                bulletin_headline_zoom = Integer.valueOf(tokens[i++]);
            }
            catch(NumberFormatException nfe){
                nfe.printStackTrace();
                return; //ignore this line
            }
        }

        Bulletin bulletin = new Bulletin(headline, dateTime, type, page, params, bulletin_headline_lat, bulletin_headline_lng, bulletin_headline_zoom);        //verify if this alert is already inserted in the DB
        // The existence check keeps a repeated download of the same list from inserting the
        // bulletin or caching its link a second time.
        if(!MeteoUtils.alertExists(context, bulletin)){//IF HEADLINE not already exists on DB
            MeteoUtils.insertAlert(context, bulletin);//INSERT INTO DB
            // The preference flag is set to true for each newly inserted bulletin whose duration
            // is positive.
            if (bulletin.duration > 0) {
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                ed.putBoolean("PREF_NEVER_DOWNLOADED_LIST", true);
                ed.commit();
            }
            //CACHE WARNINGS
            if(bulletin.type == 1 && bulletin.date.after(cutoffDate)){

                // The date is truncated to local midnight so that the warning cache holds one
                // entry per day: 14:30 on any day becomes 00:00 of that day, and a later type 1
                // bulletin from the same day finds it and skips insertLink.
                Calendar c = Calendar.getInstance();
                c.setTime(bulletin.date);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                //verify if this date is already inserted in the DB
                if(!MeteoUtils.warningExists(context, c.getTime())) {//IF DATE NOT exists on DB
                    String baseUrl = Bulletin.extractLink(bulletin.title);
                    // When no link can be extracted, nothing is stored for that day, so a later
                    // bulletin from the same day can still supply one.
                    if(baseUrl.length() > 0)
                        MeteoUtils.insertLink(context, baseUrl, c.getTime());
                }
            }

        }
    }


    /**
     * Returns the whole response body with empty lines skipped and line breaks removed; the lines
     * are joined with no separator, so "a", "", "b" gives "ab". Returns null on a non-200 status
     * or on any I/O error.
     */
    private static String downloadText(Context context, String address){
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try
        {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            int status = connection.getResponseCode();
            // Any status other than 200 leaves the switch and reaches the final return null, after
            // the finally block has run.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    InputStream stream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    try {
                        while ((line = reader.readLine()) != null) {
                            if(line.length() > 0) {
                                sb.append(line);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                    return sb.toString();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally
        {
            // This runs on every path, including the returns inside the try, so the connection is
            // always disconnected and the reader closed if one was opened.
            if (connection != null)
            {
                connection.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException ex){
                Log.e("mdc", "Error closing stream", ex);
            }
        }
        return null;
    }




    /*********************  RemoteList *************************************/


    public static int downloadList(Context context){

        Calendar c = Calendar.getInstance();
        // The time of day is kept from the current time.
        c.set(2018, Calendar.MARCH, 1);
        cutoffDate = c.getTime();

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        // Result codes are 0 for success, -1 for an I/O error (including a malformed URL), -2 for
        // a non-200 status, -6 for a read error partway through and -7 for a stop request. With -6
        // or -7, the lines processed before the stop stay stored.
        int result = -1; // -1 means failure

        try
        {
            // The current-time query parameter makes every request URL different, so an
            // intermediate cache cannot return an old list.
            URL url = new URL(context.getResources().getString(R.string.remote_list_url)+"?_="+System.currentTimeMillis());
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            int status = connection.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    result = 0;
                    InputStream stream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                    String line;

                    try {
                        while ((line = reader.readLine()) != null) {
                            // The flag is checked after a line has been read but before it is
                            // processed, so the line that sees the flag is not stored.
                            if (stopRequested) {
                                result = -7;
                                break;
                            }
                            if(line.length() > 0) {
                                processLine(context, line);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = -6;
                    }
                    break;
                default:
                    // Returning from inside the try still runs the finally block, which
                    // disconnects.
                    return -2;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            result = -1;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException ex){
                Log.e("mdc", "Error closing stream", ex);
            }
        }
        return result;
    }

    /**
     * Delegates to fetchVersion with the remote_version_url resource.
     */
    public static int getVersion(Context context){
        return fetchVersion(context,  R.string.remote_version_url);
    }

    /**
     * Parses the first non-empty line as an integer. It returns 0 if the response is 200 but has
     * no non-empty line, and -6 if that line is not a plain integer (for example " 12" with a
     * leading space) or the read fails. The -1, -2 and -7 codes mean the same as in downloadList.
     */
    public static int fetchVersion(Context context,  int urlId){
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        int version = -1;

        try
        {
            // The same cache-busting query parameter as in downloadList.
            URL url = new URL(context.getResources().getString(urlId)+"?_="+System.currentTimeMillis());
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            int status = connection.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    version = 0;
                    InputStream stream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            if (stopRequested)
                                return -7;
                            if(line.length() > 0) {
                                try {
                                    version = Integer.valueOf(line);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    version = -6;
                                }
                                break; //just read the first line
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        version = -6;
                    }
                    break;
                default:
                    return -2;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            version = -1;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException ex){
                Log.e("mdc", "Error closing stream", ex);
            }

        }
        return version;
    }

}
