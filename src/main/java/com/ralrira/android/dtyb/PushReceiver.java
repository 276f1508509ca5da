/*
 * Broadcast receiver that bridges JPush's system broadcast to an in-process local broadcast, and
 * uses MainActivity's static isResumed flag to decide whether to pass each message on.
 */
package com.ralrira.android.dtyb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

/**
 * Receives JPush custom messages and, while MainActivity is resumed, hands them on to its
 * MessageReceiver as a local MESSAGE_RECEIVED_ACTION broadcast.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other JPush action, or a message that arrives while MainActivity is not resumed, is
		// dropped here and never queued for later.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && MainActivity.isResumed) {
			Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
			// Both values are copied as strings; if one is absent, getStringExtra gives null and
			// the new intent carries null.
			msgIntent.putExtra("message", intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			msgIntent.putExtra("extras", intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
		}
	}
}
