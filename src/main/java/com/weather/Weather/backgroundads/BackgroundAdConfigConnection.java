/*
 * Provides one shared ConfigConnection whose builder turns each file's contents into a
 * BackgroundAdConfig through createBackgroundAdConfig, passing CACHE_ID, NUM_CONFIG_FILES and null
 * to the superclass. Any parse or validation exception thrown there propagates out of build.
 */
package com.weather.Weather.backgroundads;

import com.weather.dal.cache.ObjectBuilder;
import com.weather.dal.fileconnections.ConfigConnection;

import javax.annotation.Nonnull;

/**
 * This class is intended to manage downloading/ building BackgroundAdConfig objects from background ad config files
 */
public final class BackgroundAdConfigConnection extends ConfigConnection<BackgroundAdConfig> {

    private static final String CACHE_ID = "BACKGROUND_AD_CONFIG_FILES";
    private static final int NUM_CONFIG_FILES = 10;

    private static BackgroundAdConfigConnection instance;

    /**
     *
     * @return
     *      get a singleton instance of this class
     */
    public static BackgroundAdConfigConnection get() {
        // Locking on the class means concurrent first calls create only one instance.
        synchronized (BackgroundAdConfigConnection.class) {
            if (instance == null) {
                instance = new BackgroundAdConfigConnection();
            }
            return instance;
        }
    }

    private BackgroundAdConfigConnection() {
        super(new ObjectBuilder<BackgroundAdConfig>() {
            @Nonnull
            @Override
            public BackgroundAdConfig build(final String contents) throws Exception {
                return BackgroundAdConfig.createBackgroundAdConfig(contents);
            }
        }, CACHE_ID, NUM_CONFIG_FILES, null);
    }
}
