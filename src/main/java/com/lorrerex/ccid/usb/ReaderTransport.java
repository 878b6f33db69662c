/*
 * Contract for sending and receiving raw bytes over a reader link; UsbReader implements it over
 * USB.
 */
package com.lorrerex.ccid.usb;

public interface ReaderTransport {

    int send(byte[] data, int len);

    int receive(byte[] data, int[] len);
}
