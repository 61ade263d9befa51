/*
 * A Robolectric smoke test that builds MainActivity and checks its starting layout. The drawer
 * lists 18 groups with one icon id each, the content frame holds the main forecast screen, and an
 * action bar is present.
 */
package com.synerex.allarmemeteo;

import android.os.Looper;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() {
        // Started once for the whole class and never reset, because the activity's start contacts
        // the server.
        stubserver.StubServer.ensureStarted();
    }

    @After
    public void tearDown() {
        testsupport.BackgroundWork.awaitEnd();
    }

    @Test
    public void startsWithDrawerAndMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks the start queued on the paused main looper before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView menu = activity.findViewById(R.id.listViewMenu);
        assertEquals(18, menu.getExpandableListAdapter().getGroupCount());
        // The static icon array has one entry per drawer group.
        assertEquals(18, MainActivity.iconIds.length);

        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(main instanceof app.alerts.ui.ForecastFragment);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertNotNull(drawer);
        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
    }
}
