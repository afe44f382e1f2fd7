package com.weather.dal.fileconnections;

import net.jcip.annotations.Immutable;

/** This cache key class extends a ConfigConnectionKey with one more value:
 * 
 * Whether a network connection should be made to fetch the most recent version of the file.
 * 
 * It also tracks the URL to read so we can ask the file cache to fetch it from that URL as needed
 * 
 * Note: All fields of this class are final so instances are immutable.
 * 
 * 
 */
@Immutable
public class ActiveConfigConnectionKey extends ConfigConnectionKey {

    /**
     * Only this flag is added; the URL and file name come from the wrapped key.
     */
    private final boolean makeNetworkConnection;

    /**
     * Instantiates a new active config connection key.
     * 
     * @param key The config connection key from which to pull parameters
     * @param makeNetworkConnection Indicates if a network connection to get the most recent version should be made
     * 
     */
    public ActiveConfigConnectionKey(ConfigConnectionKey key, boolean makeNetworkConnection) {
       // Copies the URL and file name, so equality with the wrapped key rests on SimpleKey's
       // handling of those two values.
       super(key.getUrl(), key.getRawFileName());
       // The same URL and file name with a different flag may form a different file cache key.
       this.makeNetworkConnection = makeNetworkConnection;
    }

    /**
     * If true, then a network connection to fetch the most recent version of the file should be made.
     * 
     * @return True, then a network connection to fetch the most recent version of the file should be made.
     */
    public boolean makeNetworkConnection() {
        return makeNetworkConnection;
    }
}
