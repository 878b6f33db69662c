package com.quarivik.aldarex.certs;

import java.io.Serializable;

/**
 * The keyUsage extension of a certificate, kept as the one byte that ArkX509v3Extensions decodes
 * from its bit string.
 */
public class ArkX509CertificateKeyUsage implements Serializable {

    private final byte[] data;

    public ArkX509CertificateKeyUsage(byte[] data) {
        this.data = data;
    }
}
