/*
 * Part of the stand-in for the Google Maps SDK, with no public counterpart there: how a Marker or a
 * GroundOverlay tells the GoogleMap that holds it that it changed, was removed, or wants its info
 * window shown (the SDK does this through internal delegates).
 */
package com.google.android.gms.maps.model;

public interface MapObjectOwner {

    void changed();

    void remove(Object mapObject);

    void showInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
