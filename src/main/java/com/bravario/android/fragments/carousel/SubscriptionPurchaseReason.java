/*
 * Builds one carousel page: newInstance packs the page position, starting scale and image and
 * caption resource IDs into the fragment's arguments, and onCreateView reads them back to fill an
 * inflated layout and apply the scale. The two key constants are shared by the writer and the
 * reader, so both sides must use the same keys.
 */
package com.bravario.android.fragments.carousel;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.fragments.carousel.view.CarouselRootLayout;

public class SubscriptionPurchaseReason
extends CarouselPagerAdapter.BaseCarouselFragment {
	
	/**
	 * Argument key for the caption's string resource ID; IMAGE_RES_KEY below does the same for the
	 * drawable.
	 */
	protected static String STRING_RES_KEY = "resourceidstr";
	protected static String IMAGE_RES_KEY = "resourceidimg";

	/**
	 * <p>Create a new carousel page showing the given image and caption
	 * at the given position and scale.</p>
	 */
	public static SubscriptionPurchaseReason newInstance(Activity parentActivity, int num, float scale, int imageResourceID, int stringResourceID) {
		// Fragment.instantiate creates the instance reflectively by class name; the arguments are
		// attached afterwards with setArguments instead of being passed here.
		SubscriptionPurchaseReason f = (SubscriptionPurchaseReason) SubscriptionPurchaseReason.instantiate(parentActivity, SubscriptionPurchaseReason.class.getName(), null);

		Bundle args = new Bundle();
		args.putInt("position", num);
		args.putFloat("scale", scale);
		args.putInt(IMAGE_RES_KEY, imageResourceID);
		args.putInt(STRING_RES_KEY, stringResourceID);
		f.setArguments(args);
		return f;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so the fragment shows no view.
		if (container == null) {
			return null;
		}
		// The layout's root must be a CarouselRootLayout or this cast throws; attachToRoot is
		// false because the fragment framework adds the returned view itself.
		CarouselRootLayout layout = (CarouselRootLayout) inflater.inflate(R.layout.sam_carousel_item_fragment, container, false);
		TextView text = (TextView) layout.findViewById(R.id.carouselText);
		ImageView img = (ImageView) layout.findViewById(R.id.carouselImg);
		
		CharSequence caption = getString(getArguments().getInt(STRING_RES_KEY));
        text.setText(caption);
        
        int resource = getArguments().getInt(IMAGE_RES_KEY);
        img.setImageResource(resource);
        
        // This only sets the first scale; CarouselPagerAdapter rescales the same layout as pages
        // scroll or get selected.
        layout.setScaleBoth(getArguments().getFloat("scale"));
		
		return layout;
	}
}
