// Stand-in for the Baidu map SDK: the address found for a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
    private final LatLng location;
    private final String address;

    ReverseGeoCodeResult(LatLng location, String address, ERRORNO error) {
        this.location = location;
        this.address = address;
        this.error = error;
    }

    /** The point that was asked about. */
    public LatLng getLocation() {
        return location;
    }

    /** The address, or null when error is RESULT_NOT_FOUND. */
    public String getAddress() {
        return address;
    }
}
