/* Stand-in for the SessionM rewards SDK's SessionM: the kinds of its screens. */
package com.sessionm.api;

public class SessionM {

    /** The SDK's screens. */
    public enum ActivityType {
        PORTAL,
        INTRODUCTION
    }
}
