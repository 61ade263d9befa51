/*
 * Stand-in for the Google Maps SDK's Marker: a pin on a GoogleMap with a title and snippet that
 * its info window shows. Made by GoogleMap.addMarker; changes reach the map that holds it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private final MapObjectOwner owner;
    private LatLng position;
    private String title;
    private String snippet;
    private final BitmapDescriptor icon;

    public Marker(String id, MarkerOptions options, MapObjectOwner owner) {
        this.id = id;
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        owner.changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        owner.changed();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        owner.changed();
    }

    /**
     * Read by the stand-in MapView when it draws.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Shows this marker's info window, closing any other on the map.
     */
    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
