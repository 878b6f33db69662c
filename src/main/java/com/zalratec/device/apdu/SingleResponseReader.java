package com.zalratec.device.apdu;

import com.obvario.protocol.CommandTransport;

/**
 * This class is responsible for reading the response. It does not support
 * chained responses.
 */
public final class SingleResponseReader implements ApduTransform {

  /**
   * Stores the reference to the channel
   */
  CommandTransport channel = null;

  /**
   * Initialises the class with reference to the command transport
   * 
   * @param channel
   */
  public SingleResponseReader(final CommandTransport channel) {
    this.channel = channel;
  }

  @Override
  public final int transceive(final byte[] data, final int data_tl, final byte[] response,
      final int[] response_tl) {

    channel.sendData(data, data_tl, 0);
    /*
     * Read the end of the APDU exchange
     */
    switch (channel.receive(response, response_tl)) {
    default:
      data[0] = 0;
      response_tl[0] = 0;
      return -1;
    case 0:
      if (response_tl[0] <= 10) {
        data[0] = 0;
        response_tl[0] = 0;
        return -1;
      }
      /*
       * Subtract the header Bytes (offset 0 - 9)
       */
      response_tl[0] -= 10;
      System.arraycopy(response, 10, response, 0, response_tl[0]);
      return 0;
    }
  }
}
