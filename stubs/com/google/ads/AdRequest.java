/* Stand-in for the old Google AdMob SDK's AdRequest: holds the targeting extras of one request. */
package com.google.ads;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

    /** Why no ad came. */
    public enum ErrorCode {
        NO_FILL
    }

    private final Map<String, Object> extras = new HashMap<String, Object>();

    public AdRequest setExtras(Map<String, Object> extras) {
        this.extras.clear();
        this.extras.putAll(extras);
        return this;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }
}
