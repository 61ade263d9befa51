// Stand-in for the app's server and the third-party weather/radar hosts: the radar, map and photo images.
package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Images drawn from the request. Coordinates are web Mercator metres (EPSG:3857 / 900913). The rain
 * field is a set of showers that drift east with time, so the same place and time always give the
 * same picture and another bbox or time another one.
 */
final class RadarImages {

    static final double EARTH_RADIUS = 6378137.0;
    static final String[] LEVEL_NAMES = {"verde", "gialla", "arancione", "rossa"};

    private static final int SHOWERS = 22;
    // The area the showers move in: longitude -2..26, latitude 30..50.
    private static final double AREA_MIN_X = mercatorX(-2), AREA_MAX_X = mercatorX(26);
    private static final double AREA_MIN_Y = mercatorY(30), AREA_MAX_Y = mercatorY(50);

    static double mercatorX(double lon) {
        return Math.toRadians(lon) * EARTH_RADIUS;
    }

    static double mercatorY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH_RADIUS;
    }

    /** A number in [0, 1) fixed by the arguments. */
    static double unit(long a, long b, long c) {
        long x = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL + c * 0x165667B19E3779F9L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x = x ^ (x >>> 31);
        return (x >>> 11) * 0x1.0p-53;
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rain on a transparent background for the bbox at the given time (epoch seconds). */
    static byte[] rainPng(double minX, double minY, double maxX, double maxY, int width, int height, long time) {
        double areaW = AREA_MAX_X - AREA_MIN_X, areaH = AREA_MAX_Y - AREA_MIN_Y;
        double[] sx = new double[SHOWERS], sy = new double[SHOWERS], sr = new double[SHOWERS], sp = new double[SHOWERS];
        for (int i = 0; i < SHOWERS; i++) {
            // 8-18 m/s towards the east, a little north or south; 40-150 km wide, pulsing over six hours.
            double vx = 8 + unit(i, 3, 0) * 10;
            double vy = (unit(i, 4, 0) - 0.5) * 6;
            sx[i] = AREA_MIN_X + floorMod(unit(i, 1, 0) * areaW + vx * time, areaW);
            sy[i] = AREA_MIN_Y + floorMod(unit(i, 2, 0) * areaH + vy * time, areaH);
            double pulse = 0.8 + 0.2 * Math.sin(time / 21600.0 * 2 * Math.PI + i);
            sr[i] = (40000 + unit(i, 5, 0) * 110000) * 1.3 * pulse;
            sp[i] = 0.55 + unit(i, 6, 0) * 0.9;
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        double dx = (maxX - minX) / width, dy = (maxY - minY) / height;
        for (int py = 0; py < height; py++) {
            double y = maxY - (py + 0.5) * dy;
            for (int px = 0; px < width; px++) {
                double x = minX + (px + 0.5) * dx;
                double v = 0;
                for (int i = 0; i < SHOWERS; i++) {
                    double ex = x - sx[i], ey = y - sy[i];
                    double d2 = (ex * ex + ey * ey) / (sr[i] * sr[i]);
                    if (d2 < 9)
                        v += sp[i] * Math.exp(-d2);
                }
                if (v < 0.15)
                    continue;
                v *= 0.8 + 0.2 * Math.sin(x / 23000.0 + time / 900.0) * Math.cos(y / 17000.0 - time / 1300.0);
                img.setRGB(px, py, rainColour(v));
            }
        }
        return encode(img, "png");
    }

    private static double floorMod(double a, double m) {
        double r = a % m;
        return r < 0 ? r + m : r;
    }

    private static int rainColour(double v) {
        if (v < 0.15)
            return 0;
        if (v < 0.3)
            return 0xA09ECAE1;
        if (v < 0.5)
            return 0xC83182BD;
        if (v < 0.7)
            return 0xC831A354;
        if (v < 0.9)
            return 0xC8FFD700;
        if (v < 1.1)
            return 0xC8FF8C00;
        return 0xC8E31A1C;
    }

    /** The places layer: a one-degree graticule and a dot for each place of cities.tsv, transparent elsewhere. */
    static byte[] placesPng(double minX, double minY, double maxX, double maxY, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double sx = width / (maxX - minX), sy = height / (maxY - minY);
        g.setColor(new Color(255, 255, 255, 70));
        g.setStroke(new BasicStroke(1f));
        for (int lon = -180; lon <= 180; lon++) {
            double px = (mercatorX(lon) - minX) * sx;
            if (px >= 0 && px <= width)
                g.draw(new Line2D.Double(px, 0, px, height));
        }
        for (int lat = -80; lat <= 80; lat++) {
            double py = (maxY - mercatorY(lat)) * sy;
            if (py >= 0 && py <= height)
                g.draw(new Line2D.Double(0, py, width, py));
        }
        for (Places.City c : Places.all()) {
            double px = (mercatorX(c.lon) - minX) * sx, py = (maxY - mercatorY(c.lat)) * sy;
            if (px < -4 || py < -4 || px > width + 4 || py > height + 4)
                continue;
            g.setColor(new Color(40, 40, 40, 200));
            g.fill(new Ellipse2D.Double(px - 3.5, py - 3.5, 7, 7));
            g.setColor(Color.WHITE);
            g.fill(new Ellipse2D.Double(px - 2, py - 2, 4, 4));
        }
        g.dispose();
        return encode(img, "png");
    }

    /** The alert level (0 green .. 3 red) of a place on a day (yyyyMMdd). */
    static int alertLevel(String day, long cityId) {
        double u = unit(Long.parseLong(day), cityId, 7);
        return u < 0.55 ? 0 : u < 0.80 ? 1 : u < 0.94 ? 2 : 3;
    }

    private static final Color[] LEVEL_COLOURS = {
            new Color(0, 176, 80, 150), new Color(255, 220, 0, 160), new Color(255, 128, 0, 170), new Color(230, 0, 0, 180)
    };

    /** The bulletin map of a day: a zone around each place coloured by its level, transparent elsewhere. */
    static byte[] alertZonesPng(double minX, double minY, double maxX, double maxY, int width, int height, String day) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double sx = width / (maxX - minX), sy = height / (maxY - minY);
        double r = 55000 * 1.3;
        for (int level = 0; level < 4; level++) {
            // Higher levels are drawn last, over the lower ones.
            g.setColor(LEVEL_COLOURS[level]);
            for (Places.City c : Places.all()) {
                if (alertLevel(day, c.id) != level)
                    continue;
                double x = mercatorX(c.lon), y = mercatorY(c.lat);
                g.fill(new Ellipse2D.Double((x - r - minX) * sx, (maxY - y - r) * sy, 2 * r * sx, 2 * r * sy));
            }
        }
        g.dispose();
        return encode(img, "png");
    }

    /**
     * A 640x480 JPEG for a seeded report: a sky by its conditions (grey with rain for bits 0, 1 and
     * 7, white flakes for bit 2, hail for bit 6; categories.txt names the bits) over hills shaped
     * by the seed.
     */
    static byte[] photoJpeg(int seed, int mask) {
        int w = 640, h = 480;
        boolean rain = (mask & (1 | 2 | 128)) != 0, snow = (mask & 4) != 0, hail = (mask & 64) != 0;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color top = rain || hail ? new Color(70, 75, 85) : snow ? new Color(190, 195, 205) : new Color(40, 110, 200);
        Color bottom = rain || hail ? new Color(140, 145, 150) : snow ? new Color(235, 235, 240) : new Color(170, 210, 245);
        g.setPaint(new GradientPaint(0, 0, top, 0, h * 0.65f, bottom));
        g.fillRect(0, 0, w, h);
        Path2D hills = new Path2D.Double();
        hills.moveTo(0, h);
        for (int x = 0; x <= w; x += 20)
            hills.lineTo(x, h * 0.62 + 40 * Math.sin(x / 90.0 + seed) + 25 * unit(seed, x, 1));
        hills.lineTo(w, h);
        hills.closePath();
        g.setColor(snow ? new Color(225, 230, 235) : new Color(60, 120, 50));
        g.fill(hills);
        if (rain) {
            g.setColor(new Color(200, 210, 230));
            g.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < 260; i++) {
                double x = unit(seed, i, 2) * w, y = unit(seed, i, 3) * h;
                g.draw(new Line2D.Double(x, y, x - 6, y + 18));
            }
        }
        if (snow || hail) {
            g.setColor(Color.WHITE);
            for (int i = 0; i < 220; i++) {
                double x = unit(seed, i, 4) * w, y = unit(seed, i, 5) * h, d = hail ? 5 : 3;
                g.fill(new Ellipse2D.Double(x, y, d, d));
            }
        }
        g.dispose();
        return encode(img, "jpg");
    }

    private RadarImages() {
    }
}
