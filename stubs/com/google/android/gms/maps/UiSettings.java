/*
 * Stand-in for the Google Maps SDK's UiSettings: the map's on-screen controls. Zoom controls
 * (off at first) are a "+" and a "-" button at the map's bottom right that zoom the camera.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapView view;
    private boolean zoomControlsEnabled;

    UiSettings(MapView view) {
        this.view = view;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        view.showZoomControls(enabled);
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
