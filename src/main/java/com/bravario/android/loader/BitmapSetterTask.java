/*
 * AsyncTask whose background step only returns the first bitmap passed to execute. Its real effect
 * is to set that bitmap on the target ImageView from onPostExecute on the UI thread.
 */
package com.bravario.android.loader;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public final class BitmapSetterTask extends AsyncTask {
	
	protected WeakReference<ImageView> imageViewRef;
	
	public BitmapSetterTask(final ImageView imageView) {
		imageViewRef = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// Callers must pass a Bitmap[] array itself, as ImageViewLoadListener does. Separate
		// Bitmap arguments would arrive as an Object[] and fail this cast.
		return ((Bitmap[]) params)[0];
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Bitmap bitmap = (Bitmap) result;
		super.onPostExecute(bitmap);
		// Skips the set if the view has been garbage collected.
		ImageView imageView = imageViewRef.get();
		if (null != imageView)
			imageView.setImageBitmap(bitmap);
	}
	
}
