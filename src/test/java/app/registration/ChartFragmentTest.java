/*
 * Opens drawer section 9 and, for each of its three entries, taps it and checks the fragment and
 * title pushed onto the back stack with the drawer indicator off. It then goes back and checks
 * that ChartFragment and the Segnalazioni title return with the indicator on.
 */
package app.registration;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sync.DataSyncManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartFragmentTest {

    MainActivity activity;

    @Before
    public void setUp() {
        stubserver.StubServer.ensureStarted().reset();
        // Static flag polled in the loop below, cleared so a value left by another test does not
        // hold it up.
        DataSyncManager.inProgress = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerSectionNinePushesEachEntryWithTheIndicatorOff() throws Exception {
        activity.openMenuSelection(9, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Segnalazioni", activity.getSupportActionBar().getTitle().toString());

        // Parallel arrays: entry i opens pages[i], titled titles[i].
        Class<?>[] pages = {ReportsFragment.class, ReportFragment.class, RegistrationFragment.class};
        String[] titles = {"Segnalazioni ricevute", "Invia una segnalazione", "Registrazione"};
        for (int i = 0; i < pages.length; i++) {
            // Looked up again on each round, after the back step of the previous one.
            ListView list = activity.findViewById(android.R.id.list);
            assertEquals(3, list.getAdapter().getCount());
            assertEquals(titles[i], list.getAdapter().getItem(i));
            // Clicks with the row's real view, built by the adapter, rather than null.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(pages[i].isInstance(current()));
            assertEquals(titles[i], activity.getSupportActionBar().getTitle().toString());
            assertFalse(activity.drawerToggle.isDrawerIndicatorEnabled());
            // A single back-stack entry on each round shows the back step popped the previous
            // page.
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

            // The received reports start their first download: let it end before leaving.
            for (int n = 0; n < 100 && DataSyncManager.inProgress; n++)
                Thread.sleep(20);
            // Up to 100 waits of 20 ms, about 2 s, come before this back step.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(current() instanceof ChartFragment);
            assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
            assertEquals("Segnalazioni", activity.getSupportActionBar().getTitle().toString());
        }
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
