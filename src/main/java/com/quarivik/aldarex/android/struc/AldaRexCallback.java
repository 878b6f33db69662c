package com.quarivik.aldarex.android.struc;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;

import java.util.List;

/**
 * Receives the whole list of connected readers each time the signing context sees it change.
 */
public interface AldaRexCallback {

    void callback(List<SmartCardReader> readers);
}
