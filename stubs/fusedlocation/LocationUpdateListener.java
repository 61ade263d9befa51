/*
 * Stand-in for Google Play services' fused location listener (the app's own name for it): told of
 * each new fix asked for through LocationApi.requestLocationUpdates.
 */
package fusedlocation;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationChanged(Location location);
}
