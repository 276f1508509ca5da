// Stand-in for the Baidu map SDK: how the my-location layer is shown (the stand-in map draws no
// such layer, so nothing is kept).
package com.baidu.mapapi.map;

public final class MyLocationConfiguration {
    public MyLocationConfiguration(LocationMode mode, boolean enableDirection,
            BitmapDescriptor customMarker) {
    }

    public enum LocationMode {
        NORMAL
    }
}
