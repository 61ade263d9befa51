/*
 * Stand-in for Google Play services' LocationServices: the location API to add to a
 * GoogleApiClient, and the fused location provider reached through it.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    /** Disconnecting the client removes its location updates. */
    public static final Api API = new Api() {
        @Override
        public void onDisconnect(GoogleApiClient client) {
            FusedLocationApi.removeAll(client);
        }
    };

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
