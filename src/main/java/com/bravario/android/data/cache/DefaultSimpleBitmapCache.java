/*
 * Maps keys to bitmaps in a WeakHashMap with no size limit, so an entry can vanish once its key is
 * no longer strongly referenced elsewhere, and contains may later turn false.
 */
package com.bravario.android.data.cache;

import android.graphics.Bitmap;

import java.util.WeakHashMap;

public class DefaultSimpleBitmapCache implements SimpleBitmapCache {
  
  private WeakHashMap<Object, Object> hashMap = new WeakHashMap<Object, Object>();

  @Override
  public void clear() {
    hashMap.clear();
  }

  @Override
  public boolean contains(Object url) {
    return hashMap.containsKey(url);
  }

  @Override
  public Object get(Object object) {
    return hashMap.get(object);
  }

  @Override
  public void put(Object url, Bitmap bitmap) {
    hashMap.put(url, bitmap);
  }
}
