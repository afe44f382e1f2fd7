package com.solveren.Weather.data;

/**
 * The unit systems of the map's values. Their names are kept in the preferences.
 */
public enum MeasurementType {
	English, Metric
}
