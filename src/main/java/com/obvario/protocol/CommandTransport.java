package com.obvario.protocol;

import com.lorrerex.ccid.usb.ReaderTransport;
import com.lorrerex.ccid.util.ByteUtils;

import java.util.Arrays;

public final class CommandTransport {
    ReaderTransport device;
    int sequence = 0;
    static byte[] commandBuffer = new byte[4096];
    int commandLength = 0;
    ParsedResponse responseData = new ParsedResponse();

    public CommandTransport(ReaderTransport device) {
        this.device = device;
    }

    private synchronized void buildCommand(byte command, byte[] data, int dataLen, int slot, int seq) {
        this.sequence += 1;
        if (this.sequence == 256) {
            this.sequence = 0;
        }

        commandBuffer[0] = command;
        ByteUtils.putIntLe(dataLen, commandBuffer);
        commandBuffer[5] = 0;
        commandBuffer[6] = (byte)this.sequence;
        commandBuffer[7] = (byte)(seq & 255);
        commandBuffer[8] = (byte)(slot & 255);
        commandBuffer[9] = (byte)(slot >> 8 & 255);
        if (dataLen != 0 && data != null) {
            System.arraycopy(data, 0, commandBuffer, 10, dataLen);
            this.commandLength = dataLen + 10;
        } else {
            this.commandLength = 10;
        }

    }

    public final int queryPowerStatus() {
        byte[] responseBuffer = new byte[128];
        int[] responseLength = new int[1];
        this.buildCommand((byte)99, null, 0, 0, 0);
        int access = this.receive(responseBuffer, responseLength);
        if (0 != access) {
            return 612;
        } else if (responseLength[0] < 8) {
            return 65281;
        } else {
            return (responseBuffer[7] & 64) != 0 ? 65281 : 0;
        }
    }

    public final int getSlotCount() {
        return ResponseParser.getCount(this.responseData);
    }

    public final int selectSlot() {
        byte[] responseBuffer = new byte[128];
        int[] responseLength = new int[1];
        byte[] slotInfo = ResponseParser.buildHeader(this.responseData);
        // Parameters exist only for T=0 and T=1; a card that offers another protocol first gets none
        if (slotInfo == null) {
            return 65281;
        }
        byte[] slotCmd = new byte[]{-1, (byte)(16 | ResponseParser.getCount(this.responseData)), slotInfo[0], 0};
        // Last byte is the XOR check of the first three
        slotCmd[3] = (byte)(slotCmd[0] ^ slotCmd[1] ^ slotCmd[2]);
        this.buildCommand((byte)111, slotCmd, slotCmd.length, 0, ResponseParser.getCount(this.responseData));
        this.receive(responseBuffer, responseLength);
        // The card accepts the PPS by echoing it in the data of the reply
        if (!Arrays.equals(Arrays.copyOfRange(responseBuffer, 10, 10 + slotCmd.length), slotCmd)) {
            this.queryPowerStatus();
            this.readData(responseBuffer, responseLength);
            slotCmd[2] = 17;
            slotCmd[3] = (byte)(slotCmd[0] ^ slotCmd[1] ^ slotCmd[2]);
            this.buildCommand((byte)111, slotCmd, slotCmd.length, 0, ResponseParser.getCount(this.responseData));
            this.receive(responseBuffer, responseLength);
            slotInfo[0] = 17;
        }

        this.buildCommand((byte)97, slotInfo, slotInfo.length, 0, ResponseParser.getCount(this.responseData));
        return this.receive(responseBuffer, responseLength);
    }

    public final int queryMode() {
        byte[] responseBuffer = new byte[128];
        int[] responseLength = new int[1];
        this.buildCommand((byte)101, null, 0, 0, 0);
        int result = this.receive(responseBuffer, responseLength);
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

    public final int readData(byte[] data, int[] dataLen) {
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

    public final synchronized int receive(byte[] data, int[] dataLen) {
        int result = this.device.send(commandBuffer, this.commandLength);
        return result != 0 ? result : this.device.receive(data, dataLen);
    }

    public final int receiveRaw(byte[] data, int[] dataLen) {
        return this.device.receive(data, dataLen);
    }

    public final void sendData(byte[] data, int dataLen, int seq) {
        this.buildCommand((byte)111, data, dataLen, seq, 0);
    }

}
