/*
 * Robolectric tests of the detail screen opened by tapping a row in the main screen's current
 * list. They cover the colouring of levels, followed authorities and the title; the options menu's
 * share, SMS, Facebook and text size items; and the map button's dialog, which picks a day's link
 * and opens page 21, plus the legend. Rows are inserted through MeteoProvider before start builds
 * the activity and polls until the list shows the expected count. AreaFilter.url is a static read
 * by both the tests and the screen, so setUp empties it and a link from one test cannot be seen by
 * another.
 */
package app.alerts.ui;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;
import com.synerex.allarmemeteo.social.FacebookActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import sync.DataSyncManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AreaFilterTest {

    /**
     * ARGB values compared with the colours of the ForegroundColorSpan objects the detail screen
     * puts on its text.
     */
    private static final int RED = 0xFFFF0000;
    private static final int YELLOW = 0xFFFFFF00;
    private static final int ORANGE = 0xFFFF8000;
    private static final int GREEN = 0xFF00FF00;

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        stubserver.StubServer.ensureStarted().reset();
        app = RuntimeEnvironment.getApplication();
        testsupport.QuietStart.apply(app);
        AreaFilter.url = "";
    }

    @After
    public void tearDown() {
        testsupport.BackgroundWork.awaitEnd();
        DataSyncManager.inProgress = false;
    }

    /**
     * Returns the new row's id, parsed from the uri the provider returns; the Facebook checks use
     * it to name a row that does or does not exist.
     */
    private long insert(int type, int enti1, long datetime, String title, String info) {
        ContentValues v = new ContentValues();
        v.put("info", info);
        v.put("datetime", datetime);
        v.put("type", type);
        v.put("title", title);
        v.put("enti1", enti1);
        return ContentUris.parseId(app.getContentResolver().insert(MeteoProvider.meteoUri, v));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and waits for the current list to show the given number of rows. */
    private AlertListFragment start(int rows) throws InterruptedException {
        // Holds off the main screen's list sync; MainActivity's resume clears it again.
        DataSyncManager.inProgress = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertListFragment list = ((ForecastFragment) current()).firstList;
        long end = System.currentTimeMillis() + 5000;
        while ((list.adapter == null || list.adapter.getCount() != rows) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        // The loop may stop at the time limit, so this assertion is what fails the test when the
        // count was never reached.
        assertEquals(rows, list.adapter.getCount());
        return list;
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The adapter's item id is passed along so the detail opens the tapped row; whatever fragment
     * is shown afterwards is cast to AreaFilter.
     */
    private AreaFilter tapRow(AlertListFragment list, int position) {
        ListView lv = list.getListView();
        lv.performItemClick(list.adapter.getView(position, null, lv), position, list.adapter.getItemId(position));
        idle();
        return (AreaFilter) current();
    }

    /** Colour of the first coloured span over the first occurrence of word, or 0. */
    private static int colourOf(CharSequence text, String word) {
        // A missing word fails the assertion below rather than giving 0, so a result of 0 always
        // means the word is present but uncoloured.
        Spanned s = (Spanned) text;
        int at = s.toString().indexOf(word);
        assertTrue(word + " in " + s, at >= 0);
        ForegroundColorSpan[] spans = s.getSpans(at, at + word.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    private CharSequence detailText() {
        return ((TextView) current().getView().findViewById(R.id.text_view)).getText();
    }

    @Test
    public void rowTapOpensTheDetailWithColouredTitleAndHighlights() throws InterruptedException {
        // Liguria is a followed authority.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(AlertsFragment.prefKeys[1]), true).commit();
        long now = System.currentTimeMillis();
        // The list shows the newest row first: this one (now) is position 0 and the press release
        // (60 s older) is position 1.
        insert(1, -1, now, "BOLLETTINO CRITICITA'",
                "criticità elevata su Liguria; criticità moderata su Piemonte; criticità ordinaria su Lazio");
        insert(2, -1, now - 60000, "COMUNICATO STAMPA",
                "allerta rossa su Liguria, allerta gialla su Toscana, allerta arancione su Lazio");
        AlertListFragment list = start(2);

        AreaFilter detail = tapRow(list, 0);
        // The detail screen turns off the drawer indicator while it shows.
        assertFalse(activity.drawerToggle.isDrawerIndicatorEnabled());
        assertEquals("Bollettino criticità", activity.getSupportActionBar().getTitle().toString());
        CharSequence text = detailText();
        // In a type 1 bulletin the levels are upper-cased and coloured (elevata red, moderata
        // orange, ordinaria yellow), the followed Liguria is upper-cased and green, and Piemonte,
        // not followed, keeps no colour.
        assertEquals(RED, colourOf(text, "ELEVATA"));
        assertEquals(ORANGE, colourOf(text, "MODERATA"));
        assertEquals(YELLOW, colourOf(text, "ORDINARIA"));
        assertEquals(GREEN, colourOf(text, "LIGURIA"));
        assertEquals(0, colourOf(text, "Piemonte"));

        activity.onBackPressed();
        idle();
        // A type 2 row gets a yellow-coloured title; ROSSA, GIALLA and ARANCIONE take red, yellow
        // and orange, Liguria stays in its case and is red, and Toscana stays plain.
        detail = tapRow(((ForecastFragment) current()).firstList, 1);
        CharSequence title = activity.getSupportActionBar().getTitle();
        assertEquals("Comunicato stampa", title.toString());
        assertEquals(YELLOW, colourOf(title, "Comunicato"));
        text = detailText();
        assertEquals(RED, colourOf(text, "ROSSA"));
        assertEquals(YELLOW, colourOf(text, "GIALLA"));
        assertEquals(ORANGE, colourOf(text, "ARANCIONE"));
        assertEquals(RED, colourOf(text, "Liguria"));
        assertEquals(0, colourOf(text, "Toscana"));
    }

    @Test
    public void optionsMenuSharesSendsSmsCutTo160OpensFacebookAndSwitchesTextSize() throws InterruptedException {
        long now = System.currentTimeMillis();
        // HTML body: the shared text below has tags turned into line breaks, the level upper-cased
        // and the anchor written as its href and text in parentheses.
        long rowId = insert(1, -1, now, "BOLLETTINO CRITICITA'",
                "<b>Bollettino</b><br/>criticità elevata <a href=\"http://example.org/m\">mappa</a>");
        insert(3, -1, now - 60000, "Avviso", "avviso");
        AlertListFragment list = start(2);
        tapRow(list, 0);

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The subject is the row's time formatted with MeteoUtils.dateTimeFormat, a space, then
        // the stored title.
        assertEquals(MeteoUtils.dateTimeFormat.format(new java.util.Date(now)) + " BOLLETTINO CRITICITA'",
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Bollettino\ncriticità ELEVATA (http://example.org/m - mappa)\n"));

        // The bulletin's SMS is longer than one message: it is cut to 160 characters.
        shadowOf(activity).clickMenuItem(R.id.sms);
        String sms = shadowOf(app).getNextStartedActivity().getStringExtra("sms_body");
        assertEquals(160, sms.length());
        // The SMS begins with the row's time and the R.string.arpauntranslated text, and the three
        // dots mark where the cut to 160 characters fell.
        assertTrue(sms.startsWith(MeteoUtils.dateTimeFormat.format(new java.util.Date(now)) + " " + app.getString(R.string.arpauntranslated)));
        assertTrue(sms.endsWith("..."));

        TextView body = current().getView().findViewById(R.id.text_view);
        float normal = body.getTextSize();
        shadowOf(activity).clickMenuItem(R.id.fontsize);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_large), false));
        // The large setting scales text by 18/14, for example 14 to 18; the 0.5 tolerance absorbs
        // rounding, and a second tap returns to the normal size.
        assertEquals(normal * 18 / 14, body.getTextSize(), 0.5f);
        shadowOf(activity).clickMenuItem(R.id.fontsize);
        assertEquals(normal, body.getTextSize(), 0.5f);

        shadowOf(activity).clickMenuItem(R.id.fb);
        Intent fb = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), fb.getComponent().getClassName());
        // No row named, or none found: nothing is shared.
        for (long none : new long[] {-1, rowId + 9})
            Robolectric.buildActivity(FacebookActivity.class, new Intent().putExtra("rowid", none)).setup().get().findViewById(R.id.buttonShare).performClick();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        FacebookActivity share = Robolectric.buildActivity(FacebookActivity.class, fb).setup().get();
        // The intent started from the menu carries the id of the row on screen.
        assertEquals(rowId, share.rowId);
        share.findViewById(R.id.buttonShare).performClick();
        idle();
        assertEquals(app.getString(R.string.facebook_success), ShadowToast.getTextOfLatestToast());

        // A short SMS stays whole.
        activity.onBackPressed();
        idle();
        tapRow(((ForecastFragment) current()).firstList, 1);
        shadowOf(activity).clickMenuItem(R.id.sms);
        // The type 3 row's SMS stays whole: its time, the temporalucuntranslated text and the
        // letsdothis text, each separated by one space.
        assertEquals(MeteoUtils.dateTimeFormat.format(new java.util.Date(now - 60000)) + " "
                        + app.getString(R.string.temporalucuntranslated) + " " + app.getString(R.string.letsdothis),
                shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void mapChoiceOpensPage21WithTheDaysLinkAndLegendTogglesTheIndicator() throws InterruptedException {
        // Today's midnight; the link row stored with this time is the one for today.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        ContentValues link = new ContentValues();
        link.put("link", "http://localhost:8765/mappa?fase=tomorrow");
        link.put("datetime", midnight.getTimeInMillis());
        app.getContentResolver().insert(MeteoProvider.pcMapsLinksUri, link);
        // The framework's clock (DateUtils.isToday) starts near 0 in Robolectric: bring it to today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        long now = System.currentTimeMillis();
        insert(1, -1, now, "BOLLETTINO CRITICITA'", "criticità ordinaria");
        // Two days ago: no stored link.
        insert(1, -1, midnight.getTimeInMillis() - 36L * 60 * 60 * 1000, "BOLLETTINO CRITICITA'", "criticità moderata");
        AlertListFragment list = start(2);

        tapRow(list, 0);
        // Opened twice: the second choice is made in the dialog left under the first.
        current().getView().findViewById(R.id.btn_map).performClick();
        current().getView().findViewById(R.id.btn_map).performClick();
        idle();
        // The dialog under the latest one, left open by the first tap on the map button.
        ListView under = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).findViewById(R.id.elencoPopup);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.elencoPopup);
        assertEquals(app.getString(R.string.today_16_24), choices.getItemAtPosition(0));
        assertEquals(app.getString(R.string.tomorrow_00_16), choices.getItemAtPosition(1));
        choices.performItemClick(null, 0, 0);
        idle();
        // Choice 0 of the latest dialog (today 16-24) gives a link differing from the stored one
        // only in its fase value; choice 1 in the dialog underneath gives the stored link and
        // opens WeatherMapFragment with type 21.
        assertEquals("http://localhost:8765/mappa?fase=today", AreaFilter.url);
        under.performItemClick(null, 1, 1);
        idle();
        assertEquals("http://localhost:8765/mappa?fase=tomorrow", AreaFilter.url);
        Fragment page = current();
        assertTrue(page instanceof WeatherMapFragment);
        assertEquals(21, page.getArguments().getInt("type"));

        activity.onBackPressed();
        idle();
        list = ((ForecastFragment) current()).firstList;
        // Unlike start, this wait has no time limit.
        while (list.adapter == null || list.adapter.getCount() != 2) {
            idle();
            Thread.sleep(10);
        }
        tapRow(list, 1);
        // Opening the older row empties the url left by the previous choice.
        assertEquals("", AreaFilter.url);
        current().getView().findViewById(R.id.btn_map).performClick();
        idle();
        choices = ShadowDialog.getLatestDialog().findViewById(R.id.elencoPopup);
        // For a day other than today the first label is built from the day and ends in " 16-24",
        // not the today_16_24 string.
        assertTrue(((String) choices.getItemAtPosition(0)).endsWith(" 16-24"));
        choices.performItemClick(null, 1, 1);
        idle();
        // With no stored link for that day, choice 1 shows the offline alert and the detail screen
        // stays in place.
        assertEquals(app.getString(R.string.offlinetext), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(current() instanceof AreaFilter);

        // The legend: the drawer indicator is off while it shows, and on again once it closes.
        current().getView().findViewById(R.id.legend).performClick();
        idle();
        assertTrue(current() instanceof InfoFragment);
        assertEquals(app.getString(R.string.legend), activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.drawerToggle.isDrawerIndicatorEnabled());
        activity.onBackPressed();
        idle();
        assertTrue(current() instanceof AreaFilter);
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
    }
}
