// Stand-in for the app's server and the third-party weather/radar hosts: the HTTP server, its state and its test hooks.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

/**
 * The stand-in network server on 127.0.0.1:&lt;stub.port&gt; (8765 by default). It answers the app's
 * own endpoints (version, bulletin list, headlines, reports, photo upload, report, registration,
 * token) from its in-memory state, seeded from the files in /stubserver/data/, and the third-party
 * hosts under /ext/HOST/PATH (see ExtHosts). /admin/... drives the state over HTTP.
 *
 * The hooks (setVersion, addListLine, getTokens ...) act on the state directly in the instance that
 * runs the server; a handle returned when the port was already bound (another class loader or
 * process runs the server) sends the same calls to /admin/....
 */
public class StubServer {

    static final String DATA_DIR = "/stubserver/data/";
    static final Pattern TAB = Pattern.compile("\t");

    private static StubServer instance;

    private final int port;
    private final HttpServer server;

    // State, used only where server != null.
    private int version;
    private final List<String> listLines = new ArrayList<>();
    private final Map<String, String> headlines = new LinkedHashMap<>();
    private final List<String> reportLines = new ArrayList<>();
    private final List<Map<String, String>> receivedReports = new ArrayList<>();
    private final List<byte[]> photos = new ArrayList<>();
    private final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Set<String> bulletinFiles = new LinkedHashSet<>();
    private int nextReportId;
    private int weatherAgeHours;
    private boolean radarImagesBroken;
    private List<String> categories;

    private StubServer(int port, HttpServer server) {
        this.port = port;
        this.server = server;
    }

    /**
     * Starts the server once per JVM (per class loader). When the port is already bound, the
     * returned handle only knows the port and sends its hooks over HTTP.
     */
    public static synchronized StubServer ensureStarted() {
        if (instance != null)
            return instance;
        System.setProperty("java.awt.headless", "true");
        int port = Integer.getInteger("stub.port", 8765);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            instance = new StubServer(port, null);
            return instance;
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot listen on 127.0.0.1:" + port, e);
        }
        final StubServer s = new StubServer(port, http);
        s.reset();
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                s.serve(exchange);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        }));
        // Started from a daemon thread, so its dispatcher thread is a daemon too and the server does
        // not keep the JVM (a test run) alive; main() waits on its own.
        final HttpServer started = http;
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                started.start();
            }
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        instance = s;
        return s;
    }

    public int port() {
        return port;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = ensureStarted();
        if (s.server == null) {
            System.err.println("stub server: 127.0.0.1:" + s.port + " is already in use");
            System.exit(1);
        }
        System.out.println("stub server listening on http://127.0.0.1:" + s.port + "/");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ hooks

    /** Back to the seeded state: version, list and headlines, reports and their photos; nothing received. */
    public void reset() {
        if (server == null) {
            admin("POST", "/admin/reset", "");
            return;
        }
        synchronized (this) {
            listLines.clear();
            headlines.clear();
            reportLines.clear();
            receivedReports.clear();
            photos.clear();
            profiles.clear();
            tokens.clear();
            bulletinFiles.clear();
            nextReportId = 1;
            weatherAgeHours = 0;
            radarImagesBroken = false;
            version = Integer.parseInt(readTable("version.txt").get(0)[0].trim());
            seedBulletins();
            seedReports();
            Calendar day = Calendar.getInstance();
            bulletinFiles.add(compactDate(day.getTime()));
            day.add(Calendar.DATE, -1);
            bulletinFiles.add(compactDate(day.getTime()));
        }
    }

    /** Same as reset. */
    public void clearState() {
        reset();
    }

    /** The weather answers are made as of this many hours ago, as by a provider whose data lag (0 after reset). */
    public void setWeatherAge(int hours) {
        if (server == null) {
            admin("POST", "/admin/weather-age", String.valueOf(hours));
            return;
        }
        synchronized (this) {
            weatherAgeHours = hours;
        }
    }

    /** The weather answers' time, in unix seconds. */
    synchronized long weatherNow() {
        return System.currentTimeMillis() / 1000L - weatherAgeHours * 3600L;
    }

    /** The radar hosts (radar WMS, RainViewer) answer 200 with a page that is no image (off after reset). */
    public void setRadarImagesBroken(boolean broken) {
        if (server == null) {
            admin("POST", "/admin/radar-images-broken", broken ? "1" : "0");
            return;
        }
        synchronized (this) {
            radarImagesBroken = broken;
        }
    }

    synchronized boolean radarImagesBroken() {
        return radarImagesBroken;
    }

    public void setVersion(int v) {
        if (server == null) {
            admin("POST", "/admin/version", String.valueOf(v));
            return;
        }
        synchronized (this) {
            version = v;
        }
    }

    public int getVersion() {
        if (server == null)
            return Integer.parseInt(admin("GET", "/version.txt", null).trim());
        synchronized (this) {
            return version;
        }
    }

    /** Appends a tab-separated line to /list.txt; its headline is made from its page column. */
    public void addListLine(String line) {
        if (server == null) {
            admin("POST", "/admin/list", line);
            return;
        }
        synchronized (this) {
            listLines.add(line);
        }
    }

    /** Appends a list line and the headline served for its type and link. */
    public void addBulletin(String line, String headline) {
        if (server == null) {
            admin("POST", "/admin/list", "line=" + encode(line) + "&headline=" + encode(headline));
            return;
        }
        synchronized (this) {
            listLines.add(line);
            String[] t = TAB.split(line);
            if (t.length >= 3)
                headlines.put(t[1].trim() + "/" + t[2], headline);
        }
    }

    public List<String> getListLines() {
        if (server == null)
            return nonEmptyLines(admin("GET", "/list.txt", null));
        synchronized (this) {
            return new ArrayList<>(listLines);
        }
    }

    /** The lines of /reports.txt: the seeded reports, then those received. */
    public List<String> getReportLines() {
        if (server == null)
            return nonEmptyLines(admin("GET", "/reports.txt", null));
        synchronized (this) {
            return new ArrayList<>(reportLines);
        }
    }

    /** Appends a line to /reports.txt as it is given, well-formed or not. */
    public void addRawReportLine(String line) {
        if (server == null) {
            admin("POST", "/admin/report-line", line);
            return;
        }
        synchronized (this) {
            reportLines.add(line);
        }
    }

    /** The forms received by POST /report, every field as sent. */
    public List<Map<String, String>> getReports() {
        if (server == null) {
            List<Map<String, String>> res = new ArrayList<>();
            for (String l : nonEmptyLines(admin("GET", "/admin/reports", null)))
                res.add(parseForm(l));
            return res;
        }
        synchronized (this) {
            List<Map<String, String>> res = new ArrayList<>();
            for (Map<String, String> m : receivedReports)
                res.add(new LinkedHashMap<>(m));
            return res;
        }
    }

    /** Registered profiles by e-mail, every field as sent. */
    public Map<String, Map<String, String>> getProfiles() {
        if (server == null) {
            Map<String, Map<String, String>> res = new LinkedHashMap<>();
            for (String l : nonEmptyLines(admin("GET", "/admin/profiles", null))) {
                String[] t = l.split("\t", 2);
                res.put(decode(t[0]), parseForm(t.length > 1 ? t[1] : ""));
            }
            return res;
        }
        synchronized (this) {
            Map<String, Map<String, String>> res = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, String>> e : profiles.entrySet())
                res.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
            return res;
        }
    }

    /** Registered push tokens, each with the app version sent along. */
    public Map<String, String> getTokens() {
        if (server == null) {
            Map<String, String> res = new LinkedHashMap<>();
            for (String l : nonEmptyLines(admin("GET", "/admin/tokens", null))) {
                String[] t = l.split("\t", 2);
                res.put(decode(t[0]), t.length > 1 ? decode(t[1]) : "");
            }
            return res;
        }
        synchronized (this) {
            return new LinkedHashMap<>(tokens);
        }
    }

    /** How many photos the server holds (seeded and uploaded); photo n is /photos/n.jpg. */
    public int getPhotoCount() {
        if (server == null)
            return Integer.parseInt(admin("GET", "/admin/photos", null).trim());
        synchronized (this) {
            return photos.size();
        }
    }

    /**
     * Makes the bulletin file of a day (yyyyMMdd) present or absent for the HEAD check and the
     * bulletin map; today's and yesterday's are present after a reset.
     */
    public void setBulletinFile(String yyyyMMdd, boolean present) {
        if (server == null) {
            admin("POST", "/admin/bulletin-file", "date=" + encode(yyyyMMdd) + "&present=" + (present ? "1" : "0"));
            return;
        }
        synchronized (this) {
            if (present)
                bulletinFiles.add(yyyyMMdd);
            else
                bulletinFiles.remove(yyyyMMdd);
        }
    }

    /** Removes today's bulletin file, so the client falls back a day. */
    public void removeTodayBulletinFile() {
        setBulletinFile(compactDate(new Date()), false);
    }

    synchronized boolean hasBulletinFile(String yyyyMMdd) {
        return bulletinFiles.contains(yyyyMMdd);
    }

    synchronized byte[] photo(int n) {
        return (n >= 1 && n <= photos.size()) ? photos.get(n - 1) : null;
    }

    // ------------------------------------------------------------------ seed

    private void seedBulletins() {
        Date now = new Date();
        int n = 0;
        for (String[] row : readTable("bulletins.tsv")) {
            if (row.length < 8)
                continue;
            n++;
            Date date = new Date(now.getTime() - (long) (Double.parseDouble(row[0]) * 3600000L));
            Calendar next = Calendar.getInstance();
            next.setTime(date);
            next.add(Calendar.DATE, 1);
            String type = row[1].trim();
            String iso = isoDateTime(date);
            String link = "b" + n + "-" + new SimpleDateFormat("yyyyMMddHHmm", Locale.ITALY).format(date) + ".html";
            StringBuilder line = new StringBuilder();
            line.append(iso).append('\t').append(type).append('\t').append(link).append('\t').append(iso)
                    .append('\t').append(row[2]).append('\t').append(row[3]);
            if (row[4].length() > 0)
                line.append('\t').append(row[4]).append('\t').append(row[5]).append('\t').append(row[6]);
            String dayFormat = "dd/MM/yyyy";
            String headline = row[7]
                    .replace("{date}", new SimpleDateFormat(dayFormat, Locale.ITALY).format(date))
                    .replace("{next}", new SimpleDateFormat(dayFormat, Locale.ITALY).format(next.getTime()))
                    .replace("{file}", compactDate(date));
            listLines.add(line.toString());
            headlines.put(type + "/" + link, headline);
        }
    }

    private void seedReports() {
        Date now = new Date();
        for (String[] row : readTable("reports.tsv")) {
            if (row.length < 7)
                continue;
            Date date = new Date(now.getTime() - (long) (Double.parseDouble(row[0]) * 3600000L));
            int mask = Integer.parseInt(row[1].trim());
            String photoFile = "";
            if (row[6].trim().equals("1")) {
                photos.add(RadarImages.photoJpeg(nextReportId, mask));
                photoFile = photos.size() + ".jpg";
            }
            addReportLine(mask, Integer.parseInt(row[2].trim()), Double.parseDouble(row[3]), Double.parseDouble(row[4]),
                    row[5], date, photoFile);
        }
    }

    /**
     * One /reports.txt line as ReportDownloader reads it: id, the 12 flags of bits 0-11, strength,
     * lat, lon, user, date, the place in three columns (city, (province), region) and, when there is
     * one, the photo's file name under the uploads folder.
     */
    private void addReportLine(int mask, int strength, double lat, double lon, String user, Date date, String photoFile) {
        StringBuilder b = new StringBuilder();
        b.append(nextReportId++);
        for (int i = 0; i < 12; i++)
            b.append('\t').append((mask >> i) & 1);
        Places.City c = Places.nearest(lat, lon);
        b.append('\t').append(strength)
                .append('\t').append(String.format(Locale.ROOT, "%.5f", lat))
                .append('\t').append(String.format(Locale.ROOT, "%.5f", lon))
                .append('\t').append(oneLine(user))
                .append('\t').append(isoDateTime(date))
                .append('\t').append(c.name).append('\t').append("(" + c.province + ")").append('\t').append(c.region);
        if (photoFile.length() > 0)
            b.append('\t').append(photoFile);
        reportLines.add(b.toString());
    }

    // ------------------------------------------------------------------ HTTP

    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static Response text(int status, String s) {
        return new Response(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Response text(String s) {
        return text(200, s);
    }

    static Response notFound() {
        return text(404, "not found\n");
    }

    private void serve(HttpExchange ex) throws IOException {
        Response r;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/ext/"))
                r = ExtHosts.answer(this, method, decode(path.substring(5)), query);
            else
                r = own(method, decode(path), query == null ? "" : query, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = text(500, "error: " + e + "\n");
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(r.status, -1);
        } else {
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(r.body);
            out.close();
        }
        ex.close();
    }

    /** The app's own endpoints and /admin/.... */
    private Response own(String method, String path, String query, byte[] body) {
        boolean post = method.equals("POST");
        if (path.equals("/version.txt"))
            return text(getVersion() + "\n");
        if (path.equals("/list.txt"))
            return text(joinLines(getListLines()));
        if (path.equals("/reports.txt"))
            return text(joinLines(getReportLines()));
        if (path.startsWith("/headline/"))
            return headline(path.substring("/headline/".length()));
        if (path.startsWith("/photos/"))
            return photoFile(path.substring("/photos/".length()));
        if (post && path.equals("/upload"))
            return upload(formOf(query, new byte[0]).get("email"), body);
        if (post && path.equals("/report"))
            return report(formOf(query, body));
        if (post && path.equals("/register"))
            return register(formOf(query, body));
        if (post && path.equals("/unregister"))
            return unregister(formOf(query, body));
        if (post && path.equals("/token"))
            return token(formOf(query, body));
        if (path.startsWith("/admin/"))
            return admin(method, path.substring("/admin/".length()), query, body);
        return notFound();
    }

    private synchronized Response headline(String typeAndLink) {
        String h = headlines.get(typeAndLink);
        if (h != null)
            return new Response(200, "text/html; charset=utf-8", h.getBytes(StandardCharsets.UTF_8));
        // A line added without a headline gets one made from its page column.
        for (String line : listLines) {
            String[] t = TAB.split(line);
            if (t.length >= 6 && typeAndLink.equals(t[1].trim() + "/" + t[2]))
                return new Response(200, "text/html; charset=utf-8", ("<b>" + t[4] + "</b><br/>" + t[0]).getBytes(StandardCharsets.UTF_8));
        }
        return notFound();
    }

    Response photoFile(String name) {
        if (!name.endsWith(".jpg"))
            return notFound();
        byte[] jpeg;
        try {
            jpeg = photo(Integer.parseInt(name.substring(0, name.length() - 4)));
        } catch (NumberFormatException e) {
            return notFound();
        }
        return jpeg == null ? notFound() : new Response(200, "image/jpeg", jpeg);
    }

    /**
     * Body: the raw JPEG. Answers "0" and the photo's URL, or a negative code: -5 the e-mail is not
     * registered, -3 the body is empty or not a JPEG.
     */
    private Response upload(String email, byte[] body) {
        if (!isRegistered(email))
            return text("-5\n");
        if (body.length < 2 || (body[0] & 0xff) != 0xff || (body[1] & 0xff) != 0xd8)
            return text("-3\n");
        int n;
        synchronized (this) {
            photos.add(body);
            n = photos.size();
        }
        return text("0\nhttp://localhost:" + port + "/photos/" + n + ".jpg\n");
    }

    /**
     * Form: email, lat, lon, strength, image, types, date (and answers). Stores the form, appends its
     * line to /reports.txt and answers "0"; "-3" when the e-mail is not registered, "-1" when lat or
     * lon is missing or not a number.
     * types is a number (the bit mask), a comma list of twelve 0/1 flags in the check-box order,
     * or a comma list of condition names (data/categories.txt order); without types, answers (0/1
     * flags) is read.
     */
    private Response report(Map<String, String> form) {
        if (!isRegistered(form.get("email")))
            return text("-3\n");
        double lat, lon;
        try {
            lat = Double.parseDouble(form.get("lat").trim());
            lon = Double.parseDouble(form.get("lon").trim());
        } catch (RuntimeException e) {
            return text("-1\n");
        }
        String types = form.get("types");
        int mask = (types != null && types.trim().length() > 0) ? typesMask(types) : typesMask(form.get("answers"));
        int strength = 0;
        try {
            strength = Integer.parseInt(form.get("strength").trim());
        } catch (RuntimeException e) {
            // no strength sent: the lowest
        }
        String image = form.get("image");
        String photoFile = (image == null || image.trim().length() == 0) ? "" : image.substring(image.lastIndexOf('/') + 1).trim();
        synchronized (this) {
            receivedReports.add(form);
            addReportLine(mask, strength, lat, lon, reporterName(form.get("email")), parseDate(form.get("date")), photoFile);
        }
        return text("0\n");
    }

    private int typesMask(String types) {
        if (types == null)
            return 0;
        String t = types.trim();
        if (t.length() == 0)
            return 0;
        if (t.matches("\\d+"))
            return Integer.parseInt(t);
        String[] parts = t.split(",");
        boolean flags = parts.length > 1;
        for (String p : parts)
            flags &= p.trim().equals("0") || p.trim().equals("1");
        int mask = 0;
        for (int i = 0; i < parts.length; i++) {
            if (flags) {
                if (parts[i].trim().equals("1"))
                    mask |= 1 << i;
            } else {
                int bit = categoryIndex(parts[i]);
                if (bit >= 0)
                    mask |= 1 << bit;
            }
        }
        return mask;
    }

    private synchronized int categoryIndex(String name) {
        if (categories == null) {
            categories = new ArrayList<>();
            for (String[] row : readTable("categories.txt"))
                categories.add(normalName(row[0]));
        }
        return categories.indexOf(normalName(name));
    }

    private static String normalName(String s) {
        return s.trim().toLowerCase(Locale.ITALY).replace(' ', '_');
    }

    /** The name shown for a report: the registered profile's name and surname initial, else the e-mail's user part. */
    private synchronized String reporterName(String email) {
        Map<String, String> p = profiles.get(email.trim().toLowerCase(Locale.ROOT));
        if (p != null) {
            String name = firstOf(p, "name", "nome");
            String surname = firstOf(p, "surname", "cognome");
            if (name.length() > 0)
                return surname.length() > 0 ? name + " " + surname.substring(0, 1).toUpperCase(Locale.ITALY) + "." : name;
        }
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at).trim() : email.trim();
    }

    private static String firstOf(Map<String, String> m, String... keys) {
        for (String k : keys) {
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (e.getKey().equalsIgnoreCase(k) && e.getValue().trim().length() > 0)
                    return e.getValue().trim();
            }
        }
        return "";
    }

    private synchronized boolean isRegistered(String email) {
        return email != null && profiles.containsKey(email.trim().toLowerCase(Locale.ROOT));
    }

    /** "0" for a new e-mail, "1" for a known one (profile replaced), "-1" without e-mail. */
    private synchronized Response register(Map<String, String> form) {
        String email = form.get("email");
        if (email == null || email.trim().length() == 0)
            return text("-1\n");
        String key = email.trim().toLowerCase(Locale.ROOT);
        boolean known = profiles.containsKey(key);
        profiles.put(key, form);
        return text(known ? "1\n" : "0\n");
    }

    /** "0" (the profile, if any, is removed), "-1" without e-mail. */
    private synchronized Response unregister(Map<String, String> form) {
        String email = form.get("email");
        if (email == null || email.trim().length() == 0)
            return text("-1\n");
        profiles.remove(email.trim().toLowerCase(Locale.ROOT));
        return text("0\n");
    }

    /** "0" with the token stored with its version, "-1" without token. */
    private synchronized Response token(Map<String, String> form) {
        String token = form.get("token");
        if (token == null || token.trim().length() == 0)
            return text("-1\n");
        String v = form.get("version");
        tokens.put(token.trim(), v == null ? "" : v.trim());
        return text("0\n");
    }

    /**
     * POST /admin/version (body: the number), /admin/list (body: a tab-separated line, or the form
     * line=...&amp;headline=...), /admin/report-line (body: a /reports.txt line), /admin/reset,
     * /admin/bulletin-file (form date=yyyyMMdd|today|yesterday, present=0|1),
     * /admin/radar-images-broken (body: 1 or 0); GET /admin/tokens,
     * /admin/reports, /admin/profiles, /admin/photos.
     */
    private Response admin(String method, String what, String query, byte[] body) {
        String b = new String(body, StandardCharsets.UTF_8);
        if (method.equals("POST")) {
            if (what.equals("version")) {
                try {
                    setVersion(Integer.parseInt(b.trim()));
                } catch (NumberFormatException e) {
                    return text(400, "version: a number\n");
                }
                return text("0\n");
            }
            if (what.equals("list")) {
                String raw = b.replaceAll("[\r\n]+$", "");
                if (raw.indexOf('\t') >= 0) {
                    addListLine(raw);
                } else {
                    Map<String, String> f = formOf(query, body);
                    if (f.get("line") == null)
                        return text(400, "list: a tab-separated line, or line=...&headline=...\n");
                    if (f.get("headline") != null)
                        addBulletin(f.get("line"), f.get("headline"));
                    else
                        addListLine(f.get("line"));
                }
                return text("0\n");
            }
            if (what.equals("weather-age")) {
                try {
                    setWeatherAge(Integer.parseInt(b.trim()));
                } catch (NumberFormatException e) {
                    return text(400, "weather-age: a number of hours\n");
                }
                return text("0\n");
            }
            if (what.equals("radar-images-broken")) {
                setRadarImagesBroken(b.trim().equals("1"));
                return text("0\n");
            }
            if (what.equals("report-line")) {
                addRawReportLine(b.replaceAll("[\r\n]+$", ""));
                return text("0\n");
            }
            if (what.equals("reset")) {
                reset();
                return text("0\n");
            }
            if (what.equals("bulletin-file")) {
                Map<String, String> f = formOf(query, body);
                String date = f.get("date") == null ? "today" : f.get("date");
                Calendar c = Calendar.getInstance();
                if (date.equals("yesterday"))
                    c.add(Calendar.DATE, -1);
                if (date.equals("today") || date.equals("yesterday"))
                    date = compactDate(c.getTime());
                setBulletinFile(date, "1".equals(f.get("present")));
                return text("0\n");
            }
            return notFound();
        }
        StringBuilder s = new StringBuilder();
        if (what.equals("tokens")) {
            for (Map.Entry<String, String> e : getTokens().entrySet())
                s.append(encode(e.getKey())).append('\t').append(encode(e.getValue())).append('\n');
        } else if (what.equals("reports")) {
            for (Map<String, String> m : getReports())
                s.append(formText(m)).append('\n');
        } else if (what.equals("profiles")) {
            for (Map.Entry<String, Map<String, String>> e : getProfiles().entrySet())
                s.append(encode(e.getKey())).append('\t').append(formText(e.getValue())).append('\n');
        } else if (what.equals("photos")) {
            s.append(getPhotoCount()).append('\n');
        } else {
            return notFound();
        }
        return text(s.toString());
    }

    /** A hook of a handle without the server: the same call over HTTP. */
    private String admin(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", port, path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            if (c.getResponseCode() != 200)
                throw new IllegalStateException("stub server: " + method + " " + path + " -> " + c.getResponseCode());
            InputStream in = c.getInputStream();
            String res = new String(readAll(in), StandardCharsets.UTF_8);
            in.close();
            return res;
        } catch (IOException e) {
            throw new IllegalStateException("stub server: " + method + " " + path, e);
        }
    }

    // ------------------------------------------------------------------ helpers

    static String readResource(String name) {
        InputStream in = StubServer.class.getResourceAsStream(DATA_DIR + name);
        if (in == null)
            throw new IllegalStateException("stub server: missing class-path resource " + DATA_DIR + name);
        try {
            try {
                return new String(readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of a tab-separated data file, without comment (#) and empty lines. */
    static List<String[]> readTable(String name) {
        List<String[]> rows = new ArrayList<>();
        try {
            BufferedReader r = new BufferedReader(new java.io.StringReader(readResource(name)));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().length() == 0 || line.startsWith("#"))
                    continue;
                rows.add(line.split("\t", -1));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Form fields of the query and, for a form body, of the body; a repeated field keeps its values joined by commas. */
    static Map<String, String> formOf(String query, byte[] body) {
        Map<String, String> m = parseForm(query);
        m.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        return m;
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null)
            return m;
        for (String pair : s.split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)).trim();
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (k.endsWith("[]"))
                k = k.substring(0, k.length() - 2);
            m.put(k, m.containsKey(k) ? m.get(k) + "," + v : v);
        }
        return m;
    }

    static String formText(Map<String, String> m) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (b.length() > 0)
                b.append('&');
            b.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return b.toString();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> nonEmptyLines(String s) {
        List<String> res = new ArrayList<>();
        for (String l : s.split("\n")) {
            if (l.length() > 0)
                res.add(l);
        }
        return res;
    }

    private static String joinLines(List<String> lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines)
            b.append(l).append('\n');
        return b.toString();
    }

    private static String oneLine(String s) {
        return s.replaceAll("[\t\r\n]+", " ");
    }

    static String isoDateTime(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(d);
    }

    static String compactDate(Date d) {
        return new SimpleDateFormat("yyyyMMdd", Locale.ITALY).format(d);
    }

    /** A report's date: "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", or epoch seconds/milliseconds; now when absent. */
    private static Date parseDate(String s) {
        if (s == null || s.trim().length() == 0)
            return new Date();
        String t = s.trim();
        if (t.matches("\\d+")) {
            long v = Long.parseLong(t);
            return new Date(v > 100000000000L ? v : v * 1000L);
        }
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            try {
                return new SimpleDateFormat(f, Locale.ITALY).parse(t);
            } catch (ParseException e) {
                // next format
            }
        }
        return new Date();
    }
}
