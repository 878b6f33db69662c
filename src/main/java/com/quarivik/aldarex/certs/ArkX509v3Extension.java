package com.quarivik.aldarex.certs;

import java.io.Serializable;

/**
 * One certificate extension as found: its OID and the DER of the whole Extension sequence.
 */
public class ArkX509v3Extension implements Serializable {

    private final String oid;
    private final byte[] data;

    public ArkX509v3Extension(String oid, byte[] data) {
        this.oid = oid;
        this.data = data;
    }
}
