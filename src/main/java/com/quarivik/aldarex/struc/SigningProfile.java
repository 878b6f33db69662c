/*
 * Serializable bean describing a signing profile: an ASN.1 object next to its encoded bytes and a
 * digest, the name of the digest method, a profile OID, a description and a URI. No field is
 * derived from another, so the ASN.1 object, encoded bytes and digest agree only if callers set
 * them together. Byte arrays are stored and returned by reference.
 */
package com.quarivik.aldarex.struc;

import java.io.Serializable;

import org.spongycastle.asn1.ASN1Object;

/**
 * Class that represents the definition of a signature profile. <br>
 * Attributes: <br>
 * - asn1object: ASN1Object
 * - encoded: byte[] <br>
 * - digest: byte[] <br>
 * - digestMethodAlgorithm: String  <br>
 * - profileOID: String  <br>
 * - description: String  <br>
 * - spURI: String  <br>
 */
public class SigningProfile implements Serializable {

    private ASN1Object asn1object;
    private byte[] encoded;
    /**
     * Stored as given; this class neither computes it from encoded nor checks it against
     * digestMethodAlgorithm.
     */
    private byte[] digest;
    /**
     * A free-form string, unlike ArkSigningTask, which selects its digest by an int constant.
     */
    private String digestMethodAlgorithm;
    private String profileOID;
    private String description;
    private String spURI;

    public ASN1Object getAsn1object() {
        return asn1object;
    }

    public String getDescription() {
        return description;
    }

    public byte[] getDigest() {
        return digest;
    }

    public String getDigestMethodAlgorithm() {
        return digestMethodAlgorithm;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public String getProfileOID() {
        return profileOID;
    }

    public String getSpURI() {
        return spURI;
    }

    public void setAsn1object(ASN1Object asn1object) {
        this.asn1object = asn1object;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public void setDigestMethodAlgorithm(String digestMethodAlgorithm) {
        this.digestMethodAlgorithm = digestMethodAlgorithm;
    }

    public void setEncoded(byte[] encoded) {
        this.encoded = encoded;
    }

    public void setProfileOID(String profileOID) {
        this.profileOID = profileOID;
    }

    public void setSpURI(String spURI) {
        this.spURI = spURI;
    }
}
