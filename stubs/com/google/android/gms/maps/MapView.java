/*
 * Stand-in for the Google Maps SDK's MapView: the view that holds a GoogleMap. It draws a plain
 * map: land in the colour of the map type, the ground overlays stretched over their bounds, the
 * markers as pins (or their bitmaps), in the Web Mercator projection of the camera (tilt and
 * bearing are not drawn). The open info window is a text view at the top of the map; a tap on it
 * reaches the map's info-window click listener. The activity's lifecycle is forwarded as with the
 * SDK: onCreate makes the map (restoring the camera onSaveInstanceState kept), getMapAsync delivers
 * it on the main thread once made, camera-change callbacks run only while resumed, onDestroy drops
 * what is still pending.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    /** The world is this many dp wide and high at zoom 0. */
    static final double TILE_DP = 256.0;

    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";
    private static final int LAND_COLOR = 0xFFE8E4D8;
    private static final int SATELLITE_LAND_COLOR = 0xFF3E4B33;
    private static final float PIN_RADIUS_DP = 7f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mapCallbacks = new ArrayList<OnMapReadyCallback>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextView infoWindow;
    private final LinearLayout zoomControls;
    private GoogleMap map;
    private boolean resumed;
    private boolean destroyed;
    private boolean cameraChangePending;

    private final Runnable deliverMap = new Runnable() {
        @Override
        public void run() {
            List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mapCallbacks);
            mapCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(map);
            }
        }
    };

    private final Runnable dispatchCameraChange = new Runnable() {
        @Override
        public void run() {
            cameraChangePending = false;
            map.dispatchCameraChange();
        }
    };

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);

        infoWindow = new TextView(context);
        infoWindow.setBackgroundColor(Color.WHITE);
        infoWindow.setTextColor(Color.BLACK);
        infoWindow.setPadding(padding, padding, padding, padding);
        infoWindow.setVisibility(View.GONE);
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.clickInfoWindow();
                }
            }
        });
        LayoutParams infoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        infoParams.topMargin = padding;
        addView(infoWindow, infoParams);

        zoomControls = new LinearLayout(context);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(zoomButton(context, "+", CameraUpdateFactory.zoomIn()));
        zoomControls.addView(zoomButton(context, "-", CameraUpdateFactory.zoomOut()));
        zoomControls.setVisibility(View.GONE);
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
    }

    private Button zoomButton(Context context, String label, final CameraUpdate zoom) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.animateCamera(zoom);
                }
            }
        });
        return button;
    }

    public void onCreate(Bundle savedInstanceState) {
        CameraPosition camera = GoogleMap.START_CAMERA;
        double[] saved = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (saved != null) {
            camera = new CameraPosition(new LatLng(saved[0], saved[1]), (float) saved[2], (float) saved[3], (float) saved[4]);
        }
        map = new GoogleMap(this, camera);
        if (!mapCallbacks.isEmpty()) {
            handler.post(deliverMap);
        }
    }

    /**
     * The callback runs on the main thread after onCreate has made the map.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (destroyed) {
            return;
        }
        mapCallbacks.add(callback);
        if (map != null) {
            handler.removeCallbacks(deliverMap);
            handler.post(deliverMap);
        }
    }

    public void onResume() {
        resumed = true;
        if (cameraChangePending && !destroyed) {
            handler.post(dispatchCameraChange);
        }
        invalidate();
    }

    public void onPause() {
        resumed = false;
        handler.removeCallbacks(dispatchCameraChange);
    }

    public void onDestroy() {
        destroyed = true;
        resumed = false;
        handler.removeCallbacksAndMessages(null);
        mapCallbacks.clear();
    }

    public void onLowMemory() {
        // Nothing is cached here: the map draws straight from the bitmaps it was given.
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            outState.putDoubleArray(STATE_CAMERA, new double[] {camera.target.latitude, camera.target.longitude,
                    camera.zoom, camera.tilt, camera.bearing});
        }
    }

    /**
     * Clicks the open info window, as a tap on it does.
     *
     * @return false when no info window is open
     */
    public boolean performInfoWindowClick() {
        return infoWindow.getVisibility() == View.VISIBLE && infoWindow.performClick();
    }

    void cameraMoved() {
        invalidate();
        if (!cameraChangePending) {
            cameraChangePending = true;
            if (resumed && !destroyed) {
                handler.post(dispatchCameraChange);
            }
        }
    }

    /**
     * Markers, overlays or the map type changed: update the info window and redraw.
     */
    void contentChanged() {
        Marker marker = map.infoWindowMarker();
        if (marker == null || (marker.getTitle() == null && marker.getSnippet() == null)) {
            infoWindow.setVisibility(View.GONE);
        } else {
            String title = marker.getTitle() == null ? "" : marker.getTitle();
            infoWindow.setText(marker.getSnippet() == null ? title : title + "\n" + marker.getSnippet());
            infoWindow.setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    void showZoomControls(boolean show) {
        zoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Distance from the top of the world, as a fraction of its height, in the Web Mercator
     * projection.
     */
    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map != null && map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? SATELLITE_LAND_COLOR : LAND_COLOR);
        if (map == null) {
            return;
        }
        CameraPosition camera = map.getCameraPosition();
        float density = getResources().getDisplayMetrics().density;
        double worldSize = TILE_DP * density * Math.pow(2, camera.zoom);

        for (GroundOverlay overlay : map.groundOverlays()) {
            Bitmap bitmap = overlay.getImage() == null ? null : overlay.getImage().getBitmap();
            LatLngBounds bounds = overlay.getBounds();
            if (bitmap == null || bounds == null) {
                continue;
            }
            RectF rect = new RectF(screenX(camera, worldSize, bounds.southwest.longitude),
                    screenY(camera, worldSize, bounds.northeast.latitude),
                    screenX(camera, worldSize, bounds.northeast.longitude),
                    screenY(camera, worldSize, bounds.southwest.latitude));
            paint.setColor(Color.BLACK);
            paint.setAlpha(Math.round(255 * (1 - overlay.getTransparency())));
            canvas.drawBitmap(bitmap, null, rect, paint);
        }

        float radius = PIN_RADIUS_DP * density;
        for (Marker marker : map.markers()) {
            if (marker.getPosition() == null) {
                continue;
            }
            float x = screenX(camera, worldSize, marker.getPosition().longitude);
            float y = screenY(camera, worldSize, marker.getPosition().latitude);
            Bitmap icon = marker.getIcon().getBitmap();
            if (icon != null) {
                paint.setColor(Color.BLACK);
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), paint);
            } else {
                paint.setColor(Color.DKGRAY);
                canvas.drawLine(x, y, x, y - radius, paint);
                paint.setColor(Color.HSVToColor(new float[] {marker.getIcon().getHue(), 1f, 1f}));
                canvas.drawCircle(x, y - 2 * radius, radius, paint);
            }
        }
    }

    private float screenX(CameraPosition camera, double worldSize, double longitude) {
        double degrees = longitude - camera.target.longitude;
        degrees = ((degrees + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return (float) (getWidth() / 2.0 + degrees / 360.0 * worldSize);
    }

    private float screenY(CameraPosition camera, double worldSize, double latitude) {
        return (float) (getHeight() / 2.0 + (mercatorY(latitude) - mercatorY(camera.target.latitude)) * worldSize);
    }
}
