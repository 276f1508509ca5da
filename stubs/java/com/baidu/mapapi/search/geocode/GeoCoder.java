// Stand-in for the Baidu map SDK: reverse geocoding through the platform android.location.Geocoder,
// run on a worker thread; the result goes to the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;
import java.util.Locale;

public class GeoCoder {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    /** The listener in place when the result arrives gets it. */
    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Releases the coder; a result not yet delivered is dropped. */
    public void destroy() {
        listener = null;
    }

    /** Starts the lookup; false when the option has no location. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        if (point == null) {
            return false;
        }
        new Thread(new Runnable() {
            public void run() {
                final String address = lookUp(point);
                mainHandler.post(new Runnable() {
                    public void run() {
                        OnGetGeoCoderResultListener l = listener;
                        if (l != null) {
                            l.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(point, address,
                                    address == null ? SearchResult.ERRORNO.RESULT_NOT_FOUND
                                            : SearchResult.ERRORNO.NO_ERROR));
                        }
                    }
                });
            }
        }, "GeoCoder").start();
        return true;
    }

    /** The first address line (or the joined address parts) for the point, or null. */
    private static String lookUp(LatLng point) {
        Context context = SDKInitializer.getContext();
        if (context == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(point.latitude, point.longitude, 1);
            if (found == null || found.isEmpty()) {
                return null;
            }
            Address a = found.get(0);
            if (a.getMaxAddressLineIndex() >= 0 && a.getAddressLine(0) != null) {
                return a.getAddressLine(0);
            }
            StringBuilder text = new StringBuilder();
            String[] parts = {a.getAdminArea(), a.getLocality(), a.getSubLocality(),
                    a.getThoroughfare(), a.getSubThoroughfare(), a.getFeatureName()};
            for (String part : parts) {
                if (part != null && text.indexOf(part) < 0) {
                    text.append(part);
                }
            }
            return text.length() == 0 ? null : text.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
