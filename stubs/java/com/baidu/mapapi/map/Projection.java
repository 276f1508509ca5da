// Stand-in for the Baidu map SDK: converts between map coordinates and MapView pixels
// (web-mercator, world width 256 * 2^zoom pixels, map centre at the middle of the view).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double rad = Math.toRadians(lat);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + rad / 2)) / (2 * Math.PI);
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, map.getMapStatus().zoom);
    }

    public Point toScreenLocation(LatLng point) {
        MapStatus status = map.getMapStatus();
        double world = worldSize();
        double x = map.viewWidth() / 2.0
                + (mercatorX(point.longitude) - mercatorX(status.target.longitude)) * world;
        double y = map.viewHeight() / 2.0
                + (mercatorY(point.latitude) - mercatorY(status.target.latitude)) * world;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        MapStatus status = map.getMapStatus();
        double world = worldSize();
        double mx = mercatorX(status.target.longitude) + (point.x - map.viewWidth() / 2.0) / world;
        double my = mercatorY(status.target.latitude) + (point.y - map.viewHeight() / 2.0) / world;
        double longitude = mx * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, longitude);
    }
}
