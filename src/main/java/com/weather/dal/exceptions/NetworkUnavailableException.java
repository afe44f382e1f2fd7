package com.weather.dal.exceptions;

/**
 * Thrown when a request is made while no network is connected.
 */
public class NetworkUnavailableException extends DalException {

    private static final long serialVersionUID = -2170815284521497633L;

    public NetworkUnavailableException(String url) {
        // The message carries the URL so a log shows which request failed.
        super("No network available for " + url);
    }
}
