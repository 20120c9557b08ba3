/*
 * Image loading listener that acts only on successful loads, handing the loaded bitmap to a
 * BitmapSetterTask for the target ImageView. Start, failure and cancellation are ignored.
 */
package com.bravario.android.loader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;

public final class ImageViewLoadListener implements ImageLoadingListener {
	
	protected WeakReference<ImageView> imageViewRef;

	@Override
	public final void onLoadingStarted(String imageUri, View view) {
		
	}

	@Override
	public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		
	}

	@Override
	public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// Prefers the view the loader passes. The weak reference is used only when that view is
		// not an ImageView and the reference has been set; with neither, the bitmap is dropped.
		ImageView imageView = view instanceof ImageView ? (ImageView) view : (null != imageViewRef ? imageViewRef.get() : null);
		if (null != imageView) {
			new BitmapSetterTask(imageView).execute(new Bitmap[]{loadedImage});
		}
	}

	@Override
	public final void onLoadingCancelled(String imageUri, View view) {
		
	}

}
