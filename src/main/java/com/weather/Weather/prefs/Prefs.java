package com.weather.Weather.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.weather.Weather.util.FlagshipApplication;

/**
 * A shared preferences file whose keys are the names of an enum's constants. The file is opened
 * on first use, so a Prefs can be made before the application has started.
 *
 * @param <K> the enum of keys
 */
public class Prefs<K extends Enum<K>> {

	private final String fileName;

	public Prefs(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Looked up on every call, so no context is needed when a Prefs is made. Android returns the
	 * same object for the same file name.
	 */
	private SharedPreferences preferences() {
		return FlagshipApplication.getRootContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public boolean contains(K key) {
		// Values are stored under the constant's name, so renaming a constant loses what was
		// stored under the old name.
		return preferences().contains(key.name());
	}

	public boolean getBoolean(K key, boolean defaultValue) {
		return preferences().getBoolean(key.name(), defaultValue);
	}

	public void putBoolean(K key, boolean value) {
		// commit writes synchronously on the calling thread.
		preferences().edit().putBoolean(key.name(), value).commit();
	}

	public void putInt(K key, int value) {
		preferences().edit().putInt(key.name(), value).commit();
	}

	public String getString(K key, String defaultValue) {
		return preferences().getString(key.name(), defaultValue);
	}

	public void remove(K key) {
		preferences().edit().remove(key.name()).commit();
	}
}
