package sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.alerts.AlertStore;
import app.network.RemoteListSync;
import app.network.ReportDownloader;

import com.synerex.allarmemeteo.MainActivity;

/**
 * Runs the syncs of the app's server data off the UI thread, one at a time. Section 0 downloads the
 * reports, section 4 downloads the bulletin list again; other sections download nothing. The
 * listener hears onSectionChanged on the main thread when a sync ends.
 */
public class DataSyncManager {

    /**
     * True while a sync runs; a sync asked for meanwhile is skipped. Static, so it covers every
     * instance. MainActivity clears it on resume.
     */
    public static volatile boolean inProgress = false;

    private final Context context;
    private final Handler mainHandler;
    private OnSectionListener listener = null;
    private int section = 4;
    private int mode = 0;

    public DataSyncManager(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setListener(OnSectionListener listener) {
        this.listener = listener;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Syncs the current section, except while MainActivity's first list download is still
     * pending: that one runs with its own progress dialog.
     */
    public void start() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same default as MainActivity.downloadListIfNeeded: an absent flag means not yet
        // downloaded.
        if (prefs.getBoolean("PREF_NEVER_DOWNLOADED_LIST", true))
            return;
        startSync(section);
    }

    public void runAction(int action) {
        startSync(action);
    }

    public void startSync(int section) {
        sync(section, true);
    }

    /**
     * The menu's sync now: the bulletin list with its progress dialog (context must be the
     * activity), then the reports in the background.
     */
    public static void open(Context context, boolean force) {
        MainActivity.downloadListWithProgress(context);
        syncReports(context, force, 0);
    }

    /**
     * Starts the sync of section (0 for the reports) in the background. Without force the
     * reports are downloaded only while none are stored.
     */
    public static void syncReports(Context context, boolean force, int section) {
        new DataSyncManager(context).sync(section, force);
    }

    private void sync(final int section, final boolean force) {
        synchronized (DataSyncManager.class) {
            if (inProgress)
                return;
            inProgress = true;
        }
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(appContext, section, force);
                } finally {
                    inProgress = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onSectionChanged(section);
                        }
                    });
                }
            }
        }).start();
    }

    private static void download(Context context, int section, boolean force) {
        switch (section) {
            case 0:
                if (force || AlertStore.isEmpty(context))
                    downloadReports(context);
                break;
            case 4:
                // No dialog can stop this download, so a stop left over from an earlier dialog
                // must not end it at once.
                RemoteListSync.stopRequested = false;
                RemoteListSync.downloadList(context);
                break;
            default:
                break;
        }
    }

    /**
     * Same steps as the reports screen's refresh: the stored reports are replaced by the
     * server's, and the new-reports flag is cleared when the download succeeds.
     */
    private static void downloadReports(Context context) {
        ReportDownloader.cancelled = false;
        AlertStore.clearAlerts(context);
        AlertStore.refreshNotifications(context);
        if (ReportDownloader.downloadReports(context) == 0) {
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
            ed.putBoolean("PREF_NEW_REPORTS_AVAILABLE", false);
            ed.commit();
        }
    }
}
