// Stand-in for the app's server and the third-party weather/radar hosts: the /ext/HOST/PATH answers of the hosts the code calls.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The third-party hosts, reached through stubserver.protocol.https.Handler as /ext/HOST/PATH?QUERY.
 * Any other host or path answers 404.
 */
final class ExtHosts {

    private static final Pattern BV_DATE = Pattern.compile("BV_DATE:'(\\d{4})-(\\d{2})-(\\d{2})'");

    static StubServer.Response answer(StubServer server, String method, String hostAndPath, String rawQuery) {
        int slash = hostAndPath.indexOf('/');
        String host = (slash < 0 ? hostAndPath : hostAndPath.substring(0, slash)).toLowerCase(Locale.ROOT);
        String path = slash < 0 ? "/" : hostAndPath.substring(slash);
        // Query names are read in lower case: WMS names are case-insensitive, the others are lower case.
        Map<String, String> q = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : StubServer.parseForm(rawQuery).entrySet())
            q.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());

        if (host.equals("api.openweathermap.org"))
            return WeatherApi.answer(path, q, server.weatherNow());
        if (host.equals("maps.googleapis.com") && path.equals("/maps/api/geocode/json"))
            return Places.geocode(q);
        if (server.radarImagesBroken() && (host.equals("radar-geowebcache.protezionecivile.it") || host.equals("tilecache.rainviewer.com")))
            return new StubServer.Response(200, "text/html; charset=utf-8", "<html><body>Service unavailable</body></html>\n".getBytes(StandardCharsets.UTF_8));
        if (host.equals("radar-geowebcache.protezionecivile.it") && path.equals("/service/wms"))
            return radarWms(q);
        if (host.equals("www.protezionecivile.gov.it") && path.equals("/mapViewerPR/OL4JSFProxy/wms"))
            return bulletinWms(server, q);
        if (host.equals("tilecache.rainviewer.com") && path.startsWith("/v2/radar/"))
            return rainviewer(path.substring("/v2/radar/".length()));
        if (host.equals("raw.githubusercontent.com") && path.startsWith("/pcm-dpc/DPC-Bollettini-Vigilanza-Meteorologica/master/files/"))
            return bulletinFile(server, path.substring(path.lastIndexOf('/') + 1));
        if (host.equals("eumetview.eumetsat.int") && path.equals("/static-images/MSG/RGB/NATURALCOLOR/CENTRALEUROPE/index.htm"))
            return satelliteIndex();
        if (host.equals("uploads.example") && path.startsWith("/Meteo/uploads/"))
            return server.photoFile(path.substring("/Meteo/uploads/".length()));
        return StubServer.notFound();
    }

    private static StubServer.Response png(byte[] png) {
        return new StubServer.Response(200, "image/png", png);
    }

    private static StubServer.Response wmsError(String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.1.1\">"
                + "<ServiceException code=\"" + code + "\">" + message + "</ServiceException></ServiceExceptionReport>\n";
        return new StubServer.Response(400, "application/vnd.ogc.se_xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** {minX, minY, maxX, maxY, width, height} of a GetMap request, or null. */
    private static double[] mapFrame(Map<String, String> q) {
        try {
            String[] b = q.get("bbox").split(",");
            int w = Integer.parseInt(q.get("width").trim());
            int h = Integer.parseInt(q.get("height").trim());
            if (b.length != 4 || w < 1 || h < 1 || w > 4096 || h > 4096)
                return null;
            return new double[]{Double.parseDouble(b[0]), Double.parseDouble(b[1]), Double.parseDouble(b[2]),
                    Double.parseDouble(b[3]), w, h};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The radar WMS: layer radar:regioni (places and graticule) and radar:vmi (rain at the TIME parameter). */
    private static StubServer.Response radarWms(Map<String, String> q) {
        if (!"GetMap".equalsIgnoreCase(q.get("request")))
            return wmsError("OperationNotSupported", "only GetMap");
        double[] f = mapFrame(q);
        if (f == null)
            return wmsError("InvalidParameterValue", "bbox, width and height are needed");
        String layers = q.get("layers") == null ? "" : q.get("layers");
        if (layers.equals("radar:regioni"))
            return png(RadarImages.placesPng(f[0], f[1], f[2], f[3], (int) f[4], (int) f[5]));
        // A comma-separated list of layers, which WMS GetMap allows, matches neither name here and
        // answers LayerNotDefined; only one layer per request is drawn.
        if (layers.equals("radar:vmi"))
            return png(RadarImages.rainPng(f[0], f[1], f[2], f[3], (int) f[4], (int) f[5], wmsTime(q.get("time"))));
        return wmsError("LayerNotDefined", layers);
    }

    /** TIME as 2024-06-15T14:20:00.000Z (epoch seconds); now when absent or unreadable. */
    private static long wmsTime(String time) {
        if (time != null) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The pattern ends at the seconds, so ".000Z" or any zone offset after them is not
            // read and every TIME counts as UTC, unlike ISO 8601, where an offset shifts the
            // instant.
            try {
                return f.parse(time.trim()).getTime() / 1000L;
            } catch (ParseException e) {
                // now
            }
        }
        return System.currentTimeMillis() / 1000L;
    }

    /** The bulletin map of BV_DATE; 404 when that day's bulletin file is absent. */
    private static StubServer.Response bulletinWms(StubServer server, Map<String, String> q) {
        if (!"GetMap".equalsIgnoreCase(q.get("request")))
            return wmsError("OperationNotSupported", "only GetMap");
        Matcher m = BV_DATE.matcher(q.get("viewparams") == null ? "" : q.get("viewparams"));
        double[] f = mapFrame(q);
        if (!m.find() || f == null)
            return wmsError("InvalidParameterValue", "viewparams BV_DATE, bbox, width and height are needed");
        String day = m.group(1) + m.group(2) + m.group(3);
        if (!server.hasBulletinFile(day))
            return StubServer.notFound();
        return png(RadarImages.alertZonesPng(f[0], f[1], f[2], f[3], (int) f[4], (int) f[5], day));
    }

    /** /v2/radar/TIME/SIZE/ZOOM/LAT/LON/COLOR/OPTIONS.png: a SIZE square of rain centred on LAT, LON. */
    private static StubServer.Response rainviewer(String rest) {
        String[] p = rest.split("/");
        // Only the ".png" ending of OPTIONS is checked and COLOR is never read, so every colour
        // scheme and option gives the same picture, unlike RainViewer, where the colour part picks
        // the palette.
        if (p.length != 7 || !p[6].endsWith(".png"))
            return StubServer.notFound();
        try {
            long time = Long.parseLong(p[0]);
            int size = Integer.parseInt(p[1]);
            int zoom = Integer.parseInt(p[2]);
            double lat = Double.parseDouble(p[3]);
            double lon = Double.parseDouble(p[4]);
            if (size < 1 || size > 4096 || zoom < 0 || zoom > 20)
                return StubServer.notFound();
            // The world is SIZE * 2^ZOOM pixels wide.
            double metresPerPixel = 2 * Math.PI * RadarImages.EARTH_RADIUS / (size * Math.pow(2, zoom));
            double cx = RadarImages.mercatorX(lon), cy = RadarImages.mercatorY(lat);
            double half = size * metresPerPixel / 2;
            return png(RadarImages.rainPng(cx - half, cy - half, cx + half, cy + half, size, size, time));
        } catch (NumberFormatException e) {
            return StubServer.notFound();
        }
    }

    /** yyyyMMdd.json: the day's alert zones when present (the client sends HEAD), else 404. */
    private static StubServer.Response bulletinFile(StubServer server, String name) {
        if (!name.matches("\\d{8}\\.json"))
            return StubServer.notFound();
        String day = name.substring(0, 8);
        if (!server.hasBulletinFile(day))
            return StubServer.notFound();
        StringBuilder b = new StringBuilder();
        b.append("{\"data\":\"").append(day, 0, 4).append('-').append(day, 4, 6).append('-').append(day, 6, 8)
                .append("\",\"zone\":[");
        boolean first = true;
        for (Places.City c : Places.all()) {
            if (!first)
                b.append(',');
            first = false;
            b.append("{\"nome\":\"").append(c.name.replace("\"", "\\\"")).append("\",\"regione\":\"")
                    .append(c.region.replace("\"", "\\\"")).append("\",\"livello\":\"")
                    .append(RadarImages.LEVEL_NAMES[RadarImages.alertLevel(day, c.id)]).append("\"}");
        }
        b.append("]}\n");
        return new StubServer.Response(200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The satellite index page: array_nom_imagen[n] = "yyyyMMdd_HHmm" of the last 15-minute images (UTC). */
    private static StubServer.Response satelliteIndex() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, -(c.get(Calendar.MINUTE) % 15) - 15);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder b = new StringBuilder();
        b.append("<html>\n<head>\n<title>MSG Natural Colour - Central Europe</title>\n<script type=\"text/javascript\">\n");
        b.append("var array_nom_imagen = new Array();\n");
        for (int i = 0; i < 8; i++) {
            b.append("array_nom_imagen[").append(i).append("]=\"").append(f.format(c.getTime())).append("\";\n");
            c.add(Calendar.MINUTE, -15);
        }
        b.append("</script>\n</head>\n<body>\n<p>MSG RGB Natural Colour</p>\n</body>\n</html>\n");
        return new StubServer.Response(200, "text/html; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private ExtHosts() {
    }
}
