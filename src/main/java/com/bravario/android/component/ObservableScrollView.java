/*
 * ScrollView that makes its protected vertical scroll offset and range public as float getters. It
 * also holds a ScrollViewListener set through setScrollViewListener. The listener interface
 * declares no methods, and onScrollChanged only defers to ScrollView.
 */
package com.bravario.android.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
	
	public interface ScrollViewListener {

	}

	protected ScrollViewListener scrollListener = null;
	
	/**
	 * The offset is in pixels, widened to float.
	 */
	public float getVerticalScrollOffset()
	{
		return super.computeVerticalScrollOffset();
	}

	public float getVerticalScrollRange()
	{
		return super.computeVerticalScrollRange();
	}

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ObservableScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}	
}
