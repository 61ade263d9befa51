/*
 * Robolectric tests that drive MainActivity's navigation drawer and its menu actions. Each test
 * builds a fresh activity in start() and then reaches entries in one of two ways: by tapping
 * drawer rows through tap(), or by calling openMenuSelection directly. Because the main looper is
 * paused, every step is followed by idle() so queued work runs before anything is checked. Entries
 * that launch another app or activity are checked through the intents the shadow application
 * records. Entries that show a dialog are checked through ShadowDialog.getLatestDialog.
 */
package com.synerex.allarmemeteo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.alerts.ui.ForecastFragment;
import app.alerts.ui.InfoMenuFragment;
import sync.DataSyncManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer and its adapter are real views in the Robolectric sandbox, and background work runs
 * on real threads. That is why several checks poll with Thread.sleep, bounded by a loop limit,
 * instead of asserting at once.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerEntriesTest {

    /**
     * Kept so a test can step the activity's lifecycle further; the activity field below is the
     * instance it built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // The shared server's state is reset so one test's requests don't shape the next test's
        // answers.
        stubserver.StubServer.ensureStarted().reset();
        // Both flags are static, so they are cleared before setup, where the activity's start sees
        // them.
        MainActivity.updateChecked = false;
        DataSyncManager.inProgress = false;
        // setup() runs create, start, resume and the first layout, so the drawer views exist when
        // the test looks them up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
        // The start's version check and list download end first: the download sets preferences
        // the feedback mail lists, and the entries' own background work queues behind it.
        testsupport.BackgroundWork.awaitEnd();
    }

    @After
    public void tearDown() {
        // Work still running after a test could write to the next test's preferences or database,
        // so the test waits for it here.
        testsupport.BackgroundWork.awaitEnd();
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due in that span.
        // For example, idle(400) runs a task posted with a 300 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Then runs whatever those tasks posted for the current time, so chains of zero-delay
        // posts also finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        // Returns null until a fragment has been placed in the content frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Intent nextStarted() {
        // Each call removes one intent from the recorded queue, so a check reads only the launch
        // caused by its own entry, or null if there was none.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private ShadowAlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is an AlertDialog that is still open; a dismissed or
        // progress dialog doesn't count.
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return shadowOf((AlertDialog) d);
    }

    /**
     * Taps a drawer row (its flat position counts the header), waits for the drawer's delay, then
     * while the entry shows its progress: some entries open their screen only when their download
     * ends, and a screen left before its download starts has no context for it.
     */
    private void tap(ExpandableListView menu, long packedPosition) throws InterruptedException {
        // The packed position encodes a group, or a group and child. The flat position also counts
        // the expanded children above it, so it changes as groups open.
        int flat = menu.getFlatListPosition(packedPosition);
        // A fresh row view is built only to give performItemClick a view; the list does not show
        // it.
        View row = menu.getAdapter().getView(flat, null, menu);
        // Goes through the list's own click handling, so a group row with children expands, while
        // the other rows run the activity's listener.
        menu.performItemClick(row, flat, menu.getAdapter().getItemId(flat));
        idle(400);
        // Polls for at most 500 rounds of 20 ms each, about 10 seconds, while the newest dialog is
        // a ProgressDialog that is still showing.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(20);
            // Each round also runs the main looper, so the download's completion callback can
            // dismiss the dialog.
            idle(0);
        }
    }

    @Test
    public void everyDrawerEntryAndChildOpensItsScreen() throws Exception {
        ExpandableListView menu = activity.findViewById(R.id.listViewMenu);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ExpandableListAdapter groups = menu.getExpandableListAdapter();
        // The loops and the per-group checks below assume exactly these 18 groups.
        assertEquals(18, groups.getGroupCount());

        for (int g = 0; g < groups.getGroupCount(); g++) {
            // Earlier groups may have been left expanded. Collapsing them all keeps each group's
            // flat position the same as its group index plus the header.
            for (int i = 0; i < groups.getGroupCount(); i++) menu.collapseGroup(i);
            drawer.openDrawer(menu);
            idle(0);
            // Recorded before the tap so a group without children can show that the fragment
            // changed.
            Fragment before = shown();
            tap(menu, ExpandableListView.getPackedPositionForGroup(g));
            int children = groups.getChildrenCount(g);
            // A group with no children still passes through once, with c = 0, to check the effect
            // of the group tap itself. A group with children instead taps each child in turn.
            for (int c = 0; c < Math.max(children, 1); c++) {
                if (children > 0) {
                    // Re-read before each child, because the previous child already replaced the
                    // fragment.
                    before = shown();
                    tap(menu, ExpandableListView.getPackedPositionForChild(g, c));
                }
                String entry = "drawer " + g + "/" + c;
                // Taken for every entry, so an intent from one entry is never read by the next
                // one.
                Intent started = nextStarted();
                if (g == 10) {
                    assertEquals(entry, "com.synerex.terremotiitalia", started.getComponent().getPackageName());
                } else if (g == 13) {
                    assertEquals(entry, MeteoPreferences.class.getName(), started.getComponent().getClassName());
                } else if (g == 14) {
                    assertEquals(entry, Intent.ACTION_CHOOSER, started.getAction());
                } else if (g == 15) {
                    assertEquals(entry, Uri.parse("market://details?id=" + activity.getPackageName()), started.getData());
                } else if (g == 16) {
                    assertEquals(entry, activity.getString(R.string.exit_from_app), latestAlert().getTitle());
                    // Closed so the next entry's dialog check does not find this one still open.
                    ShadowDialog.getLatestDialog().dismiss();
                } else if (g == 17) {
                    // The sync shows its progress until the list is downloaded.
                    Dialog progress = ShadowDialog.getLatestDialog();
                    // Up to 500 rounds of 20 ms sleep. Each round moves the looper clock on by 20
                    // ms, so delayed posts from the sync also run.
                    for (int i = 0; i < 500 && progress.isShowing(); i++) {
                        Thread.sleep(20);
                        idle(20);
                    }
                    assertFalse(entry, progress.isShowing());
                } else {
                    // A new screen, except the main screen, which is already showing.
                    if (g > 0) assertNotSame(entry, before, shown());
                    // Group 0 reopens the main screen, which is already showing, so for that group
                    // only this check on a created view applies.
                    assertNotNull(entry, shown().getView());
                }
            }
            // Every entry, whatever it opened, must leave the drawer closed.
            assertFalse("drawer " + g, drawer.isDrawerOpen(menu));
        }
    }

    @Test
    public void feedbackMailCarriesVersionAndSettings() {
        // Called directly rather than by tapping, so this test doesn't depend on the drawer's
        // layout or its delay.
        activity.openMenuSelection(14, 0);
        idle(0);

        // The started intent is a chooser, and the mail itself is the intent it wraps in
        // EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body opens with the version, a blank line and the settings heading.
        assertTrue(body, body.startsWith("Versione:" + activity.getString(R.string.app_version) + "\n\nImpostazioni:"));
        // It closes with the same text MeteoPreferences.buildDebugInfo builds for this context.
        assertTrue(body, body.endsWith(MeteoPreferences.buildDebugInfo(activity)));
        // Each setting appears on its own line as a space, the key, " = " and the value. The
        // notification switch is one such line.
        assertTrue(body, body.contains("\n " + activity.getString(R.string.pref_notification_enable_key) + " = "));
    }

    @Test
    public void exitDialogShowsTheVersionAndExplainsWhy() {
        activity.openMenuSelection(16, 0);
        idle(0);

        ShadowAlertDialog exit = latestAlert();
        assertEquals(activity.getString(R.string.exit_from_app), exit.getTitle());
        // The message itself carries the version, at its very end.
        assertTrue(exit.getMessage().toString(), exit.getMessage().toString()
                .endsWith("versione " + activity.getString(R.string.app_version)));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button replaces the exit dialog with a second alert, which becomes the
        // latest dialog.
        idle(0);
        ShadowAlertDialog why = latestAlert();
        assertEquals(activity.getString(R.string.why_error), why.getTitle());
        assertEquals(activity.getString(R.string.why_error_desc), why.getMessage());
    }

    @Test
    public void earthquakeEntryOffersTheStoreWhenTheAppIsMissing() {
        // With activity checking on, starting an intent that no installed activity resolves fails.
        // That is how the earthquake app counts as missing here.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.synerex.terremotiitalia"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store.app";
        storeApp.activityInfo.name = "store.app.Details";
        // Only the store link resolves, through this made-up activity, so the positive button's
        // launch succeeds.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);

        activity.openMenuSelection(10, 0);
        idle(0);
        // The failed launch shows an alert with this message instead of the other app.
        assertEquals(activity.getString(R.string.try_earthquake_app), latestAlert().getMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive button opens the same store link that was registered above.
        assertEquals(store.getData(), nextStarted().getData());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToTheMainScreenThenLeaves() {
        ExpandableListView menu = activity.findViewById(R.id.listViewMenu);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens a screen other than the main one, so the second back has somewhere to return to.
        activity.openMenuSelection(12, 0);
        idle(0);
        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(menu, false);
        idle(0);

        activity.onBackPressed();
        // The drawer slides shut as frames are drawn.
        for (int frame = 0; frame < 60 && drawer.isDrawerOpen(menu); frame++) {
            // Closing is animated. Each computeScroll call moves the drawer one step, and at most
            // 60 steps are allowed before the check below fails.
            drawer.computeScroll();
            // Moves the clock on by 16 ms so the drawer's next scheduled step is due.
            idle(16);
        }
        assertFalse(drawer.isDrawerOpen(menu));
        assertTrue(shown() instanceof InfoMenuFragment);

        activity.onBackPressed();
        idle(0);
        assertTrue(shown() instanceof ForecastFragment);
        // Returning to the main screen must not close the app; only the next back does.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle(0);
        assertTrue(activity.isFinishing());
    }
}
