package com.ralrira.android.dtyb;

import android.content.Intent;
import android.os.Bundle;

import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.net.ActivityResultHandler;
import com.ralrira.android.net.TabGroupActivity;

/**
 * Tab that routes to login or to the user info screen, depending on whether AppState holds a
 * token.
 */
public class UserInfoTabActivity extends TabGroupActivity implements ActivityResultHandler {

	public static TabGroupActivity current;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// current points at the most recently created instance.
		current = this;
		this.routeByLogin();
	}

	public void routeByLogin() {
		if (!AppState.hasToken()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("TabGroup", true);
			// Login starts through the parent with request code 2 and the "TabGroup" flag.
			this.getParent().startActivityForResult(intent, 2);
		} else {
			this.startChildActivity("UserInfoActivity", new Intent(this, UserInfoActivity.class));
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		routeByLogin();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also reruns on every resume, so the login state is checked again when the tab returns.
		routeByLogin();
	}
}
