/*
 * Copies the exact signature of onActivityResult, so results can be passed on unchanged.
 */
package com.ralrira.android.net;

import android.content.Intent;

/**
 * 由宿主转发 onActivityResult 给内嵌的子 Activity
 */
public interface ActivityResultHandler {
	void handleActivityResult(int requestCode, int resultCode, Intent data);
}
