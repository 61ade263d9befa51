package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.synerex.allarmemeteo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the user profile that RegistrationFragment keeps in the default preferences to the app's
 * server, and asks it to drop the registration.
 */
public abstract class UserDataClient {

    /**
     * Posts the profile to the registration address. Returns the server's code: 0 a new e-mail
     * (registration started), 1 a known e-mail whose profile changed, negative a refusal; -1 when
     * the connection failed, -2 on an HTTP error, -3 when the answer holds no code.
     */
    public static int sendUserProfile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String body = field("email", prefs.getString("PREF_USER_EMAIL", ""))
                    + "&" + field("name", prefs.getString("PREF_USER_NAME", ""))
                    + "&" + field("surname", prefs.getString("PREF_USER_SURNAME", ""))
                    + "&" + field("mobile", prefs.getString("PREF_USER_MOBILE", ""))
                    + "&" + field("address", prefs.getString("PREF_USER_ADDRESS", ""))
                    + "&" + field("cap", prefs.getString("PREF_USER_CAP", ""))
                    + "&" + field("year", prefs.getString("PREF_USER_YEAR", ""))
                    + "&" + field("job", prefs.getString("PREF_USER_JOB", ""))
                    + "&" + field("gender", String.valueOf(prefs.getInt("PREF_USER_GENDER", 0)))
                    + "&" + field("region", prefs.getString("PREF_USER_REGION", ""))
                    + "&" + field("province", prefs.getString("PREF_USER_PROVINCE", ""))
                    + "&" + field("town", prefs.getString("PREF_USER_TOWN", ""))
                    + "&" + field("region_id", String.valueOf(prefs.getInt("PREF_REGION_REGISTRATION", 0)))
                    + "&" + field("province_id", String.valueOf(prefs.getInt("PREF_PROVINCE_REGISTRATION", 0)))
                    + "&" + field("town_id", String.valueOf(prefs.getInt("PREF_TOWN_REGISTRATION", 0)))
                    + "&" + field("allow", prefs.getBoolean("PREF_USER_ALLOW", false) ? "1" : "0")
                    + "&" + field("token", prefs.getString("registration_id", ""));
            return post(context.getString(R.string.registration_url), body);
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }

    /**
     * Asks the server to unregister the stored e-mail; it confirms by mail. Returns 0 when the
     * unregistration started, otherwise an error code as sendUserProfile gives them.
     */
    public static int verifyEmail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return post(context.getString(R.string.unregistration_url),
                    field("email", prefs.getString("PREF_USER_EMAIL", "")));
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }

    private static String field(String name, String value) throws UnsupportedEncodingException {
        return name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Posts a form body and reads the number on the answer's first line: -1 no connection, -2 an
     * HTTP error, -3 no number.
     */
    public static int post(String address, String body) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        try {
            byte[] data = body.getBytes("UTF-8");
            urlConnection = (HttpURLConnection) new URL(address).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setFixedLengthStreamingMode(data.length);
            OutputStream out = urlConnection.getOutputStream();
            out.write(data);
            out.close();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return -2;
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line = reader.readLine();
            if (line == null)
                return -3;
            try {
                return Integer.parseInt(line.trim());
            } catch (NumberFormatException e) {
                return -3;
            }
        } catch (IOException e) {
            Log.e("mdc", "Error sending the user data", e);
            return -1;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("mdc", "Error closing stream", e);
                }
        }
    }
}
