/*
 * Downloads a tab-separated report list from the URL in the string resources and stores each data
 * row as a WeatherAlert through AlertStore. downloadReports owns the connection and stream and
 * reads the reply line by line. It hands each non-empty line to parseReportLine, which turns the
 * columns into alert fields and inserts them; a bad row is dropped without ending the download.
 * The static cancelled flag is checked before each line, so another thread can stop a download
 * between rows.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import app.R;
import app.alerts.AlertStore;
import app.alerts.WeatherAlert;
import app.alerts.ui.MeteoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Pattern;

public abstract class ReportDownloader {

    /**
     * Volatile so a write from another thread is seen by the read loop; it is not cleared here, so
     * once set every later download stops before its first line.
     */
    public static volatile boolean cancelled = false;

    /**
     * Returns 0 when every line was read, -1 if opening or connecting fails, -2 on any HTTP status
     * other than 200, -6 if reading breaks partway, and -7 when cancelled; rows parsed before a
     * failure or cancel stay stored.
     */
    public static int downloadReports (Context context) {

        int retCode;
        BufferedReader in = null;
        HttpURLConnection urlConnection = null;
        try {
            // The current time is appended as a query value so each request URL differs, which
            // keeps HTTP caches from answering with an earlier copy of the list.
            URL url = new URL(context.getResources().getString(R.string.reportsurl) + "?_="+System.currentTimeMillis());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) return -2;
            InputStream inputStream = urlConnection.getInputStream();
            in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            try {
                while ((line=in.readLine()) != null) {
                    // Returning here still runs the finally block, so the connection and reader
                    // are closed on cancel too.
                    if (cancelled) return -7;
                    if (line.length() > 0)
                        parseReportLine(context, line);
                }
                retCode = 0;
            } catch (IOException e) {
                e.printStackTrace();
                retCode = -6;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            retCode = -1;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("mdc", "Error closing stream", e);
                }
        }

        return retCode;
    }

    private static void parseReportLine (Context context, String line) {
        try {
            String[] tokens = Pattern.compile("\t").split(line);
            // Rows with fewer than 19 columns are ignored without any error.
            if (tokens.length < 19) return;
            if (tokens[0].equals("id")) return; // Skip column names

            int id = Integer.valueOf(tokens[0]);

            // Alert types: columns 1..12 are flags, each one sets a power-of-two bit of the mask
            int i = 1, alertTypeBits = 0, bitValue = 1;
            while (i <= 12) {
                // Each column value is multiplied by its power of two; columns 1..3 reading 1, 0,
                // 1 give 1*1 + 0*2 + 1*4 = 5, and column 12 alone gives 2048.
                alertTypeBits += Integer.valueOf(tokens[i]) * bitValue;
                i++;
                bitValue *= 2;
            }

            int intensity = Integer.valueOf(tokens[13]);
            float latitude = Float.valueOf(tokens[14]);
            float longitude = Float.valueOf(tokens[15]);
            String recorder = tokens[16];

            Date creationTime;
            try {
                creationTime = MeteoUtils.isoDateTimeSecondsFormat.parse(tokens[17]);
            } catch (ParseException e) {
                System.out.println("mdc: error downloading report: " + e.getMessage());
                return;
            }

            // Columns 18 to 20 are joined with single spaces into one notes string; column 21,
            // when present, is kept apart as the place text.
            String notes = tokens[18];
            if (tokens.length > 19)
                notes += " " + tokens[19];
            if (tokens.length > 20)
                notes += " " + tokens[20];

            String placeTimeLatLng = (tokens.length > 21) ? tokens[21] : "";

            // Insert record
            WeatherAlert report = new WeatherAlert(alertTypeBits, intensity, latitude, longitude, creationTime, recorder, notes, id, placeTimeLatLng);
            AlertStore.insertAlert(context, report);

        } catch (Exception e1) {
            // Any parse error, such as a non-numeric id or coordinate, drops only this row; the
            // download loop keeps going.
            System.out.println("mdc: error downloading report: " + e1.getMessage());
        }
    }
}
