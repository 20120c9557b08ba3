/*
 * Keeps bitmaps in memory under a byte budget taken from the app's memory class, evicting the
 * least recently used ones when full. Keys stored with a null bitmap go in a separate list, so
 * contains reports them while get returns null.
 */
package com.bravario.android.data.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.google.inject.Inject;
import com.bravario.android.util.AppLog;

import java.util.Collection;
import java.util.LinkedList;

public class LruSimpleBitmapCache implements SimpleBitmapCache {

  private static final String TAG = "SAM" + LruSimpleBitmapCache.class.getSimpleName();
  protected static final int CACHE_SIZE_MEMORY_FRACTION = 8;
  
  protected LruCache<Object, Bitmap> memoryCache;
  
  /**
   * LruCache cannot contain nulls, so keys stored with a null bitmap are remembered here instead.
   */
  protected Collection<Object> nullKeys;
  
  @Inject
  public LruSimpleBitmapCache(Context context) {
    // memory cache
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // One eighth of the per-app heap limit in bytes: a memory class of 64 gives 1048576 * 64 / 8 =
    // 8388608 bytes.
    int cacheSizeInBytes = 1048576 * manager.getMemoryClass() / CACHE_SIZE_MEMORY_FRACTION;
    AppLog.logInfo(TAG, "Using an in-memory cache of " + cacheSizeInBytes);
    
    nullKeys = new LinkedList<Object>();
    memoryCache = new LruCache<Object, Bitmap>(cacheSizeInBytes) {
      // Sizes each entry in bytes so that the maximum set above counts bytes rather than entries.
      protected int sizeOf(Object key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
      }
    };
  }
  
  @Override
  public void clear() {
    memoryCache.evictAll();
    nullKeys.clear();
  }

  @Override
  public boolean contains(Object value) {
    // The null check keeps a null key away from LruCache.get, which rejects nulls.
    return nullKeys.contains(value) || (value != null && memoryCache.get(value) != null);
  }

  @Override
  public Object get(Object value) {
    return nullKeys.contains(value) ? null : memoryCache.get(value);
  }

  @Override
  public void put(Object value, Bitmap bitmap) {
    if (bitmap == null) {
      nullKeys.add(value);
    }
    else {
      memoryCache.put(value, bitmap);
    }
  }
}
