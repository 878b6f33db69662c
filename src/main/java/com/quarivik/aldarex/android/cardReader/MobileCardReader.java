/*
 * A CardReader for mobile tokens that tags itself with MOBILE_TOKEN and has no ATR, so getAtr
 * always returns null.
 */
package com.quarivik.aldarex.android.cardReader;

public class MobileCardReader extends CardReader {

    public MobileCardReader() {
        super();
        this.cardType = CardReader.MOBILE_TOKEN;
    }

    @Override
    public byte[] getAtr() {
        return null;
    }
}
