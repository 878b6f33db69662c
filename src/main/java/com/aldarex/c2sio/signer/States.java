package com.aldarex.c2sio.signer;

/**
 * Library states. Only the names are defined here, not the transitions between them.
 */
public enum States
{
    /** Library has been initialized. */
    Initialized,

    /** Library is initializing. */
    Initializing,

    /** Library is connected. */
    Connected,

    /** Library is disconnected. */
    Disconnected,

    /** Library is not initialized. */
    Uninitialized,

    /**
     * Connecting.
     */
    Connecting
}
