package com.weather.dal.exceptions;

/**
 * This is a general DAL exception that is thrown when an error occurs within the application layer. **
 */
public class DalException extends Exception {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 4912783119924198706L;

    /**
     * Instantiates a new dal exception.
     * 
     * @param detailMessage
     */
    public DalException(String detailMessage) {
        // The message is passed through unchanged; this exception carries no cause.
        super(detailMessage);
    }
}
