package com.weather.Weather.startup;

import java.util.HashMap;

/**
 * Location types.
 */
public enum OldLocationType {

	/**
	 * Default state (Unknown).
	 */
	eLocationEmpty(0),
    eLocationCity(1),
	/**
	 * Zip code.
	 */
	eLocationPostalCode(4),
    /**
	 * Golf course.
	 */
	eLocationGolfCourse(5),
	/**
	 * Airport location.
	 */
	eLocationAirport(9),
    /**
	 * Ski Resort Location.
	 */
	eLocationSkiResort(11),
    /**
	 * Recreation location; point of interest.
	 */
	eLocationRecreationLocation(13),
	/**
	 * Intersection; 2 streets.
	 */
	eLocationIntersection(16),
	/**
	 * School.
	 */
	eLocationSchool(17),
	/**
	 * Shopping center.
	 */
	eLocationShoppingCenter(18),
	/**
	 * Outdoor location.
	 */
	eLocationOutdoorLocation(19),
	/**
	 * Event venue.
	 */
	eLocationEventVenue(20),
	/**
	 * Lake or river.
	 */
	eLocationLakeOrRiver(21);

	/**
	 * The ints are stored codes, not ordinals; the missing numbers such as 2, 3 and 6 are not
	 * members.
	 */
	private final int					value;
	private static HashMap<Integer, OldLocationType>	map;

	private OldLocationType(final int value) {
		this.value = value;
		add();
	}

	/**
	 * Each constant's constructor runs before the static fields are initialised, so the map is
	 * created lazily from here.
	 */
	private void add() {
		if (map == null) {
			map = new HashMap<Integer, OldLocationType>();
		}
		// A repeated value would replace the earlier constant in the lookup.
		map.put(value, this);
	}

	public int getValue() {
		return value;
	}

	/**
	 * get the location type from a predefined LocationType enumerator.
	 */
	public static OldLocationType getMember(final int num) {
		// Looks up by stored code, e.g. 9 gives eLocationAirport; any code that is not listed
		// throws.
		final OldLocationType result = map.get(num);

		if (result == null) {
			throw new IllegalArgumentException("LocationType not valid for:" + num);
		}

		return map.get(num);
	}
}
