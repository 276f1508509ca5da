// Stand-in for the Baidu map SDK: a change of the map status, applied by BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width, height;

    MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    /** The status that results from applying this update to current. */
    MapStatus apply(MapStatus current) {
        LatLng newTarget = target != null ? target : current.target;
        float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
        if (bounds != null && bounds.northeast != null) {
            newTarget = bounds.getCenter();
            if (width > 0 && height > 0) {
                double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
                double latSpan = Projection.mercatorY(bounds.southwest.latitude)
                        - Projection.mercatorY(bounds.northeast.latitude);
                // world width at zoom z is 256 * 2^z pixels
                double zx = Math.log(width / (256.0 * lngSpan)) / Math.log(2);
                double zy = Math.log(height / (256.0 * latSpan)) / Math.log(2);
                newZoom = (float) Math.min(zx, zy);
            }
        }
        return new MapStatus(newTarget, newZoom);
    }
}
