/*
 * Stand-in for adorsys' SecureStorageException (secure-storage library, not served by any
 * registry): thrown by the SecurePreferences stand-in when a value can't be stored.
 */
package de.adorsys.android.securestoragelibrary;

public class SecureStorageException extends Exception {
    public SecureStorageException(String message) {
        super(message);
    }
}
