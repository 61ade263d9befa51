// Stand-in for the app's server and the third-party weather/radar hosts: the Italian places of data/cities.tsv, and the geocoding service that finds them by name.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The places the stand-in knows: the weather answers pick a city by id or by nearest coordinates,
 * the reports name the nearest city, the radar layers mark them, and the geocoding answers
 * (maps.googleapis.com/maps/api/geocode/json, what Android's Geocoder asks under the test runner)
 * find them by name, province or region.
 */
final class Places {

    static final class City {
        final long id;
        final String name;
        final String province;
        final String region;
        final double lat;
        final double lon;

        City(long id, String name, String province, String region, double lat, double lon) {
            this.id = id;
            this.name = name;
            this.province = province;
            this.region = region;
            this.lat = lat;
            this.lon = lon;
        }
    }

    private static List<City> cities;

    static synchronized List<City> all() {
        if (cities == null) {
            List<City> list = new ArrayList<>();
            for (String[] row : StubServer.readTable("cities.tsv")) {
                if (row.length < 6)
                    continue;
                list.add(new City(Long.parseLong(row[0].trim()), row[1], row[2], row[3],
                        Double.parseDouble(row[4]), Double.parseDouble(row[5])));
            }
            cities = Collections.unmodifiableList(list);
        }
        return cities;
    }

    static City byId(long id) {
        for (City c : all()) {
            if (c.id == id)
                return c;
        }
        return null;
    }

    static City nearest(double lat, double lon) {
        City best = null;
        double bestKm = Double.MAX_VALUE;
        for (City c : all()) {
            double km = distanceKm(lat, lon, c.lat, c.lon);
            if (km < bestKm) {
                bestKm = km;
                best = c;
            }
        }
        return best;
    }

    /**
     * The places whose name, province and region hold a word starting with each word of the query
     * ("Italia" aside): the ones whose name starts with the query first, then by name.
     */
    static List<City> byName(String query) {
        List<String> words = new ArrayList<>();
        for (String w : plain(query).split("[^a-z0-9]+")) {
            if (w.length() > 0 && !w.equals("italia") && !w.equals("italy"))
                words.add(w);
        }
        List<City> first = new ArrayList<>(), others = new ArrayList<>();
        if (words.isEmpty())
            return first;
        String q = plain(query).trim();
        for (City c : all()) {
            String[] own = plain(c.name + " " + c.province + " " + c.region).split("[^a-z0-9]+");
            boolean all = true;
            for (String w : words) {
                boolean found = false;
                for (String o : own)
                    found |= o.startsWith(w);
                all &= found;
            }
            if (all)
                (plain(c.name).startsWith(q) ? first : others).add(c);
        }
        Collections.sort(first, (a, b) -> a.name.compareTo(b.name));
        Collections.sort(others, (a, b) -> a.name.compareTo(b.name));
        first.addAll(others);
        return first;
    }

    /** Lower case without accents. */
    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * The geocoding answer for address=...: status OK with the places found (formatted address and
     * location), ZERO_RESULTS, or INVALID_REQUEST without an address.
     */
    static StubServer.Response geocode(Map<String, String> q) {
        String address = q.get("address");
        StringBuilder b = new StringBuilder("{\"results\":[");
        String status;
        if (address == null || address.trim().length() == 0) {
            status = "INVALID_REQUEST";
        } else {
            List<City> found = byName(address);
            for (int i = 0; i < found.size(); i++) {
                City c = found.get(i);
                if (i > 0)
                    b.append(',');
                b.append("{\"formatted_address\":\"").append(c.name.replace("\"", "\\\"")).append(' ').append(c.province)
                        .append(", Italia\",\"geometry\":{\"location\":{\"lat\":").append(c.lat).append(",\"lng\":")
                        .append(c.lon).append("}}}");
            }
            status = found.isEmpty() ? "ZERO_RESULTS" : "OK";
        }
        b.append("],\"status\":\"").append(status).append("\"}");
        return new StubServer.Response(200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Places() {
    }
}
