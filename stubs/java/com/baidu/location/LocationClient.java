// Stand-in for the Baidu location SDK: takes fixes from the platform LocationManager (last known
// fix first, then updates) and hands them as BDLocation to the listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener platformListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /**
     * Posts the newest last-known fix (if any), then asks the platform for updates every
     * scanSpan ms (scanSpan below 1000: one update). Without a fix nothing is delivered.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        List<String> providers = new ArrayList<String>();
        if (option.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        List<String> present = manager.getAllProviders();

        Location best = null;
        for (String provider : providers) {
            if (present == null || !present.contains(provider)) {
                continue;
            }
            try {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
                if (option.scanSpan >= 1000) {
                    manager.requestLocationUpdates(provider, option.scanSpan, 0f,
                            platformListener, Looper.getMainLooper());
                } else {
                    manager.requestSingleUpdate(provider, platformListener, Looper.getMainLooper());
                }
            } catch (RuntimeException e) { // SecurityException without permission
                Log.w(TAG, "provider " + provider + ": " + e);
            }
        }
        if (best != null) {
            final Location fix = best;
            mainHandler.post(new Runnable() {
                public void run() {
                    deliver(fix);
                }
            });
        }
    }

    /** Stops the platform updates; fixes not yet delivered are dropped. */
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        mainHandler.removeCallbacksAndMessages(null);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            try {
                manager.removeUpdates(platformListener);
            } catch (RuntimeException e) {
                Log.w(TAG, "removeUpdates: " + e);
            }
        }
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        // The platform fix is copied unchanged, so coordinates stay in the platform's WGS-84 frame
        // whatever coorType asks for, where the SDK returns gcj02 or bd09ll as set; fixes also
        // come only from the platform GPS and network providers rather than from the SDK's own
        // positioning service.
        BDLocation fix = new BDLocation();
        fix.setLatitude(location.getLatitude());
        fix.setLongitude(location.getLongitude());
        fix.setRadius(location.getAccuracy());
        if (option.scanSpan < 1000) {
            stop();
        }
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
