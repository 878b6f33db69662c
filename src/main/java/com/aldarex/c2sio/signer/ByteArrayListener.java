/*
 * Callback interface that receives one packet as a byte array.
 */
package com.aldarex.c2sio.signer;

interface ByteArrayListener
{
    void onData(byte[] packet);
}
