package com.bravario.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bravario.android.fragments.NestingViewPager;

public class MapFriendlyViewPager extends NestingViewPager {
	/**
	 * This starts true, so until disableSwiping is called every child is reported as scrollable.
	 */
	protected boolean swipeEnabled = true;
	public MapFriendlyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void disableSwiping() {
		swipeEnabled = false;
	}

	// While the flag is set, report that the child can scroll so it keeps the touch.
	@Override
	public final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Once swiping is disabled, only the superclass decides.
		return swipeEnabled || super.canScroll(v, checkV, dx, x, y);
	}

}
