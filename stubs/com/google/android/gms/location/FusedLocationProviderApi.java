/*
 * Stand-in for Google Play services' fused location provider (LocationServices.FusedLocationApi),
 * answering from Android's LocationManager: the last location is the newest last-known fix of the
 * GPS and network providers; updates are LocationManager updates of those providers (GPS only for
 * PRIORITY_HIGH_ACCURACY requests, network always), delivered on the main thread to the app's
 * listener until the GoogleApiClient disconnects.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    /** The LocationManager listeners registered for each client, by the app's listener. */
    private final Map<GoogleApiClient, Map<LocationListener, android.location.LocationListener>> registrations =
            new HashMap<GoogleApiClient, Map<LocationListener, android.location.LocationListener>>();

    FusedLocationProviderApi() {
    }

    /**
     * @return null when neither provider has a fix
     */
    public Location getLastLocation(GoogleApiClient client) {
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
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = locationManager(client);
        Map<LocationListener, android.location.LocationListener> forClient = registrations.get(client);
        if (forClient == null) {
            forClient = new HashMap<LocationListener, android.location.LocationListener>();
            registrations.put(client, forClient);
        }
        android.location.LocationListener previous = forClient.remove(listener);
        if (previous != null) {
            manager.removeUpdates(previous);
        }

        android.location.LocationListener forward = new android.location.LocationListener() {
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

    synchronized void removeAll(GoogleApiClient client) {
        Map<LocationListener, android.location.LocationListener> forClient = registrations.remove(client);
        if (forClient == null) {
            return;
        }
        LocationManager manager = locationManager(client);
        for (android.location.LocationListener forward : forClient.values()) {
            manager.removeUpdates(forward);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
