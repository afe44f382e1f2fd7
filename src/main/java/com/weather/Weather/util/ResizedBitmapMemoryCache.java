package com.weather.Weather.util;

import android.graphics.Bitmap;

/**
 * The memory cache of resized background bitmaps. It keeps none yet, so every bitmap handed back
 * is freed.
 */
public final class ResizedBitmapMemoryCache {

	public static final ResizedBitmapMemoryCache CACHE = new ResizedBitmapMemoryCache();

	private ResizedBitmapMemoryCache() {
	}

	/** Frees the bitmap unless the cache holds it under the key (null for any key). */
	public void recycleIfNotInCache(Bitmap bitmap, String key) {
		// The key is not used: every bitmap not yet freed is recycled, so the caller must not draw
		// it afterwards.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
