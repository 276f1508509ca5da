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

	/** Whether AppState held a token at the last routing; null once a guest leaves the tab. */
	private Boolean routedWithToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// current points at the most recently created instance.
		current = this;
		this.routeByLogin();
	}

	public void routeByLogin() {
		routedWithToken = AppState.hasToken();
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
		// Reruns unless the tab already follows the login state: a guest who comes back is asked
		// to log in again, and a login or logout made elsewhere is followed.
		if (!Boolean.valueOf(AppState.hasToken()).equals(routedWithToken)) {
			routeByLogin();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!AppState.hasToken()) {
			routedWithToken = null;
		}
	}
}
