package com.weather.Weather.dfpp.ads;

import com.weather.dal.locations.TwcLocation;

import net.jcip.annotations.Immutable;

/**
 * One banner request: the location its weather targeting comes from and the screen's ad slot.
 */
@Immutable
public final class AdCallData {
	/**
	 * The place whose weather targets the ad.
	 */
	public final TwcLocation location;
	public final String slotName;

	/**
	 * No checks are made here, so either field may be null.
	 */
	public AdCallData(TwcLocation location, String slotName) {
		this.location = location;
		this.slotName = slotName;
	}

	@Override
	public String toString() {
		return "AdCallData:{location=" + location + ", slotName=" + slotName + "}";
	}
}
