/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor: the image of a marker or ground overlay.
 * It holds a bitmap, or, for a default marker, the hue of the pin to draw. Its getters are read by
 * the stand-in MapView when it draws.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /**
     * @return null for a default marker
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getHue() {
        return hue;
    }
}
