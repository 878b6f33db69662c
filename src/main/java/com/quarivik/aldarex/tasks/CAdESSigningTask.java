/*
 * Signing task whose constructor marks it as CAdES format, adding a CMS version that defaults to
 * 1.
 */
package com.quarivik.aldarex.tasks;

import com.quarivik.aldarex.constants.AldaRexConstant;

public class CAdESSigningTask extends ArkSigningTask {

    private int cmsVersion = 1;

    public CAdESSigningTask(){
        signatureFormat = AldaRexConstant.SIGNATURE_FORMAT_CAdES;
    }

    public int getCmsVersion() {
        return cmsVersion;
    }

    public void setCmsVersion(int cmsVersion) {
        this.cmsVersion = cmsVersion;
    }
}
