/*
 * Holds one attribute of a distinguished name as plain Serializable data: a readable type name,
 * the dotted object identifier and the string value. ArkCertificateX500Name creates one for each
 * attribute it parses.
 */
package com.quarivik.aldarex.certs;

import java.io.Serializable;

public class ArkCertificateRDN implements Serializable {
    
    /**
     * Readable name for known identifiers; for any other identifier ArkCertificateX500Name stores
     * the dotted identifier itself here.
     */
    private String type;
    private String objectIdentifier;
    /**
     * Null when the parsed value was not a PrintableString, UTF8String or IA5String.
     */
    private String value;

    /**
     * Constructor.
     */
    public ArkCertificateRDN() {
        
    }

    /**
     * Constructor
     * @param type
     * @param objectIdentifier
     * @param value
     */
    public ArkCertificateRDN(String type, String objectIdentifier, String value) {
        this.type = type;
        this.objectIdentifier = objectIdentifier;
        this.value = value;
    }

    /**
     * Getter
     * @return
     */
    public String getObjectIdentifier() {
        return objectIdentifier;
    }

    /**
     * Getter.
     * @return
     */
    public String getType() {
        return type;
    }

    /**
     * Getter.
     * @return
     */
    public String getValue() {
        return value;
    }
    
    
    /**
     * Setter.
     * @param objectIdentifier
     */
    public void setObjectIdentifier(String objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
    }

    /**
     * Setter
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Setter.
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }
}
