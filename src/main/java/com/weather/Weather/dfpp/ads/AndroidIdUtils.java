package com.weather.Weather.dfpp.ads;

import android.provider.Settings;

import com.google.common.hash.Hashing;
import com.weather.Weather.util.FlagshipApplication;

import java.nio.charset.Charset;

/**
 * The device's Android id, hashed, for beacons that count devices.
 */
public final class AndroidIdUtils {
	private AndroidIdUtils() {
	}

	/** The SHA-1 hex of the Android id; of "" when the device has none. */
	public static String getHashedAndroidId() {
		final String id = Settings.Secure.getString(FlagshipApplication.getRootContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// UTF-8 is fixed so the hash does not depend on the platform charset. The result is 40
		// lowercase hex digits, and all devices without an id get the same one.
		return Hashing.sha1().hashString(id == null ? "" : id, Charset.forName("UTF-8")).toString();
	}
}
