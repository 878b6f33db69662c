/*
 * Callback interface reporting reader success, failure, response data and errors.
 */
package com.aldarex.c2sio.signer;

interface ReaderCallback
{
    void onSuccess();
    void onFailure(Exception exception);
    void onData(byte[] readerResponse);
    void onError(Exception exception);
}
