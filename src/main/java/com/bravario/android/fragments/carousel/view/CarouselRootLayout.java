package com.bravario.android.fragments.carousel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root view of one carousel page (sam_carousel_item_fragment, id carouselContainer). The pager
 * adapter grows the selected page and shrinks its neighbours through setScaleBoth.
 */
public class CarouselRootLayout extends LinearLayout {

	public CarouselRootLayout(Context context) {
		super(context);
	}

	public CarouselRootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CarouselRootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Scales the page by the same factor in both directions, around its centre.
	 */
	public void setScaleBoth(float scale) {
		setScaleX(scale);
		setScaleY(scale);
	}
}
