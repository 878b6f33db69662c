package com.quarivik.aldarex.exceptions;

/**
 * Exception thrown when the request sent to retrieve the mobile user's profile
 * was unsuccessful.
 */
public class CannotGetMobileUserProfileException
        extends AldaRexException {

    /**
     * Every constructor sets code 2128. The cause parameter is typed Exception, so an Error cannot
     * be wrapped here.
     */
    public CannotGetMobileUserProfileException() {
        super();
        exceptionCode = 2128;
    }

    public CannotGetMobileUserProfileException(Exception excp) {
        super(excp);
        exceptionCode = 2128;
    }

    public CannotGetMobileUserProfileException(String message) {
        super(message);
        exceptionCode = 2128;
    }

    public CannotGetMobileUserProfileException(String message, Exception excp) {
        super(message, excp);
        exceptionCode = 2128;
    }
}
