package com.weather.dal.fileconnections;

import com.weather.dal.cache.SimpleKey;

import net.jcip.annotations.Immutable;

/** This cache key class tracks two separate values: I) The file name used to store a single config file II) The server URL to query when fetching the file
 */
@Immutable
public class ConfigConnectionKey extends SimpleKey {

    /**
     * Argument order fixes the positions read back: 0 is the URL, 1 the file name.
     */
    public ConfigConnectionKey(String serverUrl, String fileName) {
        super(serverUrl, fileName);
    }

    /**
     * The Server URL for the connection If something goes wrong in the loading of the file, we can fetch it from here
     * 
     * @return The server URL.
     */
    public String getUrl() {
        // Reads position 0 as set by the constructor.
        return (String) super.get(0);
    }

    /**
     * The Raw File Name Used as the base name of the file in the raw cache.
     * 
     * @return The raw file name.
     */
    public String getRawFileName() {
        // Also serves as the app private file name and the raw resource name.
        return (String) super.get(1);
    }

    /**
     * @see com.weather.dal.cache.SimpleKey#toString()
     */
    @Override
    public String toString() {
        // Shows both parts for logging.
        return getUrl() + ", " + getRawFileName();
    }
}
