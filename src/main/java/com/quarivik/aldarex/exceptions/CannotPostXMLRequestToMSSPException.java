/*
 * Checked exception with code 2131. Each constructor assigns the code after the parent call, since
 * the parent's matching constructors leave it at 0, and getExceptionCode is inherited.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

/**
 * Exception thrown when an XML request could not be posted to the MSSP.
 */
public class CannotPostXMLRequestToMSSPException extends AldaRexException
        implements Serializable {

    public CannotPostXMLRequestToMSSPException() {
        super();
        exceptionCode = 2131;
    }

    public CannotPostXMLRequestToMSSPException(String message) {
        super(message);
        exceptionCode = 2131;
    }

    public CannotPostXMLRequestToMSSPException(String message, Throwable cause) {
        super(message, cause);
        exceptionCode = 2131;
    }

    public CannotPostXMLRequestToMSSPException(Throwable cause) {
        super(cause);
        exceptionCode = 2131;
    }
}
