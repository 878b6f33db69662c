/*
 * Holds a currency, an integer amount and exponent, and a value for the limit statement that
 * ArkX509v3Extensions parses; it computes nothing itself.
 */
package com.quarivik.aldarex.certs;

import java.io.Serializable;

public class X509_ETSI_QcsLimitValue implements Serializable {

    private byte[] data;

    private String   currency;
    private int      amount;
    private int      exponent;
    /**
     * Not derived here: the caller sets it, and the parser stores amount × 10^exponent.
     */
    private double   value;

    public X509_ETSI_QcsLimitValue() {
        this.amount = 0;
        this.exponent = 0;
        this.value = 0d;
    }

    /**
     * Stores data only; amount, exponent and value keep Java's default 0 and currency stays null.
     */
    public X509_ETSI_QcsLimitValue(byte[] data) {
        this.setData(data);
    }

    public int getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public byte[] getData() {
        return data;
    }

    public int getExponent() {
        return exponent;
    }

    public double getValue() {
        return value;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setExponent(int exponent) {
        this.exponent = exponent;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
