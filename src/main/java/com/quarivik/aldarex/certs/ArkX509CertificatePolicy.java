package com.quarivik.aldarex.certs;

import java.io.Serializable;

/**
 * Plain holder for one certificate policy, with no parsing or checks. Setters store references as
 * given, so getData returns the same array passed to setData.
 */
public class ArkX509CertificatePolicy implements Serializable {

    private byte[] data;
    private String oid;
    private String cpsText; // ОИД-то за CPS обикновено е 1.3.6.1.5.5.7.2.1
    private String unoticeText;

    /**
     * Constructor.
     */
    public ArkX509CertificatePolicy() {
        
    }
    
    /**
     * Getter.
     * @return
     */
    public String getCpsText() {
        return cpsText;
    }

    /**
     * Getter.
     * @return
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Getter.
     * @return
     */
    public String getOid() {
        return oid;
    }

    /**
     * Getter.
     * @return
     */
    public String getUnoticeText() {
        return unoticeText;
    }

    /**
     * Setter.
     * @param cpsText
     */
    public void setCpsText(String cpsText) {
        this.cpsText = cpsText;
    }

    /**
     * Setter.
     * @param data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Setter.
     * @param oid
     */
    public void setOid(String oid) {
        this.oid = oid;
    }

    /**
     * Setter.
     * @param unoticeText
     */
    public void setUnoticeText(String unoticeText) {
        this.unoticeText = unoticeText;
    }
    
}
