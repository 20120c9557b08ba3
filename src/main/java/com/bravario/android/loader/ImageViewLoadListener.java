package com.bravario.android.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Only the bitmap callback does anything; the other callbacks are empty.
 */
public final class ImageViewLoadListener implements com.b.a.b.f.a_2 {
	
	protected WeakReference<ImageView> imageViewRef;

	@Override
	public final void a() {
		
	}

	@Override
	public final void a(com.b.a.b.a.b_2 failReason) {
		
	}

	@Override
	public final void a(Bitmap loadedImage) {
		// The view is held weakly; if it has been collected, the bitmap is dropped.
		ImageView imageView = imageViewRef.get();
		if (null != imageView) {
			new BitmapSetterTask(imageView).execute(new Bitmap[]{loadedImage});
		}
	}

	@Override
	public final void b() {
		
	}

}
