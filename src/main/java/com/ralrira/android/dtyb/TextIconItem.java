/*
 * Pairs a title with a drawable that is looked up from a resource id at construction.
 */
package com.ralrira.android.dtyb;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class TextIconItem {
	public CharSequence title;
	
	public Drawable icon;
	
	public TextIconItem(Context context, CharSequence text, int resId) {
		this.title = text;
		this.icon = context.getResources().getDrawable(resId);
	}
}
