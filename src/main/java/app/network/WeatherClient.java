/*
 * Fetches current weather, a daily forecast and a three-hour forecast from the OpenWeatherMap web
 * API and turns the JSON replies into plain values or ForecastEntry lists. Each public method
 * builds a URL, sends it through fetchUrl and passes the body to a matching parser. Every step
 * reports through an Object array whose slot 0 is an integer status and whose later slots carry
 * data only on status 1. The two forecast methods keep the last URL and fetch time in default
 * SharedPreferences, each under its own keys, and skip the network when the same URL was fetched
 * within the last hour.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.forecast.ForecastEntry;

public abstract class WeatherClient {

    public static boolean cancelled = false;

    /**
     * Reads the whole response body into one string: status 1 with the body in slot 1, -2 when no
     * stream is returned, -3 when the body is empty, -4 on any I/O failure, with slot 1 left null.
     * HttpURLConnection throws from getInputStream on error statuses such as 404, so those end as
     * -4.
     */
    private static Object[] fetchUrl (URL url) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        // 0: status
        //  1 ok, -2 empty result, -3 empty response, -4 error
        // 1 = body string
        Object[] result = new Object[2];

        try {
            urlConnection = (HttpURLConnection) url.openConnection();

            // Set parameters of the connection
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            InputStream stream = urlConnection.getInputStream();
            StringBuffer buffer = new StringBuffer();
            if (stream == null) {
                result[0] = -2;
                return result;
            }

            // No charset is given, so the platform default decodes the bytes.
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline back, so a body of a single blank line still has length
                // 1 and passes the empty check below.
                buffer.append(line + "\n" );
            }
            if (buffer.length() == 0) {
                result[0] = -3;
                return result;
            }

            // OK
            result[0] = 1;
            result[1] = buffer.toString();
        } catch (IOException e) {
            Log.e("mdc", "Error ", e);
            // If the code didn't successfully get the weather data, there's no point in attempting
            // to parse it.
            result[0] = -4;
            return result;

        } finally {
            // Both cleanups run on every return path, including the early -2 and -3 returns.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e("mdc", "Error closing stream", e);
                }
            }
        }

        return result;
    }

    /**
     * On success returns status 1 with city name, country code and city id in slots 1 to 3, all as
     * strings; a failed fetch returns its status with those slots null.
     */
    public static Object[] getCurrentWeather (float latitude, float longitude) {

        // 0: status
        //  1 ok, -1 malformed URL, -2 json error
        // 1..3 = city, country, id
        Object[] result = new Object[4];
        result[0] = 0;

        // Build the URL
        Uri uri = Uri.parse("https://api.openweathermap.org/data/2.5/weather?")
                .buildUpon()
                .appendQueryParameter("lat", String.valueOf(latitude))
                .appendQueryParameter("lon", String.valueOf(longitude))
                .appendQueryParameter("lang", "it")
                .appendQueryParameter("mode", "json")
                .appendQueryParameter("APPID", "YOUR_OPENWEATHERMAP_API_KEY")
                .appendQueryParameter("units", "metric")
                .build();
        URL url;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            // If the code didn't successfully get the weather data, there's no point in attempting
            // to parse it.
            result[0] = -1;
            return result;
        }

        // Run URL
        Object[] fetched = fetchUrl(url);
        // The cast unboxes slot 0, which fetchUrl sets on each of its return paths.
        int status = (int)fetched[0];
        result[0] = status;
        // Fetch failures pass through unchanged, so callers see fetchUrl's codes -2, -3 or -4 as
        // well as -1 for a bad URL.
        if (status != 1) return result;

        // Parse
        // The parser's array is returned as is, so on success slots 1..3 hold the city data.
        return parseCurrentWeather((String) fetched[1]);
    }

    /**
     * Fetches up to 15 days for a city id; on status 1 slot 1 holds an ArrayList of ForecastEntry
     * in the order the API sent them. A repeat within an hour gives -2 without touching the
     * network.
     */
    public static Object[] getDailyForecast (Context context, long cityID) {

        // 0: status
        //  1 ok, -1 malformed URL, -2 grace
        // 1 = entry list
        Object[] result = new Object[2];
        result[0] = 0;

        // Build the URL
        Uri uri = Uri.parse("https://api.openweathermap.org/data/2.5/forecast/daily?")
                .buildUpon()
                .appendQueryParameter("id", String.valueOf(cityID))
                .appendQueryParameter("lang", "it")
                .appendQueryParameter("mode", "json")
                .appendQueryParameter("units", "metric")
                .appendQueryParameter("APPID", "YOUR_OPENWEATHERMAP_API_KEY")
                .appendQueryParameter("cnt", "15")
                .build();
        URL url;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            // If the code didn't successfully get the weather data, there's no point in attempting
            // to parse it.
            result[0] = -1;
            return result;
        }

        // Skip if unexpired
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String oldurl = sharedPref.getString(context.getResources().getString(R.string.key_lastoldforecasturl), "");
        Calendar oneHourAgo = Calendar.getInstance();
        // Example: at 11:00 oneHourAgo is 10:00; a dump stored at 10:15 is after it, so the same
        // URL is skipped, while one at 09:50 leads to a new fetch.
        oneHourAgo.add(Calendar.HOUR, -1);
        long linuxTimestamp = sharedPref.getLong(context.getResources().getString(R.string.key_lastoldforecastdump), 0);
        Date updated = new Date(linuxTimestamp);
        if (oldurl.equals(url.toString()) && updated.after(oneHourAgo.getTime())) {
            result[0] = -2;
            return result;
        }

        // Run URL
        Object[] fetched = fetchUrl(url);
        int status = (int)fetched[0];
        result[0] = status;
        if (status != 1) return result;

        // Update: time & URL
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getResources().getString(R.string.key_lastoldforecasturl), url.toString());
        Calendar cal = Calendar.getInstance();
        long millisecs = cal.getTimeInMillis();
        editor.putLong(context.getResources().getString(R.string.key_lastoldforecastdump), millisecs);
        editor.commit();

        // Parse
        Object[] data = parseDailyForecast((String) fetched[1]);
        result[0] = data[0];
        // Slot 1 is filled only on parse success; on -1 or -2 from the parser it stays null.
        if (((Integer) data[0]).intValue() == 1)
            result[1] = data[1];

        return result;
    }

    /**
     * Fills slots 1 to 3 only after every field was read, so any missing key ends as -2 with no
     * partial data. Android's getString turns a numeric cod into text, so a number 200 still
     * matches "200".
     */
    private static Object[] parseCurrentWeather (String body) {

        // 0: status
        //  1 ok, -1 api error, -2 json error
        // 1..3 = city, country, id
        Object[] result = new Object[4];
        result[0] = 0;

        try {
            JSONObject data = new JSONObject(body);

            // Check API error (should be 200)
            String cod = data.getString("cod");
            if (!cod.equals("200")) {
                result[0] = -1;
                return result;
            }

            // Extract data
            String id = data.getString("id");
            String name = data.getString("name");
            JSONObject sys = data.getJSONObject("sys");
            String country = sys.getString("country");

            result[1] = name;
            result[2] = country;
            result[3] = id;

            result[0] = 1;
            return result;

        } catch (JSONException e) {
            result[0] = -2;
            return result;
        }
    }

    /**
     * Builds one ForecastEntry per element of the list array. Missing or null fields fall back to
     * 0 or an empty string, since isNull is true for absent keys too, but a missing list or a
     * non-object element fails the whole parse with -2.
     */
    private static Object[] parseDailyForecast (String body) {

        // 0: status
        //  1 ok, -1 api error, -2 json error
        // 1 = entry list
        Object[] result = new Object[2];
        result[0] = 0;

        try {
            JSONObject data = new JSONObject(body);

            // Check API error (should be 200)
            String cod = data.getString("cod");
            if (!cod.equals("200")) {
                result[0] = -1;
                return result;
            }

            // Get meteo data, one per day
            JSONArray alldays = data.getJSONArray("list");
            ArrayList<ForecastEntry> dayforecastlist = new ArrayList<ForecastEntry>();
            // Entries keep the API's order; an empty list yields status 1 with an empty ArrayList.
            for (int i = 0; i < alldays.length(); i++) {

                JSONObject singleday = alldays.getJSONObject(i);

                // Scalar members
                long beginStamp = (singleday.isNull("dt")) ? 0 : singleday.getLong("dt");
                double tempMin = 0;
                double tempMax = 0;
                if (!singleday.isNull("temp")) {
                    JSONObject temp = singleday.getJSONObject("temp");
                    tempMin = temp.isNull("min") ? 0 : temp.getDouble("min");
                    tempMax = temp.isNull("max") ? 0 : temp.getDouble("max");
                }
                double pressure = (singleday.isNull("pressure")) ? 0 : singleday.getDouble("pressure");
                double humidity = (singleday.isNull("humidity")) ? 0 : singleday.getDouble("humidity");

                // Weather array, get first element
                int id = 0;
                String main = "";
                String description = "";
                String icon = "";
                if (!singleday.isNull("weather")) {
                    JSONArray weatherall = singleday.getJSONArray("weather");
                    // Only the first weather condition is used; an empty weather array throws here
                    // and the whole parse returns -2.
                    JSONObject weather = weatherall.getJSONObject(0);
                    id = weather.isNull("id") ? 0 : weather.getInt("id");
                    main = weather.isNull("main") ? "" : weather.getString("main");
                    description = weather.isNull("description") ? "" : weather.getString("description");
                    icon = weather.isNull("icon") ? "" : weather.getString("icon");
                }

                // Scalar members
                double speed = (singleday.isNull("speed")) ? 0 : singleday.getDouble("speed");
                double deg = (singleday.isNull("deg")) ? 0 : singleday.getDouble("deg");
                double clouds = (singleday.isNull("clouds")) ? 0 : singleday.getDouble("clouds");
                // In this reply rain, snow and clouds are read as plain numbers, unlike the
                // three-hour reply where they sit inside nested objects.
                double rain = (singleday.isNull("rain")) ? 0 : singleday.getDouble("rain");
                double snow = (singleday.isNull("snow")) ? 0 : singleday.getDouble("snow");

                // Add to forecast list
                ForecastEntry daily = new ForecastEntry(beginStamp, tempMin, tempMax, pressure, humidity,
                        id, main, description, icon, speed, deg, clouds, rain, snow);
                dayforecastlist.add(daily);
            }

            result[0] = 1;
            result[1] = dayforecastlist;
            return result;

        } catch (JSONException e) {
            result[0] = -2;
            return result;
        }
    }

    /**
     * Parses the three-hour forecast reply: temperature, pressure and humidity sit under main,
     * cloud cover under clouds.all, wind under wind, and rain and snow under a 3h key, each
     * defaulting to 0 when absent.
     */
    private static Object[] parseForecast (String body) {

        // 0: status
        //  1 ok, -1 api error, -2 json error
        // 1 = entry list
        Object[] result = new Object[2];
        result[0] = 0;

        try {
            JSONObject data = new JSONObject(body);

            // Check API error (should be 200)
            String cod = data.getString("cod");
            if (!cod.equals("200")) {
                result[0] = -1;
                return result;
            }

            // Get forecast entries
            JSONArray threehours = data.getJSONArray("list");
            ArrayList<ForecastEntry> threehourforecastlist = new ArrayList<ForecastEntry>();
            for (int i = 0; i < threehours.length(); i++) {

                JSONObject singlehour = threehours.getJSONObject(i);

                // Scalar members
                long beginStamp = (singlehour.isNull("dt")) ? 0 : singlehour.getLong("dt");
                double temp = 0;
                double pressure = 0;
                double humidity = 0;
                if (!singlehour.isNull("main")) {
                    JSONObject meteodata = singlehour.getJSONObject("main");
                    temp = meteodata.isNull("temp") ? 0 : meteodata.getDouble("temp");
                    pressure = meteodata.isNull("pressure") ? 0 : meteodata.getDouble("pressure");
                    humidity = meteodata.isNull("humidity") ? 0 : meteodata.getDouble("humidity");
                }


                // Weather array, get first element
                int id = 0;
                String main = "";
                String description = "";
                String icon = "";
                if (!singlehour.isNull("weather")) {
                    JSONArray weatherall = singlehour.getJSONArray("weather");
                    JSONObject weather = weatherall.getJSONObject(0);
                    id = weather.isNull("id") ? 0 : weather.getInt("id");
                    main = weather.isNull("main") ? "" : weather.getString("main");
                    description = weather.isNull("description") ? "" : weather.getString("description");
                    icon = weather.isNull("icon") ? "" : weather.getString("icon");
                }

                double clouds = 0;
                if (!singlehour.isNull("clouds")) {
                    JSONObject alldata = singlehour.getJSONObject("clouds");
                    clouds = alldata.isNull("all") ? 0 : alldata.getDouble("all");
                }
                double speed = 0;
                double deg = 0;
                if (!singlehour.isNull("wind")) {
                    JSONObject alldata = singlehour.getJSONObject("wind");
                    speed = alldata.isNull("speed") ? 0 : alldata.getDouble("speed");
                    deg = alldata.isNull("deg") ? 0 : alldata.getDouble("deg");
                }
                double rain = 0;
                if (!singlehour.isNull("rain")) {
                    JSONObject alldata = singlehour.getJSONObject("rain");
                    rain = alldata.isNull("3h") ? 0 : alldata.getDouble("3h");
                }
                double snow = 0;
                if (!singlehour.isNull("snow")) {
                    JSONObject alldata = singlehour.getJSONObject("snow");
                    snow = alldata.isNull("3h") ? 0 : alldata.getDouble("3h");
                }

                // Add to forecast list
                ForecastEntry hourly = new ForecastEntry(beginStamp, "", temp, temp, pressure, humidity,
                        id, main, description, icon, speed, deg, clouds, rain, snow);
                // The entry built above receives the single temp value twice, in both the minimum
                // and maximum positions, after an empty string.
                threehourforecastlist.add(hourly);
            }

            result[0] = 1;
            result[1] = threehourforecastlist;
            return result;

        } catch (JSONException e) {
            result[0] = -2;
            return result;
        }
    }

    /**
     * Same flow as getDailyForecast for the three-hour endpoint, sent without a cnt parameter; its
     * cache uses key_lastforecasturl and key_lastforecastdump, so a recent daily fetch does not
     * suppress this one.
     */
    public static Object[] getForecast (Context context, long cityID) {

        // 0: status
        //  1 ok, -1 malformed URL, -2 grace
        // 1 = entry list
        Object[] result = new Object[2];
        result[0] = 0;

        // Build the URL
        Uri uri = Uri.parse("https://api.openweathermap.org/data/2.5/forecast?")
                .buildUpon()
                .appendQueryParameter("id", String.valueOf(cityID))
                .appendQueryParameter("lang", "it")
                .appendQueryParameter("mode", "json")
                .appendQueryParameter("APPID", "YOUR_OPENWEATHERMAP_API_KEY")
                .appendQueryParameter("units", "metric")
                .build();
        URL url;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            // If the code didn't successfully get the weather data, there's no point in attempting
            // to parse it.
            result[0] = -1;
            return result;
        }

        // Skip if unexpired
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String oldurl = sharedPref.getString(context.getResources().getString(R.string.key_lastforecasturl), "");
        Calendar oneHourAgo = Calendar.getInstance();
        oneHourAgo.add(Calendar.HOUR, -1);
        long linuxTimestamp = sharedPref.getLong(context.getResources().getString(R.string.key_lastforecastdump), 0);
        Date updated = new Date(linuxTimestamp);
        if (oldurl.equals(url.toString()) && updated.after(oneHourAgo.getTime())) {
            result[0] = -2;
            return result;
        }

        // Run URL
        Object[] fetched = fetchUrl(url);
        int status = (int)fetched[0];
        result[0] = status;
        if (status != 1) return result;

        // Update: time & URL
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getResources().getString(R.string.key_lastforecasturl), url.toString());
        Calendar cal = Calendar.getInstance();
        long millisecs = cal.getTimeInMillis();
        editor.putLong(context.getResources().getString(R.string.key_lastforecastdump), millisecs);
        editor.commit();

        // Parse
        Object[] data = parseForecast((String) fetched[1]);
        result[0] = data[0];
        if (((Integer) data[0]).intValue() == 1)
            result[1] = data[1];

        return result;
    }
}
