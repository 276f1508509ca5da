/*
 * Reports the screen's current pixel width and height from a context's display metrics, and holds
 * a public static debug flag that starts off.
 */
package com.ralrira.android.dtyb;

import android.content.Context;

public class DisplayUtil {
	public static boolean debug = false;

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
