/*
 * Hosts FirstActivity as the first child of a tab group and exposes the most recently created
 * group through the static instance field.
 */
package com.ralrira.android.dtyb;

import android.content.Intent;
import android.os.Bundle;

import com.ralrira.android.net.TabGroupActivity;

public class FirstGroupTab extends TabGroupActivity {
	public static TabGroupActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		// 创建子Activity
		final Intent firstIntent = new Intent(this, FirstActivity.class);

		startChildActivity("FirstActivity", firstIntent);
	}

}
