package com.bravario.android.data.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.bravario.android.util.AppLog;

import java.util.Collection;
import java.util.LinkedList;

public class MemoryImageCache implements ImageCache
{
	private static final String TAG = "SAM" + MemoryImageCache.class.getSimpleName();
	protected LruCache<Object, Bitmap> bitmaps;
	protected Collection<Object> entries;

	public MemoryImageCache(Context context)
	{
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// One eighth of the app's memory class, in bytes, the same unit sizeOf reports per bitmap. For
		// example, a memory class of 64 gives 8,388,608 bytes.
		int maxBitmapSize = (1024 * 1024 * am.getMemoryClass()) / 8;

		AppLog.logInfo(TAG, "Using an in-memory cache of " + maxBitmapSize);
		entries = new LinkedList<>();
		bitmaps = new LruCache(maxBitmapSize)
		{
			@Override
			public final int sizeOf(Object key, Object o)
			{
				Bitmap bitmap = (Bitmap) o;
				// Size is counted in bytes: row bytes times height.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public final void clear()
	{
		bitmaps.evictAll();
		entries.clear();
	}
}
