/*
 * Callback interface with connected, initialized and error events; errors pass a numeric code and
 * message.
 */
package com.aldarex.c2sio;

public interface ConnectionListener {

    void onConnected();

    void onInitialized();

    void onError(int errorCode, String errorMessage);

}
