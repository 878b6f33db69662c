package com.quarivik.aldarex.exceptions;

/**
 * Exception thrown when the data to be displayed so that the user can approve
 * the signing operation on his/her mobile device is empty.
 */
public class MobileDataToBeDisplayedCannotBeEmptyException
        extends AldaRexException {

    /**
     * Every constructor sets code 2129 after super, including the no-argument one. The cause
     * parameter is typed Exception, so an Error cannot be wrapped here.
     */
    public MobileDataToBeDisplayedCannotBeEmptyException() {
        super();
        exceptionCode = 2129;
    }

    public MobileDataToBeDisplayedCannotBeEmptyException(Exception excp) {
        super(excp);
        exceptionCode = 2129;
    }

    public MobileDataToBeDisplayedCannotBeEmptyException(String message) {
        super(message);
        exceptionCode = 2129;
    }

    public MobileDataToBeDisplayedCannotBeEmptyException(String message,
                                                         Exception excp) {
        super(message, excp);
        exceptionCode = 2129;
    }
}
