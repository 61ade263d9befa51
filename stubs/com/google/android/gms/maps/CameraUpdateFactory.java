/*
 * Stand-in for the Google Maps SDK's CameraUpdateFactory: the camera moves a GoogleMap can make.
 * newLatLngBounds centres on the bounds and takes the largest zoom at which they fit the map's
 * size less the padding (the zoom stays when the map has no size yet).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, MapView view) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, MapView view) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, MapView view) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * @param padding pixels left free on each side of the bounds
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, MapView view) {
                float density = view.getResources().getDisplayMetrics().density;
                double width = (view.getWidth() - 2.0 * padding) / density;
                double height = (view.getHeight() - 2.0 * padding) / density;
                float zoom = current.zoom;
                if (width > 0 && height > 0) {
                    double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                    if (lngSpan < 0) {
                        lngSpan += 360.0;
                    }
                    double latSpan = MapView.mercatorY(bounds.southwest.latitude) - MapView.mercatorY(bounds.northeast.latitude);
                    // At zoom z the world is TILE_DP * 2^z wide and high.
                    double zoomX = log2(width / (MapView.TILE_DP * lngSpan / 360.0));
                    double zoomY = log2(height / (MapView.TILE_DP * latSpan));
                    zoom = (float) Math.min(zoomX, zoomY);
                }
                return new CameraPosition(bounds.getCenter(), zoom, 0f, 0f);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, MapView view) {
                return new CameraPosition(current.target, current.zoom + amount, current.tilt, current.bearing);
            }
        };
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }
}
