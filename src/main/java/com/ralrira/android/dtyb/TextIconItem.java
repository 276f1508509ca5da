package com.ralrira.android.dtyb;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class TextIconItem {
	public CharSequence text;
	
	public Drawable icon;
	
	public TextIconItem(Context context, CharSequence text, int resId) {
		this.text = text;
		// The drawable is resolved once here; an invalid resId makes getDrawable throw
		// Resources.NotFoundException.
		this.icon = context.getResources().getDrawable(resId);
	}
}
