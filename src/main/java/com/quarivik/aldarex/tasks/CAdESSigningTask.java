package com.quarivik.aldarex.tasks;

public class CAdESSigningTask extends ArkSigningTask {

    private int cmsVersion = 1;

    /**
     * Fixes the format value for every CAdES task. cmsVersion starts at 1 separately.
     */
    public CAdESSigningTask(){
        signatureFormat = 1;
    }

    public int getCmsVersion() {
        return cmsVersion;
    }

    public void setCmsVersion(int cmsVersion) {
        this.cmsVersion = cmsVersion;
    }
}
