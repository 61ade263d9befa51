/*
 * Stand-in for Google Play services' fused location provider (the app's own name for it),
 * answering from Android's LocationManager: the last location is the newest last-known fix of the
 * GPS and network providers; updates are LocationManager updates of those providers (GPS only for
 * PRIORITY_HIGH_ACCURACY requests, network always), delivered on the main thread to the app's
 * listener until the ApiClient disconnects.
 */
package fusedlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import googleapi.ApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationApi {

    /** The API to add to an ApiClient; disconnecting the client removes its updates. */
    public static final ApiClient.Api API = new ApiClient.Api() {
        @Override
        public void onDisconnect(ApiClient client) {
            provider.removeAll(client);
        }
    };

    public static final LocationApi provider = new LocationApi();

    /** The LocationManager listeners registered for each client, by the app's listener. */
    private final Map<ApiClient, Map<LocationUpdateListener, LocationListener>> registrations =
            new HashMap<ApiClient, Map<LocationUpdateListener, LocationListener>>();

    private LocationApi() {
    }

    /**
     * @return null when neither provider has a fix
     */
    public Location getLastLocation(ApiClient client) {
        LocationManager manager = locationManager(client);
        List<String> providers = manager.getAllProviders();
        Location newest = null;
        for (String name : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!providers.contains(name)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(name);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * A second request for the same listener replaces the first.
     */
    public synchronized void requestLocationUpdates(ApiClient client, LocationRequest request, final LocationUpdateListener listener) {
        LocationManager manager = locationManager(client);
        Map<LocationUpdateListener, LocationListener> forClient = registrations.get(client);
        if (forClient == null) {
            forClient = new HashMap<LocationUpdateListener, LocationListener>();
            registrations.put(client, forClient);
        }
        LocationListener previous = forClient.remove(listener);
        if (previous != null) {
            manager.removeUpdates(previous);
        }

        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        List<String> providers = manager.getAllProviders();
        boolean registered = false;
        for (String name : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (name.equals(LocationManager.GPS_PROVIDER) && request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY) {
                continue;
            }
            if (providers.contains(name)) {
                manager.requestLocationUpdates(name, request.getInterval(), 0f, forward, Looper.getMainLooper());
                registered = true;
            }
        }
        if (registered) {
            forClient.put(listener, forward);
        }
    }

    private synchronized void removeAll(ApiClient client) {
        Map<LocationUpdateListener, LocationListener> forClient = registrations.remove(client);
        if (forClient == null) {
            return;
        }
        LocationManager manager = locationManager(client);
        for (LocationListener forward : forClient.values()) {
            manager.removeUpdates(forward);
        }
    }

    private static LocationManager locationManager(ApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
