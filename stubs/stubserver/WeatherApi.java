// Stand-in for the app's server and the third-party weather/radar hosts: the weather API's current weather and forecasts.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * /data/2.5/weather (by lat and lon, or id), /data/2.5/forecast/daily and /data/2.5/forecast (by id)
 * in the JSON shape of the real API (metric units, Italian descriptions). The place comes from
 * cities.tsv; every value follows from the place and the date, so a repeated call gives the same
 * answer and another place or day another one. As the real API does away from any place (out at
 * sea), the weather at coordinates farther than FAR_KM from every known place has id 0, an empty
 * name and no country.
 */
final class WeatherApi {

    private static final long DAY = 86400L, SLOT = 10800L;
    private static final double FAR_KM = 150;

    /**
     * Only id, lat, lon and cnt are read here, so no API key is checked and units and lang are
     * ignored. The real API answers 401 without a valid key, gives kelvin unless asked for metric,
     * and gives English descriptions unless asked for another language.
     */
    static StubServer.Response answer(String path, Map<String, String> q, long now) {
        if (!path.equals("/data/2.5/weather") && !path.equals("/data/2.5/forecast/daily") && !path.equals("/data/2.5/forecast"))
            return error(404, "Internal error");
        Places.City city;
        if (q.get("id") != null) {
            long id;
            try {
                id = Long.parseLong(q.get("id").trim());
            } catch (NumberFormatException e) {
                return error(400, q.get("id") + " is not a city ID");
            }
            city = Places.byId(id);
            if (city == null)
                return error(404, "city not found");
        } else if (q.get("lat") != null && q.get("lon") != null) {
            try {
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                city = Places.nearest(lat, lon);
                if (Places.distanceKm(lat, lon, city.lat, city.lon) > FAR_KM)
                    city = new Places.City(0, "", "", "", lat, lon);
            } catch (NumberFormatException e) {
                return error(400, "wrong latitude or longitude");
            }
        } else {
            return error(400, "Nothing to geocode");
        }
        String json;
        if (path.equals("/data/2.5/weather"))
            json = current(city, now);
        else if (path.equals("/data/2.5/forecast/daily"))
            json = daily(city, now, count(q.get("cnt"), 16, 7));
        else
            json = threeHourly(city, now, count(q.get("cnt"), 40, 40));
        return new StubServer.Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static int count(String cnt, int max, int otherwise) {
        try {
            int n = Integer.parseInt(cnt.trim());
            return (n >= 1 && n <= max) ? n : otherwise;
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static StubServer.Response error(int status, String message) {
        String json = "{\"cod\":\"" + status + "\",\"message\":\"" + message.replace("\"", "'") + "\"}";
        return new StubServer.Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ the weather of a place

    /** One day of a place: the basis of its daily entry and of its 3-hour entries. */
    private static final class Day {
        double tMin, tMax, wet, clouds, humidity, pressure, speed, deg, rain, snow;
        int code;
        long sunrise, sunset;
    }

    private static Day day(Places.City c, long epochDay) {
        Day d = new Day();
        // -1 in mid January, +1 in mid July
        double season = -Math.cos(2 * Math.PI * (epochDay - 14) / 365.2425);
        double mean = 14.5 + (43 - c.lat) * 0.8 + 8.5 * season + (RadarImages.unit(c.id, epochDay, 1) - 0.5) * 5;
        // Neighbouring places share half of their wetness.
        d.wet = 0.5 * RadarImages.unit(Math.round(c.lat), Math.round(c.lon) * 1000 + epochDay, 3)
                + 0.5 * RadarImages.unit(c.id, epochDay, 2);
        double range = 10 - 5 * d.wet;
        d.tMin = mean - range / 2;
        d.tMax = mean + range / 2;
        d.clouds = Math.max(0, Math.min(100, Math.round(d.wet * 115 - 15)));
        d.humidity = Math.round(45 + d.wet * 45 + RadarImages.unit(c.id, epochDay, 3) * 8);
        d.pressure = Math.round(1028 - d.wet * 25);
        d.speed = 1 + RadarImages.unit(c.id, epochDay, 4) * 5 + d.wet * 4;
        d.deg = Math.floor(RadarImages.unit(c.id, epochDay, 5) * 360);
        double w = d.wet;
        d.code = w < 0.30 ? 800 : w < 0.45 ? 801 : w < 0.55 ? 802 : w < 0.65 ? 803 : w < 0.72 ? 804
                : w < 0.80 ? 500 : w < 0.88 ? 501 : w < 0.94 ? (season > 0 ? 211 : 502) : 502;
        if (d.code >= 500 || d.code == 211) {
            double mm = Math.round((w - 0.68) * 60 * 100) / 100.0;
            if (d.tMax < 3) {
                d.code = w < 0.85 ? 600 : 601;
                d.snow = mm;
            } else {
                d.rain = mm;
            }
        } else if (d.code >= 803 && d.humidity > 85 && season < -0.3) {
            d.code = 741;
        }
        // Day length 9-15 hours around the local noon.
        double length = 12 - 3 * Math.cos(2 * Math.PI * (epochDay - 355) / 365.2425);
        double noon = 12 - c.lon / 15;
        d.sunrise = epochDay * DAY + Math.round((noon - length / 2) * 3600);
        d.sunset = epochDay * DAY + Math.round((noon + length / 2) * 3600);
        return d;
    }

    /** The temperature at a UTC hour of the day: lowest at 01, highest at 13. */
    private static double temperature(Day d, double hour) {
        return d.tMin + (d.tMax - d.tMin) * (1 + Math.cos(2 * Math.PI * (hour - 13) / 24)) / 2;
    }

    /** The condition of one 3-hour slot: a wet day rains in about half of its slots. */
    private static int slotCode(Places.City c, Day d, long slot) {
        boolean wet = d.code == 211 || d.code >= 500 && d.code < 700;
        if (!wet)
            return d.code;
        return RadarImages.unit(c.id, slot, 6) < 0.55 ? d.code : 804;
    }

    private static String weather(int code, boolean dayTime) {
        String main, description, icon;
        switch (code) {
            case 800: main = "Clear"; description = "cielo sereno"; icon = "01"; break;
            case 801: main = "Clouds"; description = "poche nuvole"; icon = "02"; break;
            case 802: main = "Clouds"; description = "nubi sparse"; icon = "03"; break;
            case 803: main = "Clouds"; description = "nubi irregolari"; icon = "04"; break;
            case 804: main = "Clouds"; description = "cielo coperto"; icon = "04"; break;
            case 500: main = "Rain"; description = "pioggia leggera"; icon = "10"; break;
            case 501: main = "Rain"; description = "pioggia moderata"; icon = "10"; break;
            case 502: main = "Rain"; description = "pioggia forte"; icon = "10"; break;
            case 211: main = "Thunderstorm"; description = "temporale"; icon = "11"; break;
            case 600: main = "Snow"; description = "neve leggera"; icon = "13"; break;
            case 601: main = "Snow"; description = "neve"; icon = "13"; break;
            default: main = "Fog"; description = "nebbia"; icon = "50"; break;
        }
        return "[{\"id\":" + code + ",\"main\":\"" + main + "\",\"description\":\"" + description
                + "\",\"icon\":\"" + icon + (dayTime ? "d" : "n") + "\"}]";
    }

    private static String n(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * The offset is always that of Europe/Rome at the given instant, whatever the coordinates, so
     * a far place still gets an Italian offset. In the real API, timezone is the place's own shift
     * from UTC in seconds.
     */
    private static int timezone(long time) {
        return TimeZone.getTimeZone("Europe/Rome").getOffset(time * 1000L) / 1000;
    }

    private static String cityJson(Places.City c, long now) {
        Day d = day(c, Math.floorDiv(now, DAY));
        // The forecasts' city block always says country IT, even for the id-0 place far from every
        // known place, while current() leaves country out there. The real API gives the country of
        // the place itself.
        return "{\"id\":" + c.id + ",\"name\":\"" + c.name + "\",\"coord\":{\"lat\":" + c.lat + ",\"lon\":" + c.lon
                + "},\"country\":\"IT\",\"timezone\":" + timezone(now) + ",\"sunrise\":" + d.sunrise + ",\"sunset\":" + d.sunset + "}";
    }

    // ------------------------------------------------------------------ answers

    private static String current(Places.City c, long now) {
        long epochDay = Math.floorDiv(now, DAY);
        Day d = day(c, epochDay);
        double hour = (now - epochDay * DAY) / 3600.0;
        double t = temperature(d, hour);
        int code = slotCode(c, d, Math.floorDiv(now, SLOT));
        boolean dayTime = now >= d.sunrise && now < d.sunset;
        StringBuilder b = new StringBuilder();
        b.append("{\"coord\":{\"lon\":").append(c.lon).append(",\"lat\":").append(c.lat).append("},")
                .append("\"weather\":").append(weather(code, dayTime)).append(",\"base\":\"stations\",")
                .append("\"main\":{\"temp\":").append(n(t)).append(",\"feels_like\":").append(n(t - d.speed * 0.3))
                .append(",\"temp_min\":").append(n(t - 1)).append(",\"temp_max\":").append(n(t + 1))
                .append(",\"pressure\":").append((long) d.pressure).append(",\"humidity\":").append((long) d.humidity).append("},")
                .append("\"visibility\":").append(code == 741 ? 800 : 10000).append(',')
                .append("\"wind\":{\"speed\":").append(n(d.speed)).append(",\"deg\":").append((long) d.deg).append("},")
                .append("\"clouds\":{\"all\":").append((long) d.clouds).append("},");
        if (code >= 500 && code < 600 || code == 211)
            b.append("\"rain\":{\"1h\":").append(n(d.rain / 8)).append("},");
        if (code >= 600 && code < 700)
            b.append("\"snow\":{\"1h\":").append(n(d.snow / 8)).append("},");
        b.append("\"dt\":").append(now).append(',')
                .append("\"sys\":{").append(c.id == 0 ? "" : "\"country\":\"IT\",").append("\"sunrise\":").append(d.sunrise).append(",\"sunset\":").append(d.sunset).append("},")
                .append("\"timezone\":").append(timezone(now)).append(',')
                .append("\"id\":").append(c.id).append(",\"name\":\"").append(c.name).append("\",\"cod\":200}");
        return b.toString();
    }

    /** cnt days from today (UTC), each at 12:00 UTC. */
    private static String daily(Places.City c, long now, int cnt) {
        long today = Math.floorDiv(now, DAY);
        StringBuilder b = new StringBuilder();
        b.append("{\"city\":").append(cityJson(c, now)).append(",\"cod\":\"200\",\"message\":0.05,\"cnt\":").append(cnt).append(",\"list\":[");
        for (int i = 0; i < cnt; i++) {
            long epochDay = today + i;
            Day d = day(c, epochDay);
            if (i > 0)
                b.append(',');
            double morn = temperature(d, 6), dayT = temperature(d, 12), eve = temperature(d, 18), night = temperature(d, 0);
            b.append("{\"dt\":").append(epochDay * DAY + 12 * 3600)
                    .append(",\"sunrise\":").append(d.sunrise).append(",\"sunset\":").append(d.sunset)
                    .append(",\"temp\":{\"day\":").append(n(dayT)).append(",\"min\":").append(n(d.tMin))
                    .append(",\"max\":").append(n(d.tMax)).append(",\"night\":").append(n(night))
                    .append(",\"eve\":").append(n(eve)).append(",\"morn\":").append(n(morn)).append('}')
                    .append(",\"feels_like\":{\"day\":").append(n(dayT - d.speed * 0.3)).append(",\"night\":").append(n(night - d.speed * 0.3))
                    .append(",\"eve\":").append(n(eve - d.speed * 0.3)).append(",\"morn\":").append(n(morn - d.speed * 0.3)).append('}')
                    .append(",\"pressure\":").append((long) d.pressure).append(",\"humidity\":").append((long) d.humidity)
                    .append(",\"weather\":").append(weather(d.code, true))
                    .append(",\"speed\":").append(n(d.speed)).append(",\"deg\":").append((long) d.deg)
                    .append(",\"gust\":").append(n(d.speed * 1.6)).append(",\"clouds\":").append((long) d.clouds)
                    .append(",\"pop\":").append(n(Math.max(0, Math.min(1, (d.wet - 0.55) * 2.5))));
            if (d.rain > 0)
                b.append(",\"rain\":").append(n(d.rain));
            if (d.snow > 0)
                b.append(",\"snow\":").append(n(d.snow));
            b.append('}');
        }
        b.append("]}");
        return b.toString();
    }

    /** cnt 3-hour entries from the current 3-hour slot (UTC) on. */
    private static String threeHourly(Places.City c, long now, int cnt) {
        long first = Math.floorDiv(now, SLOT);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder b = new StringBuilder();
        b.append("{\"cod\":\"200\",\"message\":0,\"cnt\":").append(cnt).append(",\"list\":[");
        for (int i = 0; i < cnt; i++) {
            long slot = first + i;
            long dt = slot * SLOT;
            long epochDay = Math.floorDiv(dt, DAY);
            Day d = day(c, epochDay);
            double hour = (dt - epochDay * DAY) / 3600.0;
            double t = temperature(d, hour);
            int code = slotCode(c, d, slot);
            double u = RadarImages.unit(c.id, slot, 7);
            boolean dayTime = dt >= d.sunrise && dt < d.sunset;
            if (i > 0)
                b.append(',');
            b.append("{\"dt\":").append(dt)
                    .append(",\"main\":{\"temp\":").append(n(t)).append(",\"feels_like\":").append(n(t - d.speed * 0.3))
                    .append(",\"temp_min\":").append(n(t)).append(",\"temp_max\":").append(n(t))
                    .append(",\"pressure\":").append(Math.round(d.pressure + (u - 0.5) * 3))
                    .append(",\"sea_level\":").append(Math.round(d.pressure + (u - 0.5) * 3))
                    .append(",\"grnd_level\":").append(Math.round(d.pressure - 8))
                    .append(",\"humidity\":").append(Math.min(100, Math.round(d.humidity + (1 - (t - d.tMin) / Math.max(1, d.tMax - d.tMin)) * 10)))
                    .append(",\"temp_kf\":0}")
                    .append(",\"weather\":").append(weather(code, dayTime))
                    .append(",\"clouds\":{\"all\":").append(Math.max(0, Math.min(100, Math.round(d.clouds + (u - 0.5) * 30)))).append('}')
                    .append(",\"wind\":{\"speed\":").append(n(d.speed * (0.7 + 0.6 * u))).append(",\"deg\":")
                    .append(Math.round((d.deg + (u - 0.5) * 60 + 360) % 360)).append(",\"gust\":").append(n(d.speed * 1.6)).append('}')
                    .append(",\"visibility\":").append(code == 741 ? 800 : 10000)
                    .append(",\"pop\":").append(n(code >= 500 && code < 700 || code == 211 ? 0.4 + 0.6 * d.wet : 0));
            if (code >= 500 && code < 600 || code == 211)
                b.append(",\"rain\":{\"3h\":").append(n(d.rain / 4)).append('}');
            if (code >= 600 && code < 700)
                b.append(",\"snow\":{\"3h\":").append(n(d.snow / 4)).append('}');
            b.append(",\"sys\":{\"pod\":\"").append(dayTime ? "d" : "n").append("\"}")
                    .append(",\"dt_txt\":\"").append(f.format(new Date(dt * 1000L))).append("\"}");
        }
        b.append("],\"city\":").append(cityJson(c, now)).append('}');
        return b.toString();
    }

    private WeatherApi() {
    }
}
