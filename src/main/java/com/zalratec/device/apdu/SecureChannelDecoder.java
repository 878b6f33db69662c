package com.zalratec.device.apdu;

import com.obvario.protocol.CommandTransport;
import com.lorrerex.ccid.util.Checksum;
import com.lorrerex.ccid.util.RingBuffer;

/**
 * Exchanges an APDU with the reader in sequenced frames, with chaining,
 * acknowledgement and supervisory frames.
 */
public final class SecureChannelDecoder implements ApduTransform {

  /**
   * Stores the reference to the channel
   */
  CommandTransport channel = null;

  /**
   * Maximum payload of one sent frame; the reader may change it
   */
  private int chunkSize = 32;

  /**
   * Send sequence of the APDU commands
   */
  int sendSeq = 0;

  /**
   * Receive sequence of the APDU response
   */
  int recvSeq = 0;

  /**
   * The state of the transaction
   */
  int state;

  /**
   * The subState of the transaction
   */
  int subState;

  final int STATE_TYPE_INFO = 0X00;

  final int TYPE_RECEIVE_READY = 0X80;

  final int TYPE_REJECT = 0XC0;

  final int TYPE_SUPERVISORY = 0XE0;

  final int STEP_INIT = 0;

  final int STEP_FIRST = 1;

  final int STEP_SECOND = 2;

  final int STEP_THIRD = 3;

  final int STEP_FOURTH = 4;

  final int STEP_FIFTH = 5;

  final int STEP_SIXTH = 6;

  final int STEP_SEVENTH = 7;

  final int STEP_EIGHTH = 8;

  final int STEP_NINTH = 9;

  final int END = 10;

  final int ERROR = 11;

  final int OUT = 12;

  final byte SEQ_ZERO = (byte)0x00;

  final byte SEQ_ONE = (byte)0x01;

  final byte SEQ_TWO = (byte)0x02;

  final byte SEQ_THREE = (byte)0x03;

  /**
   * Initialises the class with reference to the command transport
   * 
   * @param channel
   */
  public SecureChannelDecoder(final CommandTransport channel) {
    this.channel = channel;
  }

  /**
   * Checks if the frame is an infomation frame
   * 
   * @param header
   * @return true if its an information frame
   */
  private static boolean isInfoFrame(final byte header) {
    return (header & (byte)0x80) == 0;
  }

  /**
   * Checks if the frame is a receive ready frame
   * 
   * @param header
   * @return true if its a receive ready frame
   */

  private static boolean isReceiveReadyFrame(final byte header) {
    return (header & (byte)0xC0) == (byte)0x80;
  }

  /**
   * Checks if the frame is a rejection frame
   * 
   * @param header
   * @return true if its a rejection frame
   */
  private static boolean isRejectFrame(final byte header) {
    return (header & (byte)0xE0) == (byte)0xE0;
  }

  /**
   * Checks if command sequence numbers match
   * 
   * @param header
   * @param sequence
   * @return true if the sequence numbers match
   */
  private static boolean sequenceMatch(final byte header, final int sequence) {
    if (isInfoFrame(header)) {
      return (header & (byte)0x40) >> 6 == (sequence % 2);
    }
    return (header & (byte)0x10) >> 4 == (sequence % 2);
  }

  /**
   * More data to be received
   * 
   * @param header
   * @return true if header type is more
   */
  private static boolean isMoreSet(final byte header) {
    return (header & (byte)0x20) != 0;
  }

  /**
   * Calculates the checksum of the frame and checks that it is correct
   * 
   * @param frame
   * @return true if the checksum is correct
   */
  private static boolean correctChecksum(final byte[] frame, final int length) {
    return frame[length - 1] == Checksum.xorChecksum(frame, length - 1);
  }

  /**
   * Returns the header type of the frame
   * 
   * @param frame
   * @return the header type of the frame
   */
  private static int getFrameType(final byte[] frame) {
    final byte frameType = frame[1];
    if (isInfoFrame(frameType)) {
      return 0x00;
    }
    else if (isReceiveReadyFrame(frameType)) {
      return 0x80;
    }
    else if (isRejectFrame(frameType)) {
      return 0xE0;
    }
    else {
      return 0xC0;
    }
  }

  /**
   * Parse the control command
   * 
   * @param frame
   * @return the control command
   */
  private byte parseControl(final byte[] frame) {
    final int control = frame[1] & 0x0F;
    switch (control) {
      case 0x00:
        recvSeq = 0;
        sendSeq = 0;
        break;
      case 0x01:
        chunkSize = frame[3] & 0x00FF;
        break;
    }

    return (byte)(frame[1] & 0x0F);
  }

  @Override
  public final int transceive(final byte[] data, final int data_tl, final byte[] response,
      final int[] response_tl) {

    /*
     * Buffer of the APDU to send
     */
    final RingBuffer apdu_in_buf = new RingBuffer(data_tl + 1);
    /*
     * Buffer of the response APDU received
     */
    final RingBuffer apdu_out_buf = new RingBuffer(1024);

    /*
     * Data buffer to be framed and sent to the reader
     */
    final byte[] frame_data_out = new byte[260];

    /*
     * Length of the frame to be sent
     */
    final int[] frame_out_tl = new int[1];

    /*
     * A temporary buffer for receiving response from reader
     */
    final byte[] temp_buf = new byte[260];

    /*
     * Length of the frame received from the reader
     */
    final int[] tempLength = new int[1];

    /*-
     * Write data to the buffer of contact APDU
     */
    apdu_in_buf.write(data, data_tl);
    /*
     * Initialise the state and substate machine
     */
    state = STEP_NINTH;
    subState = STEP_NINTH;
    while (state != OUT) {
      switch (state) {

        case STEP_INIT:
          /*
           * Send the pending frame and read the reply of the reader
           */
          channel.sendData(frame_data_out, frame_out_tl[0], 0);
          if ((channel.receive(temp_buf, tempLength) != 0) || tempLength[0] <= 10) {
            state = ERROR;
            subState = STEP_INIT;
            break;
          }
          tempLength[0] -= 10;
          System.arraycopy(temp_buf, 10, temp_buf, 0, tempLength[0]);
          switch (subState) {
            /*
             * We just sent an information frame
             */
            case STEP_FIRST:
              switch (classifyHeader(temp_buf[1])) {
                case 0x00:
                  if (!correctChecksum(temp_buf, tempLength[0])) {
                    state = ERROR;
                    break;
                  }
                  if (sequenceMatch(temp_buf[1], recvSeq)) {
                    recvSeq = recvSeq ^ 1;
                  }
                  else {
                    state = STEP_SIXTH;
                    break;
                  }
                  if (!isMoreSet(temp_buf[1])) {
                    tempLength[0] -= 4;
                    System.arraycopy(temp_buf, 3, temp_buf, 0, tempLength[0]);
                    apdu_out_buf.write(temp_buf, tempLength[0]);
                    state = END;
                    break;
                  }
                  else {
                    tempLength[0] -= 4;
                    System.arraycopy(temp_buf, 3, temp_buf, 0, tempLength[0]);
                    apdu_out_buf.write(temp_buf, tempLength[0]);
                    state = STEP_SECOND;
                    break;
                  }
                case 0x80:
                  if (!correctChecksum(temp_buf, tempLength[0])) {
                    state = ERROR;
                    break;
                  }
                  if (sequenceMatch(temp_buf[1], sendSeq)) {
                    if (apdu_in_buf.available() != 0) {
                      state = STEP_FIRST;
                      break;
                    }
                    else {
                      state = END;
                      break;
                    }
                  }
                  else {
                    state = STEP_FIFTH;
                    break;
                  }
                case 0xC0:
                  if (!correctChecksum(temp_buf, tempLength[0])) {
                    state = ERROR;
                    break;
                  }
                  final byte[] controlFrame = new byte[tempLength[0]];
                  System.arraycopy(temp_buf, 0, controlFrame, 0, tempLength[0]);
                  parseControl(controlFrame);
                  state = STEP_FOURTH;
                  break;
                case 0xE0:
                  state = ERROR;
                  break;
                default:
                  return -1;
              }
              subState = STEP_INIT;
              break;
            /*
             * We just sent an ack frame to the reader so we are
             * expecting another information frame response
             */
            case STEP_SECOND:
              switch (getFrameType(temp_buf)) {
                case 0x00:
                  if (!correctChecksum(temp_buf, tempLength[0])) {
                    state = ERROR;
                    break;
                  }
                  if (sequenceMatch(temp_buf[1], recvSeq)) {
                    recvSeq = recvSeq ^ 1;
                  }
                  else {
                    state = STEP_SIXTH;
                    break;
                  }
                  if (!isMoreSet(temp_buf[1])) {
                    tempLength[0] -= 4;
                    System.arraycopy(temp_buf, 3, temp_buf, 0, tempLength[0]);
                    apdu_out_buf.write(temp_buf, tempLength[0]);
                    state = END;
                    break;
                  }
                  else {
                    tempLength[0] -= 4;
                    System.arraycopy(temp_buf, 3, temp_buf, 0, tempLength[0]);
                    apdu_out_buf.write(temp_buf, tempLength[0]);
                    state = STEP_SECOND;
                    break;
                  }
                case 0x80:
                  if (!correctChecksum(temp_buf, tempLength[0])) {
                    state = ERROR;
                    break;
                  }
                  return -1;
                case 0xC0:
                  if (!correctChecksum(temp_buf, tempLength[0])) {
                    state = ERROR;
                    break;
                  }
                  parseControl(temp_buf);
                  state = STEP_FOURTH;
                  break;
                case 0xE0:
                  state = ERROR;
                  break;
                default:
                  return -1;
              }
              subState = STEP_INIT;
              break;
            /*
             * Only a 0xE0 frame is accepted here
             */
            case STEP_THIRD:
              switch (getFrameType(temp_buf)) {
                case 0xE0:
                  if (apdu_in_buf.available() != 0) {
                    state = STEP_FIRST;
                    break;
                  }
                  else {
                    state = END;
                    break;
                  }
                default:
                  return -1;
              }
              subState = STEP_THIRD;
              break;
            /*
             * We just answered a supervisory request of the reader
             */
            case STEP_FOURTH:
              switch (getFrameType(temp_buf)) {
                case 0x00:
                  subState = STEP_INIT;
                  if (!correctChecksum(temp_buf, tempLength[0])) {
                    state = ERROR;
                    break;
                  }
                  if (sequenceMatch(temp_buf[1], recvSeq)) {
                    recvSeq = recvSeq ^ 1;
                  }
                  else {
                    state = STEP_SIXTH;
                    break;
                  }
                  if (!isMoreSet(temp_buf[1])) {
                    tempLength[0] -= 4;
                    System.arraycopy(temp_buf, 3, temp_buf, 0, tempLength[0]);
                    apdu_out_buf.write(temp_buf, tempLength[0]);
                    state = END;
                    break;
                  }
                  else {
                    tempLength[0] -= 4;
                    System.arraycopy(temp_buf, 3, temp_buf, 0, tempLength[0]);
                    apdu_out_buf.write(temp_buf, tempLength[0]);
                    state = STEP_SECOND;
                    break;
                  }
                case 0xE0:
                  if (apdu_in_buf.available() != 0) {
                    state = STEP_FIRST;
                  }
                  else {
                    state = END;
                  }
                  subState = STEP_THIRD;
                  break;
                default:
                  return -1;
              }
              break;
            default:
              return -1;
          }
          break;
        /*
         * Send the next chunk of the APDU, chained if more data remains
         */
        case STEP_FIRST:
          if (apdu_in_buf.available() > chunkSize) {
            apdu_in_buf.read(frame_data_out, chunkSize);
            ApduFrameWriter.writeChainedFrame(sendSeq, 1, frame_data_out, chunkSize,
                frame_data_out, frame_out_tl);
          }
          else {
            frame_out_tl[0] = apdu_in_buf.available();
            apdu_in_buf.read(frame_data_out, apdu_in_buf.available());
            ApduFrameWriter.writeChainedFrame(sendSeq, 0, frame_data_out, frame_out_tl[0],
                frame_data_out, frame_out_tl);
          }
          sendSeq = sendSeq ^ 1;
          state = STEP_INIT;
          subState = STEP_FIRST;
          break;
        /*
         * Send an ack frame and expect another information frame
         */
        case STEP_SECOND:
        case STEP_SIXTH:
          AckFrameBuilder.buildAckFrame(recvSeq, frame_data_out, frame_out_tl);
          state = STEP_INIT;
          subState = STEP_SECOND;
          break;
        /*
         * Nothing to do in this state
         */
        case STEP_THIRD:
          break;
        /*
         * Answer the supervisory request of the reader
         */
        case STEP_FOURTH:
          final byte[] requestData = new byte[tempLength[0]];
          System.arraycopy(temp_buf, 3, requestData, 0, tempLength[0] - 3 - 1);
          DataFrameBuilder.buildDataFrame(temp_buf[1], requestData, tempLength[0] - 4, frame_data_out,
              frame_out_tl);
          state = STEP_INIT;
          subState = STEP_FOURTH;
          break;
        /*
         * Send the last information frame again; its reply is read as the first one's
         */
        case STEP_FIFTH:
          state = STEP_INIT;
          subState = STEP_FIRST;
          break;
        /*
         * A transmission error has occurred
         */
        case STEP_SEVENTH:
        case STEP_EIGHTH:
          state = ERROR;
          subState = STEP_EIGHTH;
          break;
        /*
         * Start sending the buffered APDU
         */
        case STEP_NINTH:
          state = STEP_FIRST;
          break;
        /*
         * Transfer successful. Return the received response.
         */
        case END:
          if (apdu_out_buf.available() > response.length) {
            state = ERROR;
            break;
          }
          response_tl[0] = apdu_out_buf.available();
          apdu_out_buf.read(response, response_tl[0]);
          state = OUT;
          break;
        /*
         * Transmission failed. Return an empty response.
         */
        case ERROR:
          response[0] = 0x00;
          response_tl[0] = 0;
          state = OUT;
          break;
        default:
          return -1;

      }
    }
    return 0;
  }

  /**
   * Classify a protocol control frame header.
   * @param frame
   * @return one of STATE_TYPE_INFO, TYPE_RECEIVE_READY,
   *         TYPE_REJECT, or TYPE_SUPERVISORY
   */
  private static int classifyHeader(byte frame)
  {
    if (isInfoFrame(frame))
    {
      return 0x00;
    }
    else if (isReceiveReadyFrame(frame))
    {
      return 0x80;
    }
    else if (isRejectFrame(frame))
    {
      return 0xE0;
    }
    return 0xC0;
  }
}
