/*
 * Calls WeatherClient against StubServer and checks how its answers are parsed. Current weather
 * comes back as an array of code, name, country and id; the daily forecast as 15 entries one day
 * apart; and the 3-hour forecast as 40 entries 3 hours apart. It also checks that asking again for
 * the same forecast within the hour returns -2 until the stored fetch time is backdated by more
 * than an hour, and that a failed fetch does not block the next try.
 */
package app.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.synerex.allarmemeteo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.forecast.ForecastEntry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherClientTest {

    /**
     * City ids passed to the forecast calls.
     */
    private static final long ROMA = 3169070, MILANO = 3173435;
    private Context context;

    @Before
    public void setUp() {
        stubserver.StubServer.ensureStarted().reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void parsesCurrentWeatherAndForecasts() {
        // Code 1, then the name, the country and the city id as a string.
        assertArrayEquals(new Object[] {1, "Roma", "IT", String.valueOf(ROMA)}, WeatherClient.getCurrentWeather(41.9f, 12.5f));
        // Out at sea the answer has no name or country.
        assertEquals(-2, WeatherClient.getCurrentWeather(40.0f, 11.5f)[0]);

        Object[] daily = WeatherClient.getDailyForecast(context, ROMA);
        assertEquals(1, daily[0]);
        List<ForecastEntry> days = (List<ForecastEntry>) daily[1];
        assertEquals(15, days.size());
        for (int i = 0; i < days.size(); i++) {
            ForecastEntry d = days.get(i);
            // Days are 86400 s apart, and date holds unixTime in milliseconds.
            assertEquals(days.get(0).unixTime + i * 86400L, d.unixTime);
            assertEquals(d.unixTime * 1000L, d.date.getTime());
            assertTrue(d.minTemp < d.maxTemp && d.description.length() > 0 && d.weatherId > 0);
            // Rain and snow are sent only for the days that have them.
            boolean wet = d.weatherId < 700;
            assertEquals(wet, d.rain + d.snow > 0);
        }

        Object[] hourly = WeatherClient.getForecast(context, ROMA);
        assertEquals(1, hourly[0]);
        List<ForecastEntry> slots = (List<ForecastEntry>) hourly[1];
        // 40 slots of 10800 s, 3 hours each, cover five days.
        assertEquals(40, slots.size());
        for (int i = 0; i < slots.size(); i++) {
            ForecastEntry s = slots.get(i);
            assertEquals(slots.get(0).unixTime + i * 10800L, s.unixTime);
            // A slot has one temperature, so min and max match.
            assertEquals(s.minTemp, s.maxTemp, 0);
            assertTrue(s.pressure > 900 && s.windSpeed > 0);
            assertEquals(s.weatherId < 700, s.rain + s.snow > 0);
        }
    }

    @Test
    public void eachForecastUrlIsFetchedOnceAnHour() {
        assertEquals(1, WeatherClient.getDailyForecast(context, ROMA)[0]);
        // The same URL is not fetched again within the hour and gives -2.
        assertEquals(-2, WeatherClient.getDailyForecast(context, ROMA)[0]);
        // Another place, then the first one again: each is a new URL.
        assertEquals(1, WeatherClient.getDailyForecast(context, MILANO)[0]);
        assertEquals(1, WeatherClient.getDailyForecast(context, ROMA)[0]);
        // The 3-hour forecast keeps its own time.
        assertEquals(1, WeatherClient.getForecast(context, ROMA)[0]);
        assertEquals(-2, WeatherClient.getForecast(context, ROMA)[0]);
        // An hour later the same URL is fetched again.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(context.getString(R.string.key_lastoldforecastdump), System.currentTimeMillis() - 3601000L)
                .commit();
        assertEquals(1, WeatherClient.getDailyForecast(context, ROMA)[0]);

        // A city the service does not know: an HTTP error, and a failed fetch is not kept.
        assertEquals(-4, WeatherClient.getDailyForecast(context, 1)[0]);
        assertEquals(-4, WeatherClient.getDailyForecast(context, 1)[0]);
        // Backdating the daily time left the 3-hour forecast still within its hour.
        assertEquals(-2, WeatherClient.getForecast(context, ROMA)[0]);
    }
}
