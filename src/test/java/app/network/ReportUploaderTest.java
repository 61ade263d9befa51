/*
 * Checks the codes ReportUploader returns. uploadFile sends a photo and answers with an array of a
 * code and the served URL; sendReport posts twelve answers with a place and an email. The email
 * registered in setUp succeeds. An unregistered email, a file that is not a JPEG, a missing file
 * and the cancelled flag each give their own negative code.
 */
package app.network;

import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ReportUploaderTest {

    static final String EMAIL = "anna@example.it";

    Context context;
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.ensureStarted();
        server.reset();
        ReportUploader.cancelled = false;
        context = RuntimeEnvironment.getApplication();
        // Registers EMAIL with StubServer over a plain POST, so uploads under that address are
        // accepted and other addresses are refused.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("email=" + EMAIL).getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void eachUploadOutcomeHasItsCode() throws Exception {
        byte[] jpeg = new byte[10000];
        // The first two bytes are the JPEG start-of-image marker, FF D8; the other 9998 bytes stay
        // zero.
        jpeg[0] = (byte) 0xFF;
        jpeg[1] = (byte) 0xD8;
        Uri photo = Uri.fromFile(file("photo.jpg", jpeg));

        Object[] sent = ReportUploader.uploadFile(context, photo, EMAIL, null);
        assertEquals(0, sent[0]);
        // Downloads the file from the URL the upload returned, to compare it byte for byte.
        InputStream back = new URL((String) sent[1]).openStream();
        byte[] served = new byte[jpeg.length];
        int n = 0;
        // read may return fewer bytes than asked for, so this loops until the buffer is full or
        // the stream ends.
        for (int r; n < served.length && (r = back.read(served, n, served.length - n)) > 0; )
            n += r;
        back.close();
        assertArrayEquals(jpeg, served);

        // The server's refusals are passed on: not registered, not a JPEG.
        Object[] refused = ReportUploader.uploadFile(context, photo, "nobody@example.it", null);
        assertEquals(-5, refused[0]);
        // A refused upload returns no URL.
        assertNull(refused[1]);
        assertEquals(-3, ReportUploader.uploadFile(context, Uri.fromFile(file("notes.txt", "text".getBytes("UTF-8"))), EMAIL, null)[0]);
        // The app's own: the photo cannot be read; the upload was cancelled.
        assertEquals(-1, ReportUploader.uploadFile(context, Uri.fromFile(new File(context.getCacheDir(), "gone.jpg")), EMAIL, null)[0]);
        // Still set for the sendReport calls below, which go ahead regardless.
        ReportUploader.cancelled = true;
        assertEquals(-7, ReportUploader.uploadFile(context, photo, EMAIL, null)[0]);

        // Twelve answers, with the second one set.
        String[] answers = {"0", "1", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
        assertEquals(-3, ReportUploader.sendReport(context, answers, "1", "nobody@example.it", "45.0", "9.0", null));
        assertEquals(0, ReportUploader.sendReport(context, answers, "1", EMAIL, "45.0", "9.0", null));
        // Only the registered report was stored; the refused one left nothing.
        assertEquals(1, server.getReports().size());
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return f;
    }
}
