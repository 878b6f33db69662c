/*
 * Base type for every reader, holding the card and token state they share behind plain getters and
 * setters. Subclasses must supply only getAtr, so each decides whether the ATR comes from the atr
 * field or from hardware. The mobile reader tags itself with MOBILE_TOKEN and the USB smart card
 * readers with ESIGNATURE_TOKEN.
 */
package com.quarivik.aldarex.android.cardReader;

import com.quarivik.aldarex.certs.ArkX509Certificate;

import java.util.ArrayList;
import java.util.List;

public abstract class CardReader {

    public static final String TCKK_TOKEN = "";
    public final static String MOBILE_TOKEN = "mobile";
    public static final String ESIGNATURE_TOKEN = "token";

    protected String cardType;
    /**
     * Starts as an empty mutable list, so getCertificates returns null only after setCertificates
     * is given null; the getter and setter hand over the list object itself.
     */
    protected List<ArkX509Certificate> certificates = new ArrayList<>();
    /**
     * Stays null until a subclass or setAtr fills it; the ACS and Feitian readers treat null as
     * not yet read and fetch the ATR on demand.
     */
    protected byte[] atr;
    protected String label;
    protected int slotId;
    protected String smartCardType;
    protected String userPin;

    protected String driver;

    public abstract byte[] getAtr();

    public String getCardType() {
        return cardType;
    }

    public List<ArkX509Certificate> getCertificates() {
        return certificates;
    }

    public String getDriver() {
        return driver;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Gets the slot id.
     *
     * @return the slot id
     */
    public int getSlotID() {
        return slotId;
    }

    public String getSmartCardType() {
        return smartCardType;
    }

    public String getUserPIN() {
        return userPin;
    }

    /**
     * Sets the atr.
     *
     * @param atr
     *            the new atr
     */
    public void setAtr(byte[] atr) {
        this.atr = atr;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCertificates(List<ArkX509Certificate> certificates) {
        this.certificates = certificates;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * Sets the label.
     *
     * @param label
     *            the new label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sets the slot id.
     *
     * @param slot
     *            the new slot id
     */
    public void setSlotID(int slot) {
        this.slotId = slot;
    }

    public void setSmartCardType(String smartCardType) {
        this.smartCardType = smartCardType;
    }

    public void setUserPIN(String userPin) {
        this.userPin = userPin;
    }
}
