/*
 * Feeds RemoteListSync tab-separated list lines through StubServer and checks what reaches
 * MeteoProvider: which rows are stored, which lines are refused and which day links are saved. It
 * also checks that a second download adds nothing, and the negative codes for a stop and for bad
 * answers. Rows are counted with selection strings on the provider URIs. Dates are built and
 * parsed with the same formats the app uses, so stored datetime values can be matched exactly.
 */
package app.network;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.alerts.ui.MeteoUtils;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RemoteListSyncTest {

    private StubServer server;
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        server.reset();
        // Static flag set by the stop test; cleared here so the other tests can download.
        RemoteListSync.stopRequested = false;
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Counts the rows matching selection on uri; a null selection counts them all.
     */
    private int count(android.net.Uri uri, String selection) {
        Cursor c = resolver.query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Month is 1-based and is turned into Calendar's 0-based field. Minutes and seconds are fixed,
     * so iso(2024, 5, 10, 14) gives 2024-05-10 14:30:15.
     */
    private static String iso(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day, hour, 30, 15);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(c.getTime());
    }

    private static long millis(String iso) throws Exception {
        // Parsed with the app's own format, so the value matches the datetime column.
        return MeteoUtils.isoDateTimeSecondsFormat.parse(iso).getTime();
    }

    @Test
    public void goodAndMalformedLines() throws Exception {
        // Lines the server already lists before this test adds its own.
        int seeded = server.getListLines().size();
        String d1 = iso(2024, 5, 10, 14), d2 = iso(2024, 5, 11, 9), old = iso(2018, 1, 20, 8);
        // type 1 after the cutoff, with the day's map link in its headline
        server.addBulletin(d1 + "\t1\tt1.html\t" + d1 + "\tBULLETTINO\t9",
                "<b>Bollettino</b><a href=\"https://maps.example/view?d=1\"/>mappa</a>");
        // type 1 before the cutoff: stored, no link
        server.addBulletin(old + "\t1\told.html\t" + old + "\tVECCHIO\t9", "<a href=\"https://maps.example/old\"/>x</a>");
        // type 2 takes its date from the fourth column; position from columns 7-9
        server.addListLine("bad date\t2\tt2.html\t" + d2 + "\tCOMUNICATO\t14\t41.9\t12.5\t6");
        // malformed or refused lines
        server.addListLine(d1 + "\t1\tshort.html\t" + d1 + "\tPOCHE");                // 5 columns
        server.addListLine(d1 + "\tuno\tx.html\t" + d1 + "\tTIPO\t9");                // type not a number
        server.addListLine("2024/05/10\t3\ty.html\t" + d1 + "\tDATA\t9");             // bad date
        server.addListLine(d1 + "\t5\tz.html\t" + d1 + "\tTIPO5\t9");                 // type not accepted
        server.addListLine(d2 + "\t3\tw.html\t" + d2 + "\tPOSIZIONE\t9\tnord\t12.5\t6"); // bad latitude

        // Zero means success, even with refused lines in the list.
        assertEquals(0, RemoteListSync.downloadList(context));

        // Three new rows: BULLETTINO, VECCHIO and COMUNICATO.
        assertEquals(seeded + 3, count(MeteoProvider.meteoUri, null));
        // The last column, 9, is stored in enti1 as 8.
        assertEquals(1, count(MeteoProvider.meteoUri, "title='BULLETTINO' AND type=1 AND enti1=8 AND datetime=" + millis(d1)));
        // The datetime comes from d2 in the fourth column even though the first column is
        // unreadable. The place columns give location_type 6 and latitude 41.9.
        assertEquals(1, count(MeteoProvider.meteoUri, "title='COMUNICATO' AND type=2 AND location_type=6 AND latitude>41.8 AND datetime=" + millis(d2)));
        assertEquals(1, count(MeteoProvider.meteoUri, "title='VECCHIO'"));
        // None of the five refused lines left a row.
        assertEquals(0, count(MeteoProvider.meteoUri, "title IN ('POCHE','TIPO','DATA','TIPO5','POSIZIONE')"));

        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis(d1));
        // The link is looked up by the midnight of d1's day.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals("https://maps.example/view?d=1", MeteoUtils.getLinkForDate(context, day.getTime()));
        // VECCHIO is dated 2018, before the cutoff, so its link was not saved.
        assertEquals(0, count(MeteoProvider.pcMapsLinksUri, "link='https://maps.example/old'"));
    }

    @Test
    public void repeatedListInsertsNothingTwice() {
        String d = iso(2024, 6, 1, 10);
        // type 6 bulletins of one date are told apart by their level
        server.addListLine(d + "\t6\ta.html\t" + d + "\tROMA\t2");
        server.addListLine(d + "\t6\tb.html\t" + d + "\tLAZIO\t3");
        assertEquals(0, RemoteListSync.downloadList(context));
        int rows = count(MeteoProvider.meteoUri, null);
        int links = count(MeteoProvider.pcMapsLinksUri, null);
        // Every listed line, seeded and new, became one row.
        assertEquals(server.getListLines().size(), rows);

        // Downloading the same list again changes neither table.
        assertEquals(0, RemoteListSync.downloadList(context));
        assertEquals(rows, count(MeteoProvider.meteoUri, null));
        assertEquals(links, count(MeteoProvider.pcMapsLinksUri, null));
    }

    @Test
    public void stoppedDownloadAndErrorCodes() {
        RemoteListSync.stopRequested = true;
        // With the stop flag set, both calls return -7 and no row is stored.
        assertEquals(-7, RemoteListSync.downloadList(context));
        assertEquals(0, count(MeteoProvider.meteoUri, null));
        assertEquals(-7, RemoteListSync.getVersion(context));
        RemoteListSync.stopRequested = false;

        server.setVersion(57);
        // The version answer is passed through as is.
        assertEquals(57, RemoteListSync.getVersion(context));
        // a non-200 answer, and a first line that is not a number
        assertEquals(-2, RemoteListSync.fetchVersion(context, R.string.headline_url_type1));
        assertEquals(-6, RemoteListSync.fetchVersion(context, R.string.remote_list_url));
    }
}
