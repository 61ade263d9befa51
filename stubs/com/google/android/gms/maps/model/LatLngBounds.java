/*
 * Stand-in for the Google Maps SDK's LatLngBounds: the rectangle between a south-west and a
 * north-east corner (crossing the 180th meridian when the west edge is east of the east edge).
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * The midpoint of the latitudes and of the longitudes, e.g. (41.29, 12.6) for
     * (35.48, 6.60)-(47.10, 18.60).
     */
    public LatLng getCenter() {
        double latitude = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west > east) {
            east += 360.0;
        }
        return new LatLng(latitude, (west + east) / 2.0);
    }
}
