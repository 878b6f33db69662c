/*
 * Result holder that ArkX509v3Extensions fills while parsing QC statements: two compliance flags,
 * an optional text and an optional limit value, plus a raw data field that only the byte
 * constructor and setData assign.
 */
package com.quarivik.aldarex.certs;

import java.io.Serializable;

public class X509QCStatements implements Serializable {

    private byte[] data;

    /**
     * Both flags default to false and the text and limit value to null, so an absent statement
     * reads as not present.
     */
    private boolean etsiQcsCompliance = false;
    private boolean compliance5070 = false;
    private String compliance5070Text;
    private X509_ETSI_QcsLimitValue qcsLimitValue;

    public void setCompliance5070(boolean compliance5070) {
        this.compliance5070 = compliance5070;
    }

    public void setCompliance5070Text(String compliance5070Text) {
        this.compliance5070Text = compliance5070Text;
    }
    public void setQcsLimitValue(X509_ETSI_QcsLimitValue qcsLimitValue) {
        this.qcsLimitValue = qcsLimitValue;
    }

    public X509QCStatements() {
    }

    /**
     * Only stores data; no flags or values are derived from it.
     */
    public X509QCStatements(byte[] data) {
        this.setData(data);
    }

    public boolean isEtsiQcsCompliance() {
        return etsiQcsCompliance;
    }
    public byte[] getData() {
        return data;
    }

    public boolean isCompliance5070() {
        return compliance5070;
    }
    public String getCompliance5070Text() {
        return compliance5070Text;
    }
    public X509_ETSI_QcsLimitValue getQcsLimitValue() {
        return qcsLimitValue;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setEtsiQcsCompliance(boolean etsiQcsCompliance) {
        this.etsiQcsCompliance = etsiQcsCompliance;
    }

}
