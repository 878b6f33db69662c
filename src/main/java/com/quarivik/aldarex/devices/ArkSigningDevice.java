/*
 * Abstract base for signing devices. Subclasses supply certificate listing, PKCS#1 signing,
 * decryption, initialization and verification, while the base holds a device type code, a
 * deferred-signing flag and card reader override settings. buildASN1ForDataToBeSigned wraps a raw
 * digest in a DER DigestInfo structure, the encoding that PKCS#1 v1.5 signing pads and signs. A
 * static block registers the BouncyCastle provider from the spongycastle package when the class is
 * first loaded.
 */
package com.quarivik.aldarex.devices;

import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotBuildASN1StructureForDigestToBeSignedException;

import java.io.IOException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public abstract class ArkSigningDevice {

    /**
     * Device type codes 1 to 9. They are instance constants rather than static ones, so they are
     * read through an object, and setSigningDeviceType accepts any int, not only these.
     */
    public final int ARK_WEB_SIGNER_DEVICE      = 1;
    public final int ARK_REMOTE_SIGNER_DEVICE   = 2;
    public final int HSM_DEVICE                 = 3;
    public final int SMART_CARD_DEVICE          = 4;
    public final int PFX_STORE                  = 5;
    public final int JAVA_KEY_STORE             = 6;
    public final int MOBILE_SIGNATURE_DEVICE    = 7;
    public final int ANDROID_SIGNING_DEVICE     = 8;
    public final int iOS_SIGNING_DEVICE         = 9;

    /**
     * Starts at 0, which matches none of the codes above, until setSigningDeviceType assigns a
     * value.
     */
    protected int signingDeviceType;

    protected boolean signingDeferred = false;

    /**
     * Reader override settings of a card device: whether the reader choice is overridden, and the
     * device type code it runs as.
     */
    protected boolean iCardReaderOverwriteMode;
    protected int eCurrentReaderOverwriteMode;

    /** Set by devices that sign through a mobile operator rather than a card. */
    protected boolean mobileDevice;

    static {
        // Position 1 places the provider ahead of every installed one, so JCE lookups without a
        // provider name try it first. If a provider of the same name is already installed,
        // insertProviderAt returns -1 and leaves the list unchanged.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Builds DigestInfo ::= SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING } and returns its DER
     * bytes. The OID is fixed and the input length is not checked, so any byte array is labelled
     * with that one algorithm. For a 32-byte digest the result is 51 bytes: a 19-byte prefix
     * followed by the digest.
     */
    public byte[] buildASN1ForDataToBeSigned(byte[] digestToBeSigned)
            throws AldaRexException {
        try {
            ASN1Encodable digestAlgorithmOid = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
            ASN1Encodable algorithmParameters = DERNull.INSTANCE;
            ASN1Encodable[] algorithmIdentifierElements = new ASN1Encodable[2];
            algorithmIdentifierElements[0] = digestAlgorithmOid;
            algorithmIdentifierElements[1] = algorithmParameters;
            DERSequence algorithmIdentifier = new DERSequence(algorithmIdentifierElements);
            DEROctetString digestOctetString = new DEROctetString(digestToBeSigned);
            ASN1Encodable[] digestInfoElements = new ASN1Encodable[2];
            digestInfoElements[0] = algorithmIdentifier;
            digestInfoElements[1] = digestOctetString;
            DERSequence digestInfo = new DERSequence(digestInfoElements);
            return digestInfo.getEncoded();
        }
        catch (IOException ioExcp) {
            // Only an IOException from getEncoded reaches this line. The Throwable constructor
            // leaves the code field at 0, but that class's getExceptionCode override still returns
            // 2080.
            throw new CannotBuildASN1StructureForDigestToBeSignedException(ioExcp);
        }
    }

    abstract public byte[] cipherDecrypt(X509Certificate x509Certificate,
                                         byte[] digestToBeDecrypted)
            throws AldaRexException;

    public int getSigningDeviceType() {
        return signingDeviceType;
    }

    abstract public void initialize()
            throws AldaRexException;

    public boolean isSigningDeferred() {
        return signingDeferred;
    }

    abstract public List<ArkX509Certificate> listCertificates()
            throws AldaRexException;

    public void setSigningDeferred(boolean signingDeferred) {
        this.signingDeferred = signingDeferred;
    }

    public void setSigningDeviceType(int signingDeviceType) {
        this.signingDeviceType = signingDeviceType;
    }

    abstract public byte[] signPKCS1InSession(ArkX509Certificate signingCert,
                                              byte[] digestToBeSigned)
            throws AldaRexException;

    abstract public void verify()
            throws AldaRexException;
}
