/*
 * Image loader displayer that wraps each loaded bitmap in a RoundedDrawable, so the target shows
 * it as a centre-cropped circle whatever source it was loaded from.
 */
package com.bravario.android.loader;

import android.graphics.Bitmap;

import com.bravario.android.component.RoundedDrawable;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class RoundedBitmapProcessor implements BitmapDisplayer {

	@Override
	public final void display(final Bitmap bitmap, final ImageAware displayer, final LoadedFrom loadedFrom) {
		displayer.setImageDrawable(new RoundedDrawable(bitmap));
	}

}
