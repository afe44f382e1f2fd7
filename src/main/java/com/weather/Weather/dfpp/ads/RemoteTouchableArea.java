package com.weather.Weather.dfpp.ads;

import android.view.View;

/**
 * A screen with an area whose taps open the sponsored background's link.
 */
public interface RemoteTouchableArea {
	/**
	 * May return null. The touchable area is then left unlinked.
	 */
	View getTouchableView();
}
