package token;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.synerex.allarmemeteo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Keeps the push registration token and hands it to the app's server with the app's version.
 */
public abstract class TokenRegistrar {

    /**
     * Stores the token under "registration_id" and posts it to the server. The post runs on a
     * thread of its own when the caller is on the main thread.
     */
    public static void registerToken(Context context, final String token) {
        final Context appContext = context.getApplicationContext();
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        edit.putString("registration_id", token);
        edit.commit();

        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendToken(appContext, token);
                }
            }).start();
        } else {
            sendToken(appContext, token);
        }
    }

    /**
     * The installed versionCode.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The server answers 0 when it took the token; any other answer or a failed connection is
     * only logged. The token stays stored either way.
     */
    private static void sendToken(Context context, String token) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        try {
            String body = "token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8")
                    + "&version=" + getAppVersion(context);
            byte[] data = body.getBytes("UTF-8");
            urlConnection = (HttpURLConnection) new URL(context.getString(R.string.token_url)).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setFixedLengthStreamingMode(data.length);
            OutputStream out = urlConnection.getOutputStream();
            out.write(data);
            out.close();

            int status = urlConnection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w("mdc", "Token not registered: HTTP " + status);
                return;
            }
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line = reader.readLine();
            if (line == null || !line.trim().equals("0"))
                Log.w("mdc", "Token not registered: " + line);
        } catch (IOException e) {
            Log.e("mdc", "Error registering the token", e);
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
