/*
 * Single shared ConfigConnection that turns raw configuration text into java.util.Properties.
 * get() creates the instance lazily under a class lock. The builder handed to the superclass
 * parses each string in properties format, alongside a fixed cache id and a count of two config
 * files.
 */
package com.weather.Weather.util;

import com.weather.dal.cache.ObjectBuilder;
import com.weather.dal.fileconnections.ConfigConnection;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.annotation.Nonnull;

public final class AppRaterConfigConnection extends ConfigConnection<Properties> {

	private static final String CACHE_ID = "APP_RATER_CONFIG_FILES";
	private static final int NUM_CONFIG_FILES = 2;
	
	private static AppRaterConfigConnection instance;
	
	public static AppRaterConfigConnection get() {
		// Locking on the class makes concurrent first calls create just one instance.
		synchronized (AppRaterConfigConnection.class) {
			if (instance == null) {
				instance = new AppRaterConfigConnection();
			}
			
			return instance;
		}
	}
	
	private AppRaterConfigConnection() {
		super(new ObjectBuilder<Properties>() {

			@Override
			@Nonnull
			public Properties build(String strValues) throws Exception {
				Properties properties = new Properties();
				// The string is encoded with the platform default charset, and Properties.load
				// reads those bytes as ISO 8859-1 key=value lines.
				properties.load(new ByteArrayInputStream(strValues.getBytes()));
				return properties;
			}
		}, CACHE_ID, NUM_CONFIG_FILES, null);
	}
}
