// Stand-in for the Baidu map SDK: builds MapStatusUpdate values.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    /** Moves the centre, keeps the zoom (a null point changes nothing). */
    public static MapStatusUpdate newLatLng(LatLng point) {
        return new MapStatusUpdate(point, Float.NaN, null, 0, 0);
    }

    /** Takes the status's target and zoom; an unset one keeps the current value. */
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status.target, status.zoom, null, 0, 0);
    }

    /**
     * Centres on the bounds and picks the largest zoom at which they fit into width x height
     * pixels; with a zero size only the centre changes; empty bounds change nothing.
     */
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds, int width, int height) {
        return new MapStatusUpdate(null, Float.NaN, bounds, width, height);
    }
}
