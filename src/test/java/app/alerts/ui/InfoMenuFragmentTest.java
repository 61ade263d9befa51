/*
 * Drives MainActivity under Robolectric to check the info section: drawer section 12 shows an
 * InfoMenuFragment list of 12 entries, and tapping one pushes a page while the drawer indicator is
 * off. Entry 2 is checked against the raw color resource rendered as HTML. Entry 11, like drawer
 * section 11, is checked against a WebView loading the bundled numeri_utili.html asset. Every step
 * that posts work is followed by idling the main looper, so the assertions see the finished
 * fragment transaction.
 */
package app.alerts.ui;

import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoMenuFragmentTest {

    private static final String NUMBERS_URL = "file:///android_asset/numeri_utili.html";

    private MainActivity activity;

    @Before
    public void start() {
        // Each test starts the shared StubServer if needed and resets it.
        stubserver.StubServer.ensureStarted().reset();
        // Static flag, reset before the activity is built so a value left by an earlier test does
        // not carry over.
        MainActivity.updateChecked = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during setup, so the first fragment is in place before a test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Waits on testsupport.BackgroundWork after every test, so work started here does not run
        // on into the next one.
        testsupport.BackgroundWork.awaitEnd();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Opens drawer section 12 and taps the entry at position. Both steps post work, hence the idle
     * after each.
     */
    private void tapInfoEntry(int position) {
        activity.openMenuSelection(12, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((InfoMenuFragment) shown()).getListView();
        // Twelve entries, so position 11 is the last one.
        assertEquals(12, list.getAdapter().getCount());
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entryShowsItsRawTextAsHtmlWithTheIndicatorOffUntilItCloses() throws Exception {
        tapInfoEntry(2);
        assertFalse(activity.drawerToggle.isDrawerIndicatorEnabled());
        assertEquals(activity.getResources().getStringArray(R.array.info)[2], activity.getSupportActionBar().getTitle());

        TextView text = shown().getView().findViewById(R.id.text);
        // The text fills in later, so this polls up to 100 times at 20 ms, about 2 s, and stops as
        // soon as the text is non-empty.
        for (int i = 0; i < 100 && text.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        InputStream in = activity.getResources().openRawResource(R.raw.color);
        // The \\A delimiter makes the whole stream a single token.
        String raw = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // Guards the comparison below, since raw text without markup would trivially match its own
        // fromHtml output.
        assertTrue(raw.contains("<"));
        // Newlines are removed before parsing, so the expected text is what fromHtml gives for the
        // resource on one line.
        assertEquals(Html.fromHtml(raw.replace("\n", "")).toString(), text.getText().toString());

        // Back pops the page and returns to the list, with the indicator on and the title
        // R.string.info.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof InfoMenuFragment);
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
        assertEquals(activity.getString(R.string.info), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void usefulNumbersLoadTheBundledPage() throws Exception {
        // Drawer 11 and the info list's last entry show the same asset.
        activity.openMenuSelection(11, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNumbersPage();

        tapInfoEntry(11);
        assertTrue(shown() instanceof InfoPageFragment);
        assertNumbersPage();

        // Opening the asset throws if numeri_utili.html is not bundled, so the URL checked above
        // points at a real file.
        activity.getAssets().open("numeri_utili.html").close();
    }

    /**
     * Checks that the page hides its TextView, shows its WebView on NUMBERS_URL and titles the bar
     * with R.string.section_info.
     */
    private void assertNumbersPage() {
        View page = shown().getView();
        assertEquals(View.GONE, page.findViewById(R.id.text).getVisibility());
        WebView web = page.findViewById(R.id.webText);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(NUMBERS_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.section_info), activity.getSupportActionBar().getTitle());
    }
}
