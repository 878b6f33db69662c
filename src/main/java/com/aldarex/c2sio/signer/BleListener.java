package com.aldarex.c2sio.signer;

/**
 * Connection events from BleManager. The error callbacks come after BleManager has already
 * disconnected.
 */
interface BleListener
{
    /**
     * Called when connection has been made to bluetooth device.
     */
    void onConnected();

    /**
     * Called when error occurred during connection to card reader.
     *
     * @param exception Exception occurred during connection.
     */
    void onConnectError(Exception exception);

    /**
     * Called when IOException occurred during connection to card reader.
     *
     * @param exception Exception occurred during connection.
     */
    void onIoError(Exception exception);

    /**
     * Called when Disconnected.
     */
    void onDisconnected();
}
