package com.solveren.Weather.data;

/**
 * The kinds of places whose conditions the weather map shows as points. Their names are kept in the preferences.
 */
public enum DataPointType {
	/**
	 * Renaming a constant orphans the names already stored.
	 */
	City, School, Airport, Recreation, Golf, Lakes, None
}
