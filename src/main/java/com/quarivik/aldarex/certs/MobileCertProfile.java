/*
 * Plain holder for three byte arrays and a BigInteger, named for certificate data, its SHA-256
 * digest, the issuer certificate and a serial number; nothing is parsed, computed or checked.
 */
package com.quarivik.aldarex.certs;

import java.math.BigInteger;

public class MobileCertProfile {

    /**
     * Every field starts null; setters store the given references as they are and getters return
     * them without copying.
     */
    private byte[]      certificateData = null;
    private byte[]      certificateDigestSha256 = null;
    private byte[]      issuerCertDER = null;
    private BigInteger  serialNumber = null;


    public byte[] getCertificateData() {
        return this.certificateData;
    }

    public byte[] getCertificateDigestSha256() {
        return this.certificateDigestSha256;
    }

    public byte[] getIssuerCertDER() {
        return this.issuerCertDER;
    }

    public BigInteger getSerialNumber() {
        return this.serialNumber;
    }

    public void setCertificateData(byte[] cd) {
        this.certificateData = cd;
    }

    public void setCertificateDigestSha256(byte[] cd) {
        this.certificateDigestSha256 = cd;
    }

    public void setIssuerCertDER(byte[] s) {
        this.issuerCertDER = s;
    }

    public void setSerialNumber(BigInteger sn) {
        this.serialNumber = sn;
    }
}
