/*
 * Signs through a mobile operator instead of a local device: the constructor marks the device as
 * mobile, and certificate lookup and signing are passed to the MobileOperator together with that
 * operator's own cell phone number. The text stored through setMessageToShow is sent with each
 * signing request, so it has to be set before signing. Every overridden base-class operation
 * throws UnsupportedOperationException, so callers use getCertificateInfo and the byte-array
 * signPKCS1InSession instead.
 */
package com.quarivik.aldarex.android.devices;

import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.certs.MobileCertProfile;
import com.quarivik.aldarex.devices.ArkSigningDevice;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.mobile.operators.MobileOperator;
import com.quarivik.aldarex.mobile.struct.ResponseSignDataPKCS1;

import java.security.cert.X509Certificate;
import java.util.List;

public class MobileSigningDevice extends ArkSigningDevice {

    /**
     * Can be replaced through setMobileOperator; getCertificateInfo accepts a null operator,
     * signing does not.
     */
    private MobileOperator mobileOperator;

    private String messageToShow;

    public MobileSigningDevice(MobileOperator mobileOperator) throws AldaRexException {

        this.mobileOperator = mobileOperator;
        this.mobileDevice = true;
    }

    @Override
    public byte[] cipherDecrypt(X509Certificate x509Certificate, byte[] bytes) throws AldaRexException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Asks the operator for the certificate profile of its own phone number; returns null when no
     * operator is set.
     */
    public MobileCertProfile getCertificateInfo() throws AldaRexException {
        if (getMobileOperator() != null) {
            return getMobileOperator().
                    getCertificateInfo(getMobileOperator().getCellPhoneNumber());
        }
        return null;
    }

    public String getMessageToShow() {
        return messageToShow;
    }

    public MobileOperator getMobileOperator() {
        return mobileOperator;
    }

    @Override
    public void initialize() throws AldaRexException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<ArkX509Certificate> listCertificates() throws AldaRexException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setMessageToShow(String messageToShow) {
        this.messageToShow = messageToShow;
    }

    public void setMobileOperator(MobileOperator mobileOperator) {
        this.mobileOperator = mobileOperator;
    }

    /**
     * Requires a non-null operator and sends messageToShow as it stands, so a message that was
     * never set goes out as null.
     */
    public ResponseSignDataPKCS1 signPKCS1InSession(byte[] bytes) throws AldaRexException {
        return this.mobileOperator.signDataPKCS1(mobileOperator.getCellPhoneNumber(),
                messageToShow, bytes);
    }

    @Override
    public byte[] signPKCS1InSession(ArkX509Certificate x509Certificate, byte[] bytes) throws AldaRexException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void verify() throws AldaRexException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
