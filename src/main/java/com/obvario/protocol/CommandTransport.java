/*
 * Builds reader commands with a fixed 10-byte header in one shared buffer and exchanges them with
 * a ReaderTransport. Each operation calls buildCommand first, then receive sends that buffer and
 * reads the reply into a caller array; sendData, flushCommand and receiveRaw split the same
 * exchange into separate build, send and read steps. powerOn returns the card's ATR, parseResponse
 * hands it to ResponseParser, and negotiateParameters and getProtocol then read the ParsedResponse
 * that parse filled, so that order of calls is needed.
 */
package com.obvario.protocol;

import com.lorrerex.ccid.usb.ReaderTransport;
import com.lorrerex.ccid.util.ByteUtils;

import java.util.Arrays;

public final class CommandTransport {
    ReaderTransport device;
    int sequence = 0;
    /**
     * Static, so every instance builds into this one array; it holds only the last command built,
     * and data longer than 4086 bytes overflows it in arraycopy.
     */
    static byte[] commandBuffer = new byte[4096];
    int commandLength = 0;
    ParsedResponse responseData = new ParsedResponse();

    public CommandTransport(ReaderTransport device) {
        this.device = device;
    }

    private synchronized void buildCommand(byte command, byte[] data, int dataLen, int levelParameter, int param) {
        // The sequence byte runs 1, 2, up to 255, then 0 and 1 again: it increments before use and
        // wraps at 256.
        this.sequence += 1;
        if (this.sequence == 256) {
            this.sequence = 0;
        }

        commandBuffer[0] = command;
        // The data length goes in through putIntLe; levelParameter is written low byte first into
        // bytes 8 and 9, so 0x0123 becomes 23 01.
        ByteUtils.putIntLe(dataLen, commandBuffer);
        commandBuffer[5] = 0;
        commandBuffer[6] = (byte)this.sequence;
        commandBuffer[7] = (byte)(param & 255);
        commandBuffer[8] = (byte)(levelParameter & 255);
        commandBuffer[9] = (byte)(levelParameter >> 8 & 255);
        // With null data or zero length only the header is sent, so commandLength is 10.
        if (dataLen != 0 && data != null) {
            System.arraycopy(data, 0, commandBuffer, 10, dataLen);
            this.commandLength = dataLen + 10;
        } else {
            this.commandLength = 10;
        }

    }

    public final int powerOff() {
        byte[] responseBuffer = new byte[128];
        int[] responseLength = new int[1];
        this.buildCommand((byte)99, null, 0, 0, 0);
        int access = this.receive(responseBuffer, responseLength);
        // Any transport error becomes 612; a reply too short to carry byte 7, or one with bit 0x40
        // of byte 7 set, gives 65281.
        if (0 != access) {
            return 612;
        } else if (responseLength[0] < 8) {
            return 65281;
        } else {
            return (responseBuffer[7] & 64) != 0 ? 65281 : 0;
        }
    }

    public final int getProtocol() {
        return ResponseParser.getProtocol(this.responseData);
    }

    public final int negotiateParameters() {
        byte[] responseBuffer = new byte[128];
        int[] responseLength = new int[1];
        byte[] protocolData = ResponseParser.buildProtocolData(this.responseData);
        // Parameters exist only for T=0 and T=1; a card that offers another protocol first gets none
        if (protocolData == null) {
            return 65281;
        }
        // PPSS is 0xFF, PPS0 is 0x10 plus the protocol number (PPS1 present), and PPS1 is the
        // chosen Fi/Di byte; for T=1 and 0x96 the request is FF 11 96 78.
        byte[] pps = new byte[]{-1, (byte)(16 | ResponseParser.getProtocol(this.responseData)), protocolData[0], 0};
        // Last byte is the XOR check of the first three
        pps[3] = (byte)(pps[0] ^ pps[1] ^ pps[2]);
        this.buildCommand((byte)111, pps, pps.length, 0, ResponseParser.getProtocol(this.responseData));
        this.receive(responseBuffer, responseLength);
        // The card accepts the PPS by echoing it in the data of the reply
        if (!Arrays.equals(Arrays.copyOfRange(responseBuffer, 10, 10 + pps.length), pps)) {
            // On a mismatch the card is power-cycled and the request retried with PPS1 0x11, which
            // for T=1 gives FF 11 11 FF; protocolData[0] is set to match, so the parameters sent
            // next agree with what was requested.
            this.powerOff();
            this.powerOn(responseBuffer, responseLength);
            pps[2] = 17;
            pps[3] = (byte)(pps[0] ^ pps[1] ^ pps[2]);
            this.buildCommand((byte)111, pps, pps.length, 0, ResponseParser.getProtocol(this.responseData));
            this.receive(responseBuffer, responseLength);
            protocolData[0] = 17;
        }

        // Sends the parameter block built from the ATR; this receive result is the method's
        // result, while the results of the PPS exchanges are not returned.
        this.buildCommand((byte)97, protocolData, protocolData.length, 0, ResponseParser.getProtocol(this.responseData));
        return this.receive(responseBuffer, responseLength);
    }

    public final int getSlotStatus() {
        byte[] responseBuffer = new byte[128];
        int[] responseLength = new int[1];
        this.buildCommand((byte)101, null, 0, 0, 0);
        int result = this.receive(responseBuffer, responseLength);
        // Only 612 from receive is passed on; masking byte 7 with 2 leaves 0 or 2, so the result
        // is 1 when the bit is clear and 3 when it is set.
        if (result == 612) {
            return result;
        } else if (responseLength[0] < 8) {
            return 65281;
        } else {
            switch(responseBuffer[7] & 2) {
                case 0:
                case 1:
                    return 1;
                case 2:
                    return 3;
                default:
                    return 2;
            }
        }
    }

    public final int flushCommand() {
        return this.device.send(commandBuffer, this.commandLength);
    }

    /**
     * dataLen holds the reply length from receive and, on success, the ATR length left after
     * dropping the 10-byte header, so a 30-byte reply yields a 20-byte ATR copied into data, which
     * must be large enough; errors from receive are returned unchanged, unlike in powerOff.
     */
    public final int powerOn(byte[] data, int[] dataLen) {
        byte[] responseBuffer = new byte[128];
        this.buildCommand((byte)98, null, 0, 0, 0);
        int result = this.receive(responseBuffer, dataLen);
        if (0 != result) {
            return result;
        } else if (dataLen[0] < 8) {
            return 65281;
        } else if ((responseBuffer[7] & 64) != 0) {
            return 65281;
        } else {
            dataLen[0] -= 10;
            if (dataLen[0] > 0) {
                System.arraycopy(responseBuffer, 10, data, 0, dataLen[0]);
            }

            return 0;
        }
    }

    public final int parseResponse(byte[] data, int length) {
        return ResponseParser.parse(data, length, this.responseData);
    }

    /**
     * Synchronized so one instance never interleaves the send and read of two receives; a send
     * error is returned without reading.
     */
    public final synchronized int receive(byte[] data, int[] dataLen) {
        int result = this.device.send(commandBuffer, this.commandLength);
        return result != 0 ? result : this.device.receive(data, dataLen);
    }

    public final int receiveRaw(byte[] data, int[] dataLen) {
        return this.device.receive(data, dataLen);
    }

    /**
     * Only builds the data command; flushCommand or receive must follow to send it.
     */
    public final void sendData(byte[] data, int dataLen, int levelParameter) {
        this.buildCommand((byte)111, data, dataLen, levelParameter, 0);
    }

}
