package com.weather.dal.exceptions;

/**
 * Exception that wraps the cause of a network timeout. **
 */
public class NetworkTimeoutException extends Exception {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 4912783119924198706L;

    /**
     * Instantiates a new network timeout exception.
     * 
     * @param cause
     */
    public NetworkTimeoutException(Throwable cause) {
        // Only the cause is kept, so the message becomes the cause's toString, per Throwable.
        super(cause);
    }
}
