package com.weather.Weather.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.weather.Weather.backgroundads.BitmapWrapper;

/**
 * Decodes, cuts and scales background pictures, and frees the ones a view no longer shows.
 */
public final class BitmapUtil {
	private BitmapUtil() {
	}

	/**
	 * Decodes the file and cuts it to the width and height from its top left corner; a size of -1
	 * keeps the picture's own. The bitmap is null when the file cannot be decoded.
	 */
	public static BitmapWrapper crop(String pathName, int width, int height) {
		final Bitmap bitmap = BitmapFactory.decodeFile(pathName);
		if (bitmap == null) {
			return new BitmapWrapper(pathName, null, false);
		}
		final BitmapWrapper decoded = new BitmapWrapper(pathName, bitmap, false);
		// A negative size keeps that side: -1 by 800 on a 1200×1600 picture gives 1200×800.
		return simpleCrop(decoded, width < 0 ? bitmap.getWidth() : width, height < 0 ? bitmap.getHeight() : height);
	}

	/** Cuts the bitmap to at most the width and height from its top left corner. */
	public static BitmapWrapper simpleCrop(BitmapWrapper wrapper, int width, int height) {
		final Bitmap bitmap = wrapper.bitmap;
		// A size larger than the bitmap is clamped, so createBitmap never reads past its edge.
		final int w = Math.min(width, bitmap.getWidth());
		final int h = Math.min(height, bitmap.getHeight());
		// When nothing is cut, the given wrapper itself is returned, not a copy.
		if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
			return wrapper;
		}
		return new BitmapWrapper(wrapper.pathName, Bitmap.createBitmap(bitmap, 0, 0, w, h), true);
	}

	/**
	 * Scales the bitmap, keeping its proportions, until it covers the width and height; the
	 * bitmap is the same one when it already does.
	 */
	public static BitmapWrapper stretch(BitmapWrapper wrapper, int width, int height) {
		final Bitmap bitmap = wrapper.bitmap;
		// The larger ratio makes both sides cover the target: 400×300 into 800×900 gives max(2, 3)
		// = 3 and so 1200×900.
		final float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Never scales down. A picture that already covers the target is returned as it is.
		if (scale <= 1) {
			return wrapper;
		}
		return new BitmapWrapper(wrapper.pathName, Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true), true);
	}

	/** Takes the view's background away and frees its bitmap unless a cache still holds it. */
	public static void purgeView(View view) {
		final Drawable background = view.getBackground();
		// The view lets go of the drawable first, so the bitmap is no longer drawn when it may be
		// recycled.
		view.setBackgroundDrawable(null);
		if (background instanceof BitmapDrawable) {
			ResizedBitmapMemoryCache.CACHE.recycleIfNotInCache(((BitmapDrawable) background).getBitmap(), null);
		}
	}
}
