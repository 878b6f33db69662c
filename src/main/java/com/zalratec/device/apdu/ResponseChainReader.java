package com.zalratec.device.apdu;

import com.obvario.protocol.CommandTransport;

/**
 * This class is responsible for reading the chain of responses. It supports
 * both frame chaining and response chaining.
 */
public final class ResponseChainReader implements ApduTransform {

  /**
   * Stores the reference to the channel
   */
  CommandTransport channel;

  /**
   * Initialises the class with reference to the command transport
   * 
   * @param channel
   */
  public ResponseChainReader(final CommandTransport channel) {
    this.channel = channel;
  }

  @Override
  public final int transceive(final byte[] data, final int dataLength, final byte[] response,
      final int[] response_tl) {

    /*
     * Frame chaining data
     */
    int offset;
    int frame_len;
    int bytes_left = 4096;
    final byte[] chunk = new byte[4096];

    /*
     * Response chaining data
     */
    int rsp_len;
    int rsp_apdu_len = 0;

    /*
     * Other data
     */
    final int[] replyLength = new int[1];
    int status;
    int chainMode;
    final byte[] reply = new byte[4096];

    if (dataLength <= 4096) {
      bytes_left = dataLength;
    }
    frame_len = dataLength;
    if (frame_len > 261) {
      chainMode = 1;
      offset = 0;
      frame_len = 261;
    }
    else {
      offset = 0;
      chainMode = 0;
    }
    while (true) {
      /*
       * Send the next chunk of the command with its chaining mode.
       */
      System.arraycopy(data, offset, chunk, 0, frame_len);

      channel.sendData(chunk, frame_len, chainMode);
      status = channel.flushCommand();

      if (status != 0) {
        return status;
      }
      offset += frame_len;
      bytes_left -= frame_len;
      if (2 == chainMode || chainMode == 0) {
        break;
      }
      /*
       * Read the reply to this chunk
       */
      status = channel.receiveRaw(reply, replyLength);

      if (status != 0) {
        return status;
      }
      if (bytes_left > 261) {
        chainMode = 3;
        frame_len = 261;
      }
      else {
        frame_len = bytes_left;
        chainMode = 2;
      }
    }

    do {
      status = channel.receiveRaw(reply, replyLength);

      if (status != 0) {
        if (status == 612 || (reply[8] & 0xff) != 0xFE) {
          return status;
        }
        return 0xF005;
      }
      if (replyLength[0] < 10) {
        return 0xF001;
      }
      if (replyLength[0] > 10) {
        rsp_len = replyLength[0] - 10;
        if (rsp_len > response.length - rsp_apdu_len) {
          return 0xF001;
        }
        System.arraycopy(reply, 10, response, rsp_apdu_len, rsp_len);

        rsp_apdu_len += rsp_len;
      }
      /*
       * Message types 1, 3 and 0x10 mean that more response data follows.
       */
      if ((reply[9] == 1) || (reply[9] == 3) || (reply[9] == 0x10)) {
        channel.sendData(null, 0, 16);
        status = channel.flushCommand();

        if (status != 0) {
          return status;
        }
      }
      else {
        response_tl[0] = rsp_apdu_len;
        return 0;
      }
    } while (status == 0);
    return status;
  }
}
