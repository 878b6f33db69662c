/*
 * Abstract SmartCardReader whose subclasses must also supply an initialize step that may throw
 * AldaRexException.
 */
package com.aldarex.c2sio.signer;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.exceptions.AldaRexException;

public abstract class SignerCardReader extends SmartCardReader
{
    public abstract void initialize() throws AldaRexException;
}
