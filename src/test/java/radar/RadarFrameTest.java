/*
 * Checks, with Robolectric drawing real pixels, how RadarFragment produces radar images.
 * buildFrame lays 256-pixel tiles over the base map. fetchFrame downloads one image from the stub
 * server and returns a result code. fetchFrame also applies mesh warps, checked here on a
 * graticule picture. Each call returns an Object[] whose slot 0 is the code (0 success, 1 not
 * found, 2 I/O error, as the cases show) and slot 1 the bitmap; for buildFrame, slot 2 holds the
 * tile grid. Several cases write the static RadarFragment.url before fetching, so that field is
 * shared state. JpegEoiFixStream's byte handling is checked last.
 */
package radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The composed, fetched and warped radar images; real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarFrameTest {

    /**
     * Sphere radius in metres for the spherical Mercator of EPSG:3857; mercatorX and mercatorY
     * turn degrees into the metre coordinates the graticule request's bbox needs.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    private Context context;

    @Before
    public void setUp() {
        // The stub server is shared by the whole run, so each test resets it before use.
        StubServer.ensureStarted().reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void composedFrameIsTheFullCanvasOrTheBaseMapCrop() {
        // The base map comes from the activity's resources.
        Robolectric.buildActivity(MainActivity.class).create();
        Calendar now = Calendar.getInstance();

        // With a null tile grid buildFrame downloads the tiles; the canvas is 4 by 4 tiles of 256
        // pixels, so 1024 on each side.
        Object[] full = RadarFragment.buildFrame(now, true, null, 1);
        assertEquals(0, full[0]);
        assertEquals(1024, ((Bitmap) full[1]).getWidth());
        assertEquals(1024, ((Bitmap) full[1]).getHeight());
        // Slot 2 holds the downloaded grid, the kind of array the next case passes in instead of
        // null.
        Bitmap[][] downloaded = (Bitmap[][]) full[2];
        assertEquals(4, downloaded.length);
        // Each downloaded tile is 256 pixels wide, down to the last corner tile.
        assertEquals(256, downloaded[3][3].getWidth());

        // Border tiles from memory: only tile (1,0) is opaque, red.
        Bitmap[][] tiles = new Bitmap[4][4];
        // New ARGB_8888 bitmaps start fully transparent, so only the red tile hides the base map.
        for (Bitmap[] column : tiles)
            for (int y = 0; y < 4; y++)
                column[y] = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tiles[1][0].eraseColor(Color.RED);
        Object[] cropped = RadarFragment.buildFrame(now, false, tiles, 2);
        // Tiles passed in are used as they are: the very same array comes back.
        assertTrue(cropped[2] == tiles);
        Bitmap frame = (Bitmap) cropped[1];
        assertEquals(550, frame.getWidth());
        assertEquals(768, frame.getHeight());

        // The crop starts at (300, 110) of the canvas, where the base map lies.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this the decoder scales the drawable by screen density, and its pixels would not
        // line up with the frame's.
        options.inScaled = false;
        Bitmap baseMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.base_map, options);
        // Guards the checks below: if the base map were itself red at (212, 0), they could not
        // tell tile from map.
        assertNotEquals(Color.RED, baseMap.getPixel(212, 0));
        // Tile (1,0) covers canvas x 256 to 511 and y 0 to 255; minus the crop origin (300, 110)
        // that is frame x up to 211 and y up to 145. So red fills (0, 0) to (211, 145) and stops
        // one pixel further at (212, 0) and (0, 146).
        assertEquals(Color.RED, frame.getPixel(0, 0));
        assertEquals(Color.RED, frame.getPixel(211, 145));
        // Outside the red tile the transparent tiles leave the base map's own pixels, with the map
        // aligned to the frame's origin.
        assertEquals(baseMap.getPixel(212, 0), frame.getPixel(212, 0));
        assertEquals(baseMap.getPixel(0, 146), frame.getPixel(0, 146));
        assertEquals(baseMap.getPixel(549, 767), frame.getPixel(549, 767));
    }

    @Test
    public void fetchedFrameCodes() {
        // Today's bulletin is on the stub server, so the fetch succeeds with an 835 by 1080 image.
        RadarFragment.url = RadarFragment.buildWmsUrl(0, new Date());
        Object[] ok = RadarFragment.fetchFrame(context, RadarFragment.url, 1, 0);
        assertEquals(0, ok[0]);
        assertEquals(835, ((Bitmap) ok[1]).getWidth());
        assertEquals(1080, ((Bitmap) ok[1]).getHeight());

        // No bulletin that day: not found.
        Calendar old = Calendar.getInstance();
        // Ten days back the stub server has no bulletin, which gives code 1.
        old.add(Calendar.DATE, -10);
        RadarFragment.url = RadarFragment.buildWmsUrl(0, old.getTime());
        assertEquals(1, RadarFragment.fetchFrame(context, RadarFragment.url, 1, 0)[0]);

        // A service error and a page that is no image: I/O errors.
        RadarFragment.url = "https://www.protezionecivile.gov.it/mapViewerPR/OL4JSFProxy/wms?SERVICE=WMS&REQUEST=GetMap";
        assertEquals(2, RadarFragment.fetchFrame(context, RadarFragment.url, 1, 0)[0]);
        RadarFragment.url = "https://eumetview.eumetsat.int/static-images/MSG/RGB/NATURALCOLOR/CENTRALEUROPE/index.htm";
        assertEquals(2, RadarFragment.fetchFrame(context, RadarFragment.url, 1, 0)[0]);
    }

    @Test
    public void undecodableRainImageIsAnIoError() {
        StubServer.ensureStarted().setRadarImagesBroken(true);
        // One undecodable rain image makes buildFrame report code 2 for the whole frame.
        assertEquals(2, RadarFragment.buildFrame(Calendar.getInstance(), true, null, 1)[0]);
    }

    @Test
    public void meshWarpsMoveTheMiddleRows() {
        // 800x920 of graticule with one parallel, 42 N, on the middle row 460.
        double centre = mercatorY(42), half = 0.75 * (mercatorY(43) - centre);
        RadarFragment.url = "https://radar-geowebcache.protezionecivile.it/service/wms?service=WMS&request=GetMap"
                + "&layers=radar%3Aregioni&format=image%2Fpng&transparent=true&width=800&height=920&srs=EPSG%3A3857&bbox="
                + mercatorX(-10.3) + "," + (centre - half) + "," + mercatorX(-2.3) + "," + (centre + half);

        // Type 0 subtype 1 is not warped.
        Bitmap plain = (Bitmap) RadarFragment.fetchFrame(context, "", 0, 1)[1];
        // lineRow finds the drawn parallel as the most opaque pixel of column 400, the image's
        // horizontal middle.
        int row = lineRow(plain, 400);
        // The found row is the failure message; one pixel of slack allows for rounding.
        assertTrue(String.valueOf(row), Math.abs(row - 460) <= 1);

        // The wave moves vertex row 2 down by 27 pixels.
        Bitmap wave = (Bitmap) RadarFragment.fetchFrame(context, "", 0, 0)[1];
        assertEquals(800, wave.getWidth());
        assertEquals(920, wave.getHeight());
        // The parallel in column 400 must sit at the plain row plus 27, within one pixel, while
        // the size stays 800 by 920.
        assertTrue(String.valueOf(lineRow(wave, 400)), Math.abs(lineRow(wave, 400) - (row + 27)) <= 1);

        // The bend puts the image's centre (400, 460) at (380, 457).
        Bitmap bend = (Bitmap) RadarFragment.fetchFrame(context, "", 3, 0)[1];
        assertEquals(800, bend.getWidth());
        // The bend is measured at column 380, where the centre lands, with two pixels of slack.
        assertTrue(String.valueOf(lineRow(bend, 380)), Math.abs(lineRow(bend, 380) - 457) <= 2);
    }

    @Test
    public void jpegEoiFixStreamAddsAMissingEndMarkerOnce() throws IOException {
        // readAll reads three bytes at a time, so this stream arrives as 3 then 1 bytes, and the
        // added byte must follow the source's end rather than each chunk.
        byte[] cut = {(byte) 0xff, (byte) 0xd8, 1, 2};
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xd9}, readAll(new RadarFragment.JpegEoiFixStream(new ByteArrayInputStream(cut))));
        // A stream already ending in FF D9 passes through unchanged, so the marker is not doubled.
        byte[] whole = {(byte) 0xff, (byte) 0xd8, 1, (byte) 0xff, (byte) 0xd9};
        assertArrayEquals(whole, readAll(new RadarFragment.JpegEoiFixStream(new ByteArrayInputStream(whole))));

        // A source that never skips: skip reads instead, and stops at the end.
        InputStream stalling = new FilterInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5})) {
            @Override
            public long skip(long n) {
                return 0;
            }
        };
        RadarFragment.JpegEoiFixStream in = new RadarFragment.JpegEoiFixStream(stalling);
        // The source's skip returns 0, so these 3 come from reading; skipping 10 with two bytes
        // left returns 2.
        assertEquals(3, in.skip(3));
        assertEquals(2, in.skip(10));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[3];
        for (int n; (n = in.read(buffer, 0, buffer.length)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The row of the most opaque pixel of column x, between rows 300 and 620. */
    private static int lineRow(Bitmap bitmap, int x) {
        assertNotNull(bitmap);
        int best = -1, alpha = 0;
        for (int y = 300; y < 620; y++) {
            int a = Color.alpha(bitmap.getPixel(x, y));
            if (a > alpha) {
                alpha = a;
                best = y;
            }
        }
        return best;
    }

    private static double mercatorX(double lon) {
        return Math.toRadians(lon) * EARTH_RADIUS;
    }

    private static double mercatorY(double lat) {
        // The log of tan(pi/4 + lat/2), times the radius: at 0 degrees tan(pi/4) is 1 and y is 0,
        // and y grows faster than latitude toward the poles.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH_RADIUS;
    }
}
