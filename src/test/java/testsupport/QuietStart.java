package testsupport;

import android.content.Context;
import android.preference.PreferenceManager;

import app.network.RemoteListSync;

import com.synerex.allarmemeteo.MainActivity;

/** The main screen's start without its first-run version check and list download: each test puts in its own rows. */
public final class QuietStart {

    private QuietStart() {
    }

    public static void apply(Context context) {
        MainActivity.updateChecked = true;
        RemoteListSync.stopRequested = false;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_NEVER_DOWNLOADED_LIST", false).commit();
    }
}
