package com.solveren.Weather;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
