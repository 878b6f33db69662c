package com.quarivik.aldarex.tasks;

import com.quarivik.aldarex.struc.PAdESSignatureLogo;

import java.io.Serializable;

/**
 * Only this class's own fields are serialized, but for the temporary CAdES task, a working object
 * that comes back null. ArkSigningTask does not implement Serializable, so on deserialization its
 * fields come back at their initializer defaults, such as digestAlgorithm 4, through its no-arg
 * constructor.
 */
public class PAdESSigningTask extends ArkSigningTask implements Serializable{

    private byte[] pdfData;
    private byte[] tempPDF;
    private PAdESSignatureLogo logo;
    private int certificationLevel = 0;
    private String reason;
    private String location;
    private transient CAdESSigningTask tempCAdESTask;
    /**
     * Starts at -1 until set. certificationLevel starts at 0.
     */
    private int bufferSize = -1;

    public int getBufferSize() {
        return bufferSize;
    }

    public int getCertificationLevel() {
        return certificationLevel;
    }

    public String getLocation() {
        return location;
    }

    public PAdESSignatureLogo getLogo() {
        return logo;
    }

    public byte[] getPdfData() {
        return pdfData;
    }

    public String getReason() {
        return reason;
    }

    public CAdESSigningTask getTempCAdESTask() {
        return tempCAdESTask;
    }

    public byte[] getTempPDF() {
        return tempPDF;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setCertificationLevel(int certificationLevel) {
        this.certificationLevel = certificationLevel;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLogo(PAdESSignatureLogo logo) {
        this.logo = logo;
    }

    public void setPdfData(byte[] pdfData) {
        this.pdfData = pdfData;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setTempCAdESTask(CAdESSigningTask tempCAdESTask) {
        this.tempCAdESTask = tempCAdESTask;
    }

    public void setTempPDF(byte[] tempPDF) {
        this.tempPDF = tempPDF;
    }
}
