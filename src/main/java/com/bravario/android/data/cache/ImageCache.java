/*
 * Contract for image caches that callers can empty on demand.
 */
package com.bravario.android.data.cache;

public interface ImageCache
{
	void clear();
}
