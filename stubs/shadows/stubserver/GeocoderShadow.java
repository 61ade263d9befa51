// Robolectric shadow of android.location.Geocoder: Android's geocoding service is not there under the
// test runner (a name lookup waits and fails), so a lookup by name asks the stand-in server's geocoding
// answers (maps.googleapis.com, see stubs/stubserver/Places), as the device's service asks Google's.
package stubserver;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered for every run in robolectric.properties. Tests may take the geocoder away
 * (setIsPresent(false)) or make lookups fail as a lost connection does (setFailure).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    private static boolean present = true;
    private static IOException failure;

    public static void setIsPresent(boolean isPresent) {
        present = isPresent;
    }

    public static void setFailure(IOException e) {
        failure = e;
    }

    @Resetter
    public static void reset() {
        present = true;
        failure = null;
    }

    @Implementation
    protected static boolean isPresent() {
        return present;
    }

    /**
     * At most maxResults places, each with its formatted address as line 0 and its location.
     */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        if (failure != null)
            throw failure;
        URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?language=it&address="
                + URLEncoder.encode(locationName, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
        } finally {
            connection.disconnect();
        }
        List<Address> addresses = new ArrayList<Address>();
        try {
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            String status = answer.getString("status");
            if (status.equals("ZERO_RESULTS"))
                return addresses;
            if (!status.equals("OK"))
                throw new IOException("geocoding: " + status);
            JSONArray results = answer.getJSONArray("results");
            for (int i = 0; i < results.length() && i < maxResults; i++) {
                JSONObject result = results.getJSONObject(i);
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, result.getString("formatted_address"));
                address.setLatitude(location.getDouble("lat"));
                address.setLongitude(location.getDouble("lng"));
                addresses.add(address);
            }
        } catch (JSONException e) {
            throw new IOException("geocoding: " + e.getMessage(), e);
        }
        return addresses;
    }
}
