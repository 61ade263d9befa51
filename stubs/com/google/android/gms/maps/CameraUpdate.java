/*
 * Stand-in for the Google Maps SDK's CameraUpdate: a camera move, made by CameraUpdateFactory and
 * applied by GoogleMap.moveCamera / animateCamera to the map's current camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera after this move, from the current one; view gives the map's size on screen.
     */
    abstract CameraPosition apply(CameraPosition current, MapView view);
}
