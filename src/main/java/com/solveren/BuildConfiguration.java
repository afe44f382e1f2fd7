package com.solveren;

/**
 * Whether this is a preload build.
 */
public interface BuildConfiguration {
    /**
     * Constant compile-time flag; other code reading it is fixed to false in this build.
     */
    public static final boolean isPreload = false;    
}
