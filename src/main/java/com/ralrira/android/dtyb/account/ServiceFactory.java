/*
 * Lazily creates one shared SessionStore, MenuRepository and RemoteApi for the whole process and
 * returns that same instance on every later call. Each is built with the application context, so
 * none of them holds on to an Activity. Once an instance exists, the context passed to later calls
 * is ignored.
 */
package com.ralrira.android.dtyb.account;

import android.content.Context;

public class ServiceFactory {
	private static SessionStore sessionStore;
	private static MenuRepository menuRepository;
	private static RemoteApi remoteApi;

	public synchronized static SessionStore getSessionStore(Context context) {
		if (sessionStore == null) {
			sessionStore = new SessionStore(context.getApplicationContext());
		}
		return sessionStore;
	}

	public synchronized static MenuRepository getMenuRepository(Context context) {
		if (menuRepository == null) {
			menuRepository = new MenuRepository(context.getApplicationContext());
		}
		return menuRepository;
	}
	
	public synchronized static RemoteApi getRemoteApi(Context context) {
		if (remoteApi == null) {
			remoteApi = new RemoteApi(context.getApplicationContext());
		}
		return remoteApi;
	}

	/**
	 * Creates all three up front, so later getters only return the cached instances.
	 */
	public static void init(Context context) {
		getSessionStore(context);
		getMenuRepository(context);
		getRemoteApi(context);
	}
}
