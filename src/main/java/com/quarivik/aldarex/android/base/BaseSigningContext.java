package com.quarivik.aldarex.android.base;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;

/**
 * Base of the signing contexts, which keep the list of readers. Readers report a change of their
 * slot state here.
 */
public abstract class BaseSigningContext {

    public abstract void OnStatusChanged(SmartCardReader smartCardReader);
}
