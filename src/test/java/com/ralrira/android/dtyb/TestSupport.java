/*
 * Resets the test environment for each Robolectric test and runs the main looper for tests that
 * wait on it. startServer starts one StandInServer per class loader. prepare resets the token and
 * tip state, patches the base context's package manager and ActivityThread's system context so
 * LocalActivityManager can start embedded activities, clears ServiceFactory's cached services and
 * registers ParentLink. prepare must run before any activity is built, because ParentLink only
 * sees activities created after it is registered. waitUntil drives the main looper until work
 * posted from background threads has run.
 */
package com.ralrira.android.dtyb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;

import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.TokenFetcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** What every test needs: the stand-in server, a host that can embed activities, a clean state. */
public final class TestSupport {
    /**
     * Null until startServer succeeds in this class loader, and null again after stopServer; the
     * class monitor guards it.
     */
    private static StandInServer server;

    /** Starts the stand-in server once, on the port that res/raw/config names. */
    public static synchronized void startServer() throws Exception {
        // Once a server is held, further calls do nothing; if the bind fails, the field stays null
        // and a later call tries again.
        if (server == null) {
            try {
                server = StandInServer.start(7001);
            } catch (BindException alreadyRunning) {
                // started by another class loader of this run
            }
        }
    }

    /** Stops the stand-in server, as when the network fails, until startServer runs again. */
    public static synchronized void stopServer() {
        // Requires a held server (a null field throws here); clearing the field is what lets the
        // next startServer bind port 7001 again.
        server.stop();
        server = null;
    }

    /**
     * Prepares Robolectric's host for the app: a server, no token, and an ActivityThread that can
     * start the embedded activities of LocalActivityManager (it needs a system context whose
     * package manager answers getSdkSandboxPackageName).
     */
    public static void prepare() throws Exception {
        startServer();
        // These statics would otherwise carry a token and flags from one test into the next in the
        // same class loader.
        TokenFetcher.tokenState = "0";
        AppState.clearToken();
        AppState.setShowLatestTip(false);
        Class<?> threadClass = Class.forName("android.app.ActivityThread");
        Class<?> packageManagerClass = Class.forName("android.content.pm.IPackageManager");
        Context base = ((ContextWrapper) RuntimeEnvironment.getApplication()).getBaseContext();
        Object packageManager = base.getPackageManager();
        // mPM is the IPackageManager binder that the context's ApplicationPackageManager forwards
        // its calls to.
        final Object original = ReflectionHelpers.getField(packageManager, "mPM");
        // This check lets prepare run again without harm: if mPM is already a proxy answered by
        // SandboxAnswer, it is not wrapped again, so proxies never nest.
        if (!Proxy.isProxyClass(original.getClass()) || !(Proxy.getInvocationHandler(original) instanceof SandboxAnswer)) {
            ReflectionHelpers.setField(packageManager, "mPM", Proxy.newProxyInstance(
                packageManagerClass.getClassLoader(), new Class<?>[] {packageManagerClass}, new SandboxAnswer(original)));
        }
        // The system context becomes the app's base context, whose package manager now answers
        // through the proxy.
        ReflectionHelpers.setField(ReflectionHelpers.callStaticMethod(threadClass, "currentActivityThread"),
            "mSystemContext", base);
        // each test has a new Application: the factory's services must not keep the last one's
        for (String service : new String[] {"sessionStore", "menuRepository", "remoteApi"}) {
            ReflectionHelpers.setStaticField(ServiceFactory.class, service, null);
        }
        // ShadowActivity answers getParent() only from setParent: hand it the parent that
        // LocalActivityManager attached (tabs and TabGroupActivity children use getParent())
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ParentLink());
    }

    /**
     * Only onActivityPreCreated does any work. It runs before the activity's onCreate, so code in
     * onCreate already sees getParent().
     */
    private static final class ParentLink implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            Activity parent = ReflectionHelpers.getField(activity, "mParent");
            // Top-level activities have no mParent, so their shadow is left alone and getParent()
            // stays null for them.
            if (parent != null) {
                shadowOf(activity).setParent(parent);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Forwards every IPackageManager call to the wrapped binder except getSdkSandboxPackageName,
     * which it answers itself.
     */
    private static final class SandboxAnswer implements java.lang.reflect.InvocationHandler {
        private final Object original;

        SandboxAnswer(Object original) {
            this.original = original;
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            if (method.getName().equals("getSdkSandboxPackageName")) {
                // This name is returned for every call, whatever the arguments; the wrapped binder
                // is never asked.
                return "com.android.sdksandbox";
            }
            try {
                // For methods without parameters, args is null, which Method.invoke accepts as no
                // arguments.
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                // Unwrapping lets callers see the binder's own exception instead of
                // InvocationTargetException.
                throw e.getCause();
            }
        }
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds of wall time. The condition is checked before the first idle,
        // so a condition that is already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // idle runs the tasks now due on the main looper, and the 20 ms sleep gives background
            // threads time to post more. At that pace a wait can last about 1000 rounds before it
            // times out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private TestSupport() {
    }
}
