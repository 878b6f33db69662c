/*
 * Mutable state for one signing operation, with a field for each stage: the input content and its
 * digest, the digest to be signed, the signed-attribute bytes and the resulting signature value,
 * plus the signing certificate, profile and device. Defaults select the DIGEST_ALG_SHA256 constant
 * and the SIGNATURE_TYPE_BES type, leave content detached and add a signing time. The class has no
 * constructor of its own, so subclasses fix the format in theirs.
 */
package com.quarivik.aldarex.tasks;

import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.constants.AldaRexConstant;
import com.quarivik.aldarex.devices.ArkSigningDevice;
import com.quarivik.aldarex.struc.SigningProfile;

public class ArkSigningTask {

    private byte[] content;
    private int digestAlgorithm = AldaRexConstant.DIGEST_ALG_SHA256;
    private byte[] contentDigest;
    /**
     * Kept apart from contentDigest; nothing in this class links the two, so each must be set on
     * its own.
     */
    private byte[] digestToBeSigned;
    private boolean contentAttached = false;
    private boolean addSigningTime = true;
    private byte[] signedAttributesData;
    private byte[] signatureValue;
    private ArkX509Certificate signingCertificate;
    private int signatureType = AldaRexConstant.SIGNATURE_TYPE_BES;
    /**
     * Has no initializer, so it is 0 until setSignatureSubType is called.
     */
    private int signatureSubType;
    /**
     * Boxed so that null can mean no custom time was given, which a primitive 0 could not show.
     */
    private Long customSigningTime;
    private SigningProfile signingProfile;
    private ArkSigningDevice signingDevice;

    /**
     * Public, so it can be assigned directly as well as through setSignatureFormat;
     * CAdESSigningTask sets it in its constructor, and it is otherwise 0.
     */
    public int signatureFormat;

    public byte[] getContent() {
        return content;
    }

    public byte[] getContentDigest() {
        return contentDigest;
    }

    public Long getCustomSigningTime() {
        return customSigningTime;
    }

    public int getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public byte[] getDigestToBeSigned() {
        return digestToBeSigned;
    }

    public int getSignatureFormat() {
        return signatureFormat;
    }

    public int getSignatureSubType() {
        return signatureSubType;
    }

    public int getSignatureType() {
        return signatureType;
    }

    public byte[] getSignatureValue() {
        return signatureValue;
    }

    public byte[] getSignedAttributesData() {
        return signedAttributesData;
    }

    public ArkX509Certificate getSigningCertificate() {
        return signingCertificate;
    }

    public ArkSigningDevice getSigningDevice() {
        return signingDevice;
    }

    public SigningProfile getSigningProfile() {
        return signingProfile;
    }

    public boolean isAddSigningTime() {
        return addSigningTime;
    }

    /**
     * Despite its is-prefix, this is the setter for contentAttached; isIsContentAttached is the
     * matching getter.
     */
    public void isContentAttached(boolean contentAttached) {
        this.contentAttached = contentAttached;
    }

    public boolean isIsContentAttached() {
        return contentAttached;
    }

    public void setAddSigningTime(boolean addSigningTime) {
        this.addSigningTime = addSigningTime;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setContentDigest(byte[] contentDigest) {
        this.contentDigest = contentDigest;
    }

    public void setCustomSigningTime(Long customSigningTime) {
        this.customSigningTime = customSigningTime;
    }

    public void setDigestAlgorithm(int digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setDigestToBeSigned(byte[] digestToBeSigned) {
        this.digestToBeSigned = digestToBeSigned;
    }

    public void setSignatureFormat(int signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    public void setSignatureSubType(int signatureSubType) {
        this.signatureSubType = signatureSubType;
    }

    public void setSignatureType(int signatureType) {
        this.signatureType = signatureType;
    }

    public void setSignatureValue(byte[] signatureValue) {
        this.signatureValue = signatureValue;
    }

    public void setSignedAttributesData(byte[] signedAttributesData) {
        this.signedAttributesData = signedAttributesData;
    }

    public void setSigningCertificate(ArkX509Certificate signingCertificate) {
        this.signingCertificate = signingCertificate;
    }

    public void setSigningDevice(ArkSigningDevice signingDevice) {
        this.signingDevice = signingDevice;
    }

    public void setSigningProfile(SigningProfile signingProfile) {
        this.signingProfile = signingProfile;
    }
}
