/*
 * Activity group that starts a child through its local activity manager and shows the child's
 * decor view as its own content.
 */
package com.ralrira.android.net;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.Window;

/**
 * 在一个 Tab 内切换子 Activity：子 Activity 的窗口作为本 Activity 的内容显示
 */
public class TabGroupActivity extends ActivityGroup {

	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id,
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// When the manager returns no window, the content already on screen stays.
		if (window != null) {
			setContentView(window.getDecorView());
		}
	}
}
