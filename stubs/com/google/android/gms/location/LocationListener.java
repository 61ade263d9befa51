/*
 * Stand-in for Google Play services' fused location listener: told of each new fix asked for
 * through FusedLocationProviderApi.requestLocationUpdates.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
