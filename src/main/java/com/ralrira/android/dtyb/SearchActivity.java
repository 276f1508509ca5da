/*
 * Shows the search layout and returns false from onCreateOptionsMenu, so no options menu appears.
 */
package com.ralrira.android.dtyb;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class SearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
