/*
 * Stand-in for the Google Maps SDK's GroundOverlay: an image laid over bounds of a GoogleMap.
 * Made by GoogleMap.addGroundOverlay; changes reach the map that holds it.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlay {

    private final MapObjectOwner owner;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private float transparency;

    public GroundOverlay(GroundOverlayOptions options, MapObjectOwner owner) {
        this.owner = owner;
        image = options.getImage();
        bounds = options.getBounds();
        transparency = options.getTransparency();
    }

    /**
     * Read by the stand-in MapView when it draws.
     */
    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
        owner.changed();
    }

    public void remove() {
        owner.remove(this);
    }
}
