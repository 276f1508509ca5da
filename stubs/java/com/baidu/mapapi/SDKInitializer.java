// Stand-in for the Baidu map SDK (com.baidu.mapapi): records the application context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /** The context given to initialize (stand-in accessor; used by GeoCoder and BitmapDescriptor). */
    public static Context getContext() {
        return appContext;
    }
}
