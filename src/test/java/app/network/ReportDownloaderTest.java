/*
 * Feeds ReportDownloader raw tab-separated report lines through StubServer and checks the rows it
 * stores. The twelve 0/1 flag columns become a bit mask in type, and the place columns are joined
 * into location. Lines that are a header, empty or short, or that carry a bad flag or date, are
 * skipped. It also checks that a set cancelled flag makes the download return -7 without storing
 * rows.
 */
package app.network;

import android.content.Context;
import android.database.Cursor;

import com.synerex.allarmemeteo.database.MeteoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReportDownloaderTest {

    static final String DATE = "2026-03-01 10:00:00";
    /**
     * Strength, latitude, longitude, user and date, then the three place words that are stored
     * together as location.
     */
    static final String PLACE = "\t1\t45.1\t7.7\tAnna\t" + DATE + "\tTorino\t(TO)\tPiemonte";

    Context context;
    StubServer server;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        server.reset();
        ReportDownloader.cancelled = false;
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void flagColumnsMakeTheTypeMaskAndMalformedLinesAreSkipped() {
        server.addRawReportLine("id\tf1\tf2\tf3\tf4\tf5\tf6\tf7\tf8\tf9\tf10\tf11\tf12\tstrength\tlat\tlon\tuser\tdate\tnotes");
        server.addRawReportLine("");
        // Flags 1 and 3 are on. Flag n sets bit n-1, so 1 + 4 gives type 5.
        server.addRawReportLine("100\t1\t0\t1\t0\t0\t0\t0\t0\t0\t0\t0\t0" + PLACE + "\tfoto.jpg");
        // Stops after the date, with no place columns.
        server.addRawReportLine("101\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t1\t1\t45.1\t7.7\tAnna\t" + DATE);
        server.addRawReportLine("102\t1\t0\tx\t0\t0\t0\t0\t0\t0\t0\t0\t0" + PLACE);
        server.addRawReportLine("103\t1\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0" + PLACE.replace(DATE, "01/03/2026 10:00"));
        // Flags 11 and 12 give 1024 + 2048 = 3072. With no photo column, the stored photofile
        // reads back empty.
        server.addRawReportLine("104\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t1\t1" + PLACE);

        assertEquals(0, ReportDownloader.downloadReports(context));

        // The five seeded reports, then the two well-formed lines above.
        List<String> rows = rows();
        assertEquals(7, rows.size());
        // Index 5 is the first line added here, after the five seeded rows at 0 to 4.
        assertEquals("5|Torino (TO) Piemonte|foto.jpg", rows.get(5));
        assertEquals("3072|Torino (TO) Piemonte|", rows.get(6));

        // A cancel stops before the next line.
        context.getContentResolver().delete(MeteoProvider.reportsUri, null, null);
        ReportDownloader.cancelled = true;
        assertEquals(-7, ReportDownloader.downloadReports(context));
        assertEquals(0, rows().size());
    }

    private List<String> rows() {
        Cursor c = context.getContentResolver().query(MeteoProvider.reportsUri,
                new String[] {"type", "location", "photofile"}, null, null, "_id");
        List<String> rows = new ArrayList<>();
        while (c.moveToNext())
            rows.add(c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2));
        c.close();
        return rows;
    }
}
