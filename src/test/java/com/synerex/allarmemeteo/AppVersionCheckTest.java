/*
 * Tests MainActivity's start-up version check against the stub server and the first download of
 * the alert list. setUp clears the static flags updateChecked, stopRequested and inProgress,
 * because they outlive each activity and could skip or stop the work in the next test. One test
 * follows a current version through the check and download dialogs to a filled meteo table. The
 * other follows a newer version through the update dialog to a market intent, and then to the
 * activity finishing.
 */
package com.synerex.allarmemeteo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.synerex.allarmemeteo.database.MeteoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.network.RemoteListSync;
import stubserver.StubServer;
import sync.DataSyncManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppVersionCheckTest {

    private StubServer server;
    /**
     * The application context, used for strings, preferences and content resolver queries.
     */
    private Context context;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        server.reset();
        MainActivity.updateChecked = false;
        RemoteListSync.stopRequested = false;
        DataSyncManager.inProgress = false;
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        testsupport.BackgroundWork.awaitEnd();
    }

    /**
     * Polls the condition for up to 10 seconds and fails the test with "timed out" if it never
     * holds.
     */
    private static void waitFor(BooleanSupplier done) {
        assertTrue("timed out", testsupport.BackgroundWork.waitFor(done, 10000));
    }

    private int alerts() {
        Cursor c = context.getContentResolver().query(MeteoProvider.meteoUri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private boolean neverDownloaded() {
        // The flag reads true when it was never written, so true means no download has completed.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_NEVER_DOWNLOADED_LIST", true);
    }

    @Test
    public void currentVersionDownloadsTheListOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getShownDialogs keeps the order in which dialogs were shown: the check progress first,
        // then the download progress.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        ProgressDialog check = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(context.getString(R.string.message_check_update), shadowOf(check).getMessage());
        ProgressDialog download = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals(context.getString(R.string.message_download), shadowOf(download).getMessage());
        waitFor(() -> !download.isShowing());
        // The check dialog is already closed by the time the download ends.
        assertFalse(check.isShowing());
        assertTrue(MainActivity.updateChecked);
        assertFalse(neverDownloaded());
        int rows = alerts();
        // The meteo table holds one row per line listed by the stub server.
        assertEquals(server.getListLines().size(), rows);

        // checked once: a later check neither asks the server nor downloads again
        server.setVersion(99);
        // A newer version and an extra list line: a second check or download would show up as a
        // new dialog or an extra row.
        server.addListLine("2024-06-01 10:00:00\t3\tn.html\t2024-06-01 10:00:00\tNUOVO\t9");
        activity.checkAppVersion();
        shadowOf(Looper.getMainLooper()).idle();
        // Still two dialogs, so checkAppVersion showed nothing new once updateChecked was true.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(rows, alerts());

        // cancelling the progress dialog asks the download to stop
        download.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // stopRequested was reset to false in setUp, so a true value here comes from this cancel.
        assertTrue(RemoteListSync.stopRequested);
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        server.setVersion(43);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        // Index 1 is the dialog shown after the check's progress, and here it must be a plain
        // AlertDialog, not a ProgressDialog.
        AlertDialog update = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertFalse(update instanceof ProgressDialog);
        assertEquals(context.getString(R.string.message_new_version), shadowOf(update).getMessage());

        update.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.synerex.allarmemeteo", store.getDataString());
        // While an update is due, updateChecked stays false and no list is downloaded.
        assertFalse(MainActivity.updateChecked);
        assertEquals(0, alerts());
        assertTrue(neverDownloaded());

        // the check runs again; Cancel ends the activity
        activity.checkAppVersion();
        // Four dialogs: the two from start-up, plus a new check progress and a new update dialog
        // at index 3.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 4);
        ((AlertDialog) ShadowDialog.getShownDialogs().get(3)).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, alerts());
    }
}
