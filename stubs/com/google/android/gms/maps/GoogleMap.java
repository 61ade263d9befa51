/*
 * Stand-in for the Google Maps SDK's GoogleMap: the map of a MapView. It keeps the camera, the
 * markers and the ground overlays it is given, and its MapView draws them. A camera move calls the
 * camera-change listener afterwards, on the main thread, once for the moves made until then (so a
 * listener may move the camera itself). Clicking the info window that Marker.showInfoWindow opened
 * (MapView.performInfoWindowClick, or a tap on it) calls the info-window click listener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectOwner;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    static final CameraPosition START_CAMERA = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker infoWindowMarker;
    private int markerCount;

    private final MapObjectOwner owner = new MapObjectOwner() {
        @Override
        public void changed() {
            view.contentChanged();
        }

        @Override
        public void remove(Object mapObject) {
            markers.remove(mapObject);
            groundOverlays.remove(mapObject);
            if (mapObject == infoWindowMarker) {
                infoWindowMarker = null;
            }
            view.contentChanged();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (markers.contains(marker)) {
                infoWindowMarker = marker;
                view.contentChanged();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    };

    GoogleMap(MapView view, CameraPosition camera) {
        this.view = view;
        this.camera = camera;
        uiSettings = new UiSettings(view);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The zoom is kept within MIN_ZOOM and MAX_ZOOM.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, view);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        view.cameraMoved();
    }

    /**
     * There are no animation frames here: the camera gets where it goes at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    void dispatchCameraChange() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public void setMapType(int type) {
        mapType = type;
        view.contentChanged();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Marker ids are "m0", "m1", ... in the order of adding.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, owner);
        markers.add(marker);
        view.contentChanged();
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, owner);
        groundOverlays.add(overlay);
        view.contentChanged();
        return overlay;
    }

    /**
     * Removes every marker and ground overlay.
     */
    public void clear() {
        markers.clear();
        groundOverlays.clear();
        infoWindowMarker = null;
        view.contentChanged();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    void clickInfoWindow() {
        if (infoWindowMarker != null && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    Marker infoWindowMarker() {
        return infoWindowMarker;
    }

    List<Marker> markers() {
        return markers;
    }

    List<GroundOverlay> groundOverlays() {
        return groundOverlays;
    }
}
