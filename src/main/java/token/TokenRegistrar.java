package token;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.synerex.allarmemeteo.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.network.UserDataClient;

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
        try {
            int code = UserDataClient.post(context.getString(R.string.token_url),
                    "token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8")
                    + "&version=" + getAppVersion(context));
            if (code != 0)
                Log.w("mdc", "Token not registered: " + code);
        } catch (UnsupportedEncodingException e) {
            Log.e("mdc", "Error registering the token", e);
        }
    }
}
