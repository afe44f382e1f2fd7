package com.weather.Weather.dfpp.ads;

import net.jcip.annotations.Immutable;

/**
 * One configured ad slot: the suffix of its ad unit, and whether every request may refresh it.
 */
@Immutable
public final class TwcAdSlot {
	/**
	 * All fields and the class are final, so a slot cannot change once it is made.
	 */
	public final String slotName;
	public final String adUnitSuffix;
	public final boolean requiresAdRefresh;

	public TwcAdSlot(String slotName, String adUnitSuffix, boolean requiresAdRefresh) {
		this.slotName = slotName;
		this.adUnitSuffix = adUnitSuffix;
		this.requiresAdRefresh = requiresAdRefresh;
	}

	@Override
	public String toString() {
		return "TwcAdSlot:{slotName=" + slotName + ", adUnitSuffix=" + adUnitSuffix + ", requiresAdRefresh=" + requiresAdRefresh + "}";
	}
}
