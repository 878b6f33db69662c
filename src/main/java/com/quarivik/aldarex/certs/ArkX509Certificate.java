/*
 * Turns an X.509 certificate, given either as a JCA X509Certificate or as DER bytes, into a
 * serializable holder of the values the rest of the library reads. Both constructors finish in the
 * same state: the JCA object, the DER bytes, an issuerCert stub that carries only the issuer's
 * name string, and a SpongyCastle ASN.1 tree. parseCertificate then walks that tree to set the
 * serial number, signature and digest codes, validity dates and status, issuer and subject names,
 * and version 3 extensions. Unreadable input and unsupported signature algorithms are reported as
 * AldaRexException. The digest, key parts and subject name are computed on first request and then
 * cached.
 */
package com.quarivik.aldarex.certs;

import android.util.Log;

import com.quarivik.aldarex.constants.AldaRexConstant;
import com.quarivik.aldarex.exceptions.AldaRexException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1GeneralizedTime;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1StreamParser;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.DERSequenceParser;
import org.spongycastle.asn1.pkcs.RSASSAPSSparams;

public class ArkX509Certificate implements Serializable {

    /**
     * Cached SHA-256 of data, filled on the first getCertificateDigestSha256 call and not cleared
     * when getEncoded replaces data.
     */
    protected byte[] certificateDigestSha256;
    private int certificateType;
    private byte[] data;
    private byte[] akisCertificateAddress;
    /**
     * Stays -1 until setAkisPrivateKeyIndex stores an index.
     */
    private int akisPrivateKeyIndex = -1;
    /**
     * Transient: it is null after deserialization, while the values parseCertificate derived from
     * it remain.
     */
    private transient ASN1Encodable asn1Object;
    protected byte[] publicKeyModulus;
    protected byte[] publicKeyExponent;
    protected BigInteger serialNumber;
    private ArkCertificateX500Name issuerDN;
    /**
     * Not a parsed certificate: the constructors create an empty instance that holds only the
     * issuer's distinguished name string, which its getX509SubjectName then returns.
     */
    private ArkX509Certificate issuerCert;
    private ArkCertificateX500Name subjectDN;
    private int signatureAlgorithmID;
    private int digestAlgorithmID;
    private Date notBefore;
    private Date notAfter;
    /**
     * Set once at construction against the current clock and never refreshed, even if the object
     * outlives notAfter.
     */
    private int validityStatus;
    private boolean qualified;
    /**
     * Set to "3" only when parseCertificate finds extensions; otherwise it stays null.
     */
    private String version;
    private ArkX509v3Extensions v3Extensions;
    protected X509Certificate x509Certificate;
    protected String x509SubjectName;
    /**
     * Constructor.
     */
    public ArkX509Certificate() {}

    
    /**
     * Constructor.
     * @param x509Certificate
     * @throws com.quarivik.aldarex.exceptions.AldaRexException
     */
    public ArkX509Certificate(X509Certificate x509Certificate) throws AldaRexException {
        
        this.x509Certificate = x509Certificate;
        // The stub's x509Certificate stays null, so the preset name is what keeps its
        // getX509SubjectName from reading that null object.
        this.issuerCert = new ArkX509Certificate();
        this.issuerCert.setX509SubjectName(this.x509Certificate.getIssuerDN().getName());

        byte[] certDer;
        try {
            // Encodes through the JCA object, so data is exactly the DER that the ASN.1 parse
            // below reads.
            certDer = x509Certificate.getEncoded();
            this.data = certDer;
        } catch (Exception ex) {
            Log.e("AldaRex - ArkX509Certificate", "The provided data is not a valid certificate ASN.1 data");
            throw new AldaRexException("The provided data is not a valid certificate ASN.1 data");
        }

        try {
            final ASN1StreamParser p = new ASN1StreamParser(certDer);
            // An indefinite-length encoding would yield a different parser type; the cast then
            // fails and surfaces as AldaRexException.
            final DERSequenceParser seq = (DERSequenceParser) p.readObject();
            this.asn1Object = (ASN1Sequence) seq.toASN1Primitive();
        } catch (Exception e) {
            Log.e("AldaRex - ArkX509Certificate", "The provided data is not a valid certificate ASN.1 data");
            throw new AldaRexException("The provided data is not a valid certificate ASN.1 data");
        }
        
        this.parseCertificate();
    }

    /**
     * Constructor.
     * @param data
     * @throws com.quarivik.aldarex.exceptions.AldaRexException
     */
    public ArkX509Certificate(byte[] data) throws AldaRexException {
        
        // The caller's array is stored itself, not a copy, so changes to it before the first
        // digest request alter what getCertificateDigestSha256 hashes.
        this.data = data;

        try {
            // The JCA parse checks that the bytes decode as a certificate and provides the object
            // the lazy getters read; the SpongyCastle parse below reads the same bytes for the
            // fields parseCertificate sets.
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final ByteArrayInputStream in = new ByteArrayInputStream(data);
            this.x509Certificate = (X509Certificate) cf.generateCertificate(in);
            this.issuerCert = new ArkX509Certificate();
            this.issuerCert.setX509SubjectName(this.x509Certificate.getIssuerDN().getName());
        } catch (Exception ex) {
            Log.e("AldaRex - ArkX509Certificate", "The provided data is not a valid certificate ASN.1 data");
            throw new AldaRexException("The provided data is not a valid certificate ASN.1 data");
        }

        try {
            final ASN1StreamParser p = new ASN1StreamParser(data);
            final DERSequenceParser seq = (DERSequenceParser) p.readObject();
            this.asn1Object = (ASN1Sequence) seq.toASN1Primitive();
        } catch (Exception e) {
            Log.e("AldaRex - ArkX509Certificate", "The provided data is not a valid certificate ASN.1 data");
            throw new AldaRexException("The provided data is not a valid certificate ASN.1 data");
        }

        this.parseCertificate();
    }
    
    private void parseCertificate() throws AldaRexException {
        
        // Element positions assume the TBSCertificate layout with the explicit version at index 0:
        // serial at 1, signature algorithm at 2, issuer at 3, validity at 4, subject at 5, public
        // key info at 6, and optional parts from 7.
        final ASN1Sequence s1 = (ASN1Sequence) this.asn1Object;
        final ASN1Sequence tbsCertificate = (ASN1Sequence) s1.getObjectAt(0);
        
        final ASN1Integer serialObj = (ASN1Integer)tbsCertificate.getObjectAt(1);
        // getPositiveValue reads the content bytes as unsigned, so a serial encoded as the single
        // byte 0x80 gives 128, not -128.
        this.serialNumber = serialObj.getPositiveValue();
        
        final ASN1Sequence signatureAlgorithm = (ASN1Sequence) tbsCertificate.getObjectAt(2);
        final ASN1ObjectIdentifier signatureAlgorithmID = (ASN1ObjectIdentifier) signatureAlgorithm.getObjectAt(0);
        // Maps the TBS signature algorithm identifier to the library's signature and digest codes,
        // and any identifier outside these six cases stops construction. The RSA codes are picked
        // from the identifier alone; the key length is not checked.
        switch (signatureAlgorithmID.getId()) {

            case "1.2.840.113549.1.1.5":
                // SHA1withRSA
                this.signatureAlgorithmID = AldaRexConstant.ARK_SIGNATURE_ALGORITHM_RSA2048_SHA1;
                this.digestAlgorithmID = AldaRexConstant.DIGEST_ALG_SHA1;
                break;

            case "1.2.840.113549.1.1.11":
                // SHA256withRSA
                this.signatureAlgorithmID = AldaRexConstant.ARK_SIGNATURE_ALGORITHM_RSA2048_SHA256;
                this.digestAlgorithmID = AldaRexConstant.DIGEST_ALG_SHA256;
                break;

            case "1.2.840.113549.1.1.12":
                // SHA384withRSA
                this.signatureAlgorithmID = AldaRexConstant.ARK_SIGNATURE_ALGORITHM_RSA2048_SHA384;
                this.digestAlgorithmID = AldaRexConstant.DIGEST_ALG_SHA384;
                break;

            case "1.2.840.113549.1.1.13":
                // SHA512withRSA
                this.signatureAlgorithmID = AldaRexConstant.ARK_SIGNATURE_ALGORITHM_RSA2048_SHA512;
                this.digestAlgorithmID = AldaRexConstant.DIGEST_ALG_SHA512;
                break;
                
            case "1.2.840.10045.4.3.3":
                // SHA384withECDSA
                this.signatureAlgorithmID = AldaRexConstant.ARK_SIGNATURE_ALGORITHM_ECDSA_384;
                this.digestAlgorithmID = AldaRexConstant.DIGEST_ALG_SHA384;
                break;

            case "1.2.840.113549.1.1.10":
                // RSASSA-PSS: the digest is the hash algorithm of its parameters, SHA-1 by default
                this.signatureAlgorithmID = AldaRexConstant.ARK_SIGNATURE_ALGORITHM_RSA2048_PSS;
                switch (RSASSAPSSparams.getInstance(signatureAlgorithm.getObjectAt(1)).getHashAlgorithm().getAlgorithm().getId()) {
                    case "1.3.14.3.2.26": this.digestAlgorithmID = AldaRexConstant.DIGEST_ALG_SHA1; break;
                    case "2.16.840.1.101.3.4.2.4": this.digestAlgorithmID = AldaRexConstant.DIGEST_ALG_SHA224; break;
                    case "2.16.840.1.101.3.4.2.1": this.digestAlgorithmID = AldaRexConstant.DIGEST_ALG_SHA256; break;
                    case "2.16.840.1.101.3.4.2.2": this.digestAlgorithmID = AldaRexConstant.DIGEST_ALG_SHA384; break;
                    // Any hash identifier other than the four listed, including SHA-512 itself,
                    // maps to SHA-512.
                    default: this.digestAlgorithmID = AldaRexConstant.DIGEST_ALG_SHA512;
                }
                break;

            default:
                Log.e("AldaRex - ArkX509Certificate", "Unsupported signature algorithm " + signatureAlgorithmID.getId());
                throw new AldaRexException("Unsupported signature algorithm " + signatureAlgorithmID.getId());
        }
        
        final ASN1Sequence validity = (ASN1Sequence) tbsCertificate.getObjectAt(4);

        ASN1UTCTime notBeforeUTC;
        ASN1GeneralizedTime notBeforeGen;
        // Validity times may be UTCTime or GeneralizedTime; UTCTime goes through getAdjustedDate,
        // so its two-digit year is expanded to a full year.
        final ASN1Encodable notBeforeASN1 = validity.getObjectAt(0);
        try {
            if (notBeforeASN1 instanceof ASN1UTCTime) {
                notBeforeUTC = (ASN1UTCTime)notBeforeASN1;
                this.notBefore = notBeforeUTC.getAdjustedDate();

            } else if (notBeforeASN1 instanceof ASN1GeneralizedTime) {
                notBeforeGen = (ASN1GeneralizedTime)notBeforeASN1;
                this.notBefore = notBeforeGen.getDate();
            }
        } catch (Exception e) {
            Log.e("AldaRex - ArkX509Certificate", "Cannot retrieve notBefore time", e);
            throw new AldaRexException("Cannot retrieve notBefore time", e);
        }

        ASN1UTCTime notAfterUTC;
        ASN1GeneralizedTime notAfterGen;
        final ASN1Encodable notAfterASN1 = validity.getObjectAt(1);
        try {
            if (notAfterASN1 instanceof ASN1UTCTime) {
                notAfterUTC = (ASN1UTCTime)notAfterASN1;
                this.notAfter = notAfterUTC.getAdjustedDate();
            } else if (notAfterASN1 instanceof ASN1GeneralizedTime) {
                notAfterGen = (ASN1GeneralizedTime)notAfterASN1;
                this.notAfter = notAfterGen.getDate();
            }
        } catch (Exception e) {
            Log.e("AldaRex - ArkX509Certificate", "Cannot retrieve notAfterASN1 time", e);
            throw new AldaRexException("Cannot retrieve notAfterASN1 time", e);
        }
        
        // Both comparisons are strict, so at exactly notBefore or notAfter the status is EXPIRED,
        // and a certificate that is not valid yet also gets CERTIFICATE_STATUS_EXPIRED.
        final Date date = Calendar.getInstance().getTime();
        if (this.notBefore.before(date) && this.notAfter.after(date)) {
            // Certificate is valid
            this.validityStatus = AldaRexConstant.CERTIFICATE_STATUS_VALID;
        } else {
            this.validityStatus = AldaRexConstant.CERTIFICATE_STATUS_EXPIRED;
        }
        
        final ASN1Sequence issuerSequence = (ASN1Sequence) tbsCertificate.getObjectAt(3);
        // The names are built from ASN.1 sequences, not bytes, so their data fields stay null.
        this.issuerDN = new ArkCertificateX500Name(issuerSequence);
        this.issuerDN.getOrganizationName();

        final ASN1Sequence subjectSequence = (ASN1Sequence)tbsCertificate.getObjectAt(5);
        this.subjectDN = new ArkCertificateX500Name(subjectSequence);
        this.subjectDN.getCommonName();
        
        // parse V3Extensions
        if (tbsCertificate.size() > 7) {
            final ASN1TaggedObject tbsObj3 = 
                    (ASN1TaggedObject) tbsCertificate.getObjectAt(7);
            if (tbsObj3.getTagNo() == 3) {
                this.version = "3";
                this.v3Extensions = new ArkX509v3Extensions(tbsObj3);
            }
        }
    }
    
    
    /**
     * Return the current certificate as standard X509 certificate.
     * @return {@link java.security.cert.X509Certificate} object
     */
    public X509Certificate asX509Certificate() {
        return this.x509Certificate;
    }

    /**
     * Getter.
     * @return
     */
    public byte [] getAkisCertificateAddress() {
        return akisCertificateAddress;
    }

    /**
     * Getter.
     * @return
     */
    public int getAkisPrivateKeyIndex() {
        return akisPrivateKeyIndex;
    }

    /**
     * Getter.
     * @return
     */
    public byte [] getCertificateDigestSha256() {
        // Computed once from data and cached. Returns null when data is null or the digest fails,
        // and a failed digest is tried again on the next call.
        if (this.certificateDigestSha256 == null) {
            if (this.data == null) {
                System.err.println("Certificate data cannot be null to calculate digest");
                return null;
            }
            try {
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                this.certificateDigestSha256 = md.digest(this.data);
            } catch (Exception e) {
                System.err.println("Cannot generate digest");
            }
        }
        return this.certificateDigestSha256;
    }

    /**
     * Getter.
     * @return
     */
    public int getCertificateType() {
        return certificateType;
    }

    /**
     * Getter.
     * @return
     */
    public int getDigestAlgorithmID() {
        return digestAlgorithmID;
    }

    /**
     * Getter.
     * @return
     * @throws java.security.cert.CertificateEncodingException
     */
    public byte[] getEncoded() throws CertificateEncodingException{
        // Replaces data from the JCA object on every call without clearing
        // certificateDigestSha256.
        this.data = this.asX509Certificate().getEncoded();
        return this.data;
    }

    /**
     * Getter.
     * @return
     */
    public ArkX509Certificate getIssuerCert() {
        return issuerCert;
    }

    /**
     * Getter.
     * @return
     */
    public ArkCertificateX500Name getIssuerDN() {
        return issuerDN;
    }

    /**
     * Getter.
     * @return
     */
    public Date getNotAfter() {
        return notAfter;
    }

    /**
     * Getter.
     * @return
     */
    public Date getNotBefore() {
        return notBefore;
    }
    
    /**
     * Getter.
     * @return
     */
    public byte[] getPublicKeyExponent() {
        if (this.publicKeyExponent == null) {
            // The cast requires an RSA key; an ECDSA certificate throws ClassCastException here.
            final RSAPublicKey pubKey = (RSAPublicKey)this.x509Certificate.getPublicKey();
            // toByteArray gives the signed two's-complement form, so the exponent 65537 yields the
            // three bytes 01 00 01.
            this.publicKeyExponent = pubKey.getPublicExponent().toByteArray();
        }
        return this.publicKeyExponent;
    }
    
    /**
     * Getter.
     * @return
     */
    public byte[] getPublicKeyModulus() {
        if (this.publicKeyModulus == null) {
            final RSAPublicKey pubKey = (RSAPublicKey)this.x509Certificate.getPublicKey();
            // For a 2048-bit modulus with its top bit set, toByteArray returns 257 bytes, the
            // first being a 0x00 sign byte.
            this.publicKeyModulus = pubKey.getModulus().toByteArray();
        }
        return this.publicKeyModulus;
    }

    /**
     * Getter.
     * @return
     */
    public BigInteger getSerialNumber() {
        // parseCertificate already sets the serial, so this JCA fallback is used only when that
        // value is null.
        if (this.serialNumber == null) {
            this.serialNumber = this.x509Certificate.getSerialNumber();
        }
        return this.serialNumber;
    }

    /**
     * Getter.
     * @return
     */
    public int getSignatureAlgorithmID() {
        return signatureAlgorithmID;
    }

    /**
     * Getter.
     * @return
     */
    public ArkCertificateX500Name getSubjectDN() {
        return subjectDN;
    }

    /**
     * Getter.
     * @return
     */
    public ArkX509v3Extensions getV3Extensions() {
        return v3Extensions;
    }

    /**
     * @return the validityStatus
     */
    public int getValidityStatus() {
        return validityStatus;
    }

    /**
     * Getter.
     * @return
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * Getter.
     * @return
     */
    public String getX509SubjectName() {
        // Cached on first use; the issuerCert stub relies on the name the constructors preset
        // here.
        if (this.x509SubjectName == null) {
            this.x509SubjectName = this.x509Certificate.getSubjectDN().getName();
        }
        return this.x509SubjectName;
    }
    
    /**
     * Is the current certificate qualified or not.
     * @return True if the certificate is qualified, otherwise false.
     */
    public boolean isQualified() {

        // check for the QCStatements in the Extensions of the certificate
        this.qualified = false;
        // Recomputed on every call from the QC statements extension, overwriting any value given
        // to setQualified; it is true only when both compliance flags are set.
        final boolean isCompliance5070 = this.v3Extensions != null && (this.v3Extensions.getQcStatements() != null && 
                this.v3Extensions.getQcStatements().isCompliance5070());
        final boolean isEtsiQcsCompliance = this.v3Extensions != null && (this.v3Extensions.getQcStatements() != null && 
                this.v3Extensions.getQcStatements().isEtsiQcsCompliance());
        if (isCompliance5070 && isEtsiQcsCompliance) {
            this.qualified = true;
        }

        return this.qualified;
    }
    
    /**
     * Setter.
     * @param akisCertificateAddress
     */
    public void setAkisCertificateAddress(byte[] akisCertificateAddress) {
        this.akisCertificateAddress = akisCertificateAddress;
    }

    /**
     * Setter.
     * @param akisPrivateKeyIndex
     */
    public void setAkisPrivateKeyIndex(int akisPrivateKeyIndex) {
        this.akisPrivateKeyIndex = akisPrivateKeyIndex;
    }
    
    /**
     * Setter.
     * @param certificateType
     */
    public void setCertificateType(int certificateType) {
        this.certificateType = certificateType;
    }

    /**
     * Setter.
     * @param qualified
     */
    public void setQualified(boolean qualified) {
        this.qualified = qualified;
    }
    
    /**
     * Setter.
     * @param v3Extensions
     */
    public void setV3Extensions(ArkX509v3Extensions v3Extensions) {
        this.v3Extensions = v3Extensions;
    }
    
    /**
     * Setter.
     * @param version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Setter.
     * @param x509SubjectName
     */
    public void setX509SubjectName(String x509SubjectName) {
        this.x509SubjectName = x509SubjectName;
    }
    
    /**
     * Encodes through getEncoded, which also replaces data, and parses the result into a new ASN.1
     * sequence.
     */
    public ASN1Object toASN1Object() throws IOException, CertificateEncodingException {
        return ASN1Sequence.fromByteArray(getEncoded());
    }
}
