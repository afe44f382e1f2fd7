package com.belronor.android.framework.settings.helpers;

/** Switches for the map library's debug logging. */
public final class ConfigInfo {

    /**
     * Not final, so it can be switched at run time; off by default.
     */
    public static boolean DEBUG = false;

    private ConfigInfo() {
    }
}
