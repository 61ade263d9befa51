// Stand-in for the app's server and the third-party weather/radar hosts: the Italian places of data/cities.tsv.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The places the stand-in knows: the weather answers pick a city by id or by nearest coordinates,
 * the reports name the nearest city, and the radar layers mark them.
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

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Places() {
    }
}
