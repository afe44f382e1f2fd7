package com.weather.Weather.dfpp.ads;

import com.weather.Weather.backgroundads.BitmapWrapper;

/**
 * A screen whose background can be replaced by a weather or sponsored picture.
 */
public interface UpdatableBackground {
	/** Shows the picture; false when it could not be shown. */
	boolean updateBackground(boolean isAd, boolean isDfp, BitmapWrapper bitmapWrapper, String caller);
}
