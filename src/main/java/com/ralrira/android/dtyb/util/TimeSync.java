/*
 * Static hook for a server date and offset; its empty body ignores both.
 */
package com.ralrira.android.dtyb.util;

class TimeSync {
	/**
	 * 接收服务器时间和偏移量，目前不做处理
	 * 
	 * @param date
	 * @param offset
	 */
	public static void sync(String date, String offset) {
	}

}
