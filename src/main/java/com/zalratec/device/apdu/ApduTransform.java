package com.zalratec.device.apdu;

/**
 * Exchanges an APDU with the reader.
 **/
public interface ApduTransform {

    /**
     * Send an APDU and receive the response.
     * <p/>
     * The response payload is written to {@code response} and its length to
     * {@code response_tl[0]}.
     *
     * @param data        Data of the APDU to send (in binary format). This should be the APDU payload only.
     * @param dataLength  Length of the APDU data to send.
     * @param response    Response APDU data.
     * @param response_tl Response APDU data length.
     * @return the error code of command transception.  Zero for no error.
     */
    public int transceive(byte[] data, int dataLength, byte[] response, int[] response_tl);

}
