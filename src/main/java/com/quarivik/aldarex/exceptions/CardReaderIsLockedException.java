/*
 * Checked exception with code 2027. Causes are typed as Exception, and each constructor assigns
 * the code after the parent call.
 */
package com.quarivik.aldarex.exceptions;

public class CardReaderIsLockedException extends AldaRexException {

    public CardReaderIsLockedException() {
        super();
        exceptionCode = 2027;
    }

    public CardReaderIsLockedException(Exception excp) {
        super(excp);
        exceptionCode = 2027;
    }

    public CardReaderIsLockedException(String message) {
        super(message);
        exceptionCode = 2027;
    }

    public CardReaderIsLockedException(String message, Exception excp) {
        super(message, excp);
        exceptionCode = 2027;
    }
}
