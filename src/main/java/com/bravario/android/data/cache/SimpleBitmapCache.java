/*
 * Contract for in-memory bitmap caches keyed by any object.
 */
package com.bravario.android.data.cache;

import android.graphics.Bitmap;

public interface SimpleBitmapCache {
  public void clear();
  public boolean contains(Object value);
  public Object get(Object key);
  public void put(Object key, Bitmap value);
}
