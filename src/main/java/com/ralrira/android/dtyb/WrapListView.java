/*
 * A ListView whose measured width is the widest child it has measured, while it keeps the height
 * that ListView itself measured.
 */
package com.ralrira.android.dtyb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView的宽度未必是动态适应，这个ListView根据Item的宽度自适应
 */
public class WrapListView extends ListView {

	private int listWidth = 0;
	
	public WrapListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WrapListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = this.getMeasuredHeight(); 
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			int width = child.getMeasuredWidth();
			
			// listWidth only grows across passes. Children of 120, 200 and 80 give 200, and a
			// later pass whose widest child is 150 still yields 200; only setListWidth resets it.
			listWidth = Math.max(listWidth, width);
		}
		this.setMeasuredDimension(listWidth, height);
	}

	protected void setListWidth(int width) { 
		listWidth = width; 
		System.out.println("setWidth"); 
	}  

}
