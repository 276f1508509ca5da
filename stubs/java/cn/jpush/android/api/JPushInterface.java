// Stand-in for the JPush push SDK: no network; init records the context, and the constants
// name the broadcast a push receiver handles.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";

    private static boolean debugMode;
    private static Context context;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context appContext) {
        context = appContext;
        if (debugMode) {
            Log.d("JPush", "init (stand-in, no push connection)");
        }
    }

    /** Test hook: the context given to init, or null before init. */
    public static Context getContext() {
        return context;
    }
}
