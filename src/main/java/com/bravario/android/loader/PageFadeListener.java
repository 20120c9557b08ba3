/*
 * ViewPager listener that keeps an indicator view visible only while there is more than one page,
 * and fades it out once on a page selection. After hideView sets hidden, both setPageCount and
 * onPageSelected leave the view alone.
 */
package com.bravario.android.loader;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravario.android.animation.FadeOutAnimation;

import java.lang.ref.WeakReference;

public final class PageFadeListener implements ViewPager.OnPageChangeListener {
	
	protected int pageCount = 0;
	protected WeakReference<View> viewRef;
	protected int remainingPages = 0;
	protected boolean hidden = false;
	
	public PageFadeListener(View view) {
		viewRef = new WeakReference<View>(view);
	}

	@Override
	public final void onPageScrollStateChanged(int position) {
		
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public final void onPageSelected(int position) {
		if (hidden) {
			return;
		}
		// Selections before the last page only count down remainingPages while it is above 0. With
		// pageCount 5 and remainingPages 0, selecting page 1 already hides the view, and reaching
		// page 4 hides it at any count.
		if (position < pageCount - 1) {
			if (remainingPages > 0) {
				remainingPages--;
				return;
			}
			else if (remainingPages > 0) {
				return;
			}
		}
		hideView(true);
	}
	
	public final void setPageCount(int count) {
		pageCount = count;
		if (!hidden) {
			viewRef.get().setVisibility(count > 1 ? View.VISIBLE : View.GONE);
		}
	}
	
	public final void hideView(boolean animate) {
		View view = viewRef.get();
		if (null != view) {
			if (animate) {
				new FadeOutAnimation(view);
			} else {
				view.setVisibility(View.GONE);
			}
		}
		// Set even when the view was collected, so later callbacks stop touching it.
		hidden = true;
	}

}
