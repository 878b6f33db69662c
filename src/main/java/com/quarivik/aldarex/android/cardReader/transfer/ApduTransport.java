package com.quarivik.aldarex.android.cardReader.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.spongycastle.util.Arrays;

/**
 * ApduTransport sends APDU frames to a deviceConnection.
 * <p>
 * See CCID spec: PC_to_RDR_XfrBlock
 */
public class ApduTransport extends UsbCommand {


    public ApduTransport(UsbEndpoint bulkInEndpoint, UsbEndpoint bulkOutEndpoint, UsbDeviceConnection deviceConnection) {
        super(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
    }


    /**
     * sendFrame sends the APDU in several chunks to the deviceConnection.
     */
    private void sendFrame(byte[] command) throws AldaRexException {
        int dwLength = command.length;

        byte[] header = new byte[]{
                (byte) 0x6f, // bMessageType

                (byte) dwLength, // dwLength (little endian)
                (byte) (dwLength >> 8),
                (byte) (dwLength >> 16),
                (byte) (dwLength >> 24),

                (byte) 0x00, // bSlot

                nextSequence(),

                (byte) 0x00, // bBWI
                (byte) 0x00, // 2-byte level parameter
                (byte) 0x00,
        };

        // header: bMessageType, dwLength, bSlot, bSeq, bBWI, wLevelParameter (abData = the entire APDU)

        byte[] outFrame = null;
        outFrame = Arrays.concatenate(header, command);
        outFrame = Arrays.concatenate(outFrame, new byte[]{});

        OctetString.getHexString(outFrame, "utf-8");

        // Send the frame in chunks of at most the endpoint's max packet size.
        int offset = 0;
        while (offset < outFrame.length) {
            int size = Math.min(bulkInEndpoint.getMaxPacketSize(), outFrame.length - offset);
            int end = offset + size;
            sendChunk(Arrays.copyOfRange(outFrame, offset, end));
            offset = end;
        }
    }

    /**
     * xfrBlockHeader is the 10-byte PC_to_RDR_XfrBlock header for dwLength bytes of abData.
     */
    private static byte[] xfrBlockHeader(int dwLength) {
        return new byte[]{(byte) 0x6f, (byte) dwLength, (byte) (dwLength >> 8), (byte) (dwLength >> 16),
                (byte) (dwLength >> 24), (byte) 0x00, nextSequence(), (byte) 0x00, (byte) 0x00, (byte) 0x00};
    }

    /**
     * sendChunk sends a part of a long USB Frame.
     */
    private void sendChunk(byte[] outFrame) throws AldaRexException {
        int timeout = 20000;

        int sent = deviceConnection.bulkTransfer(bulkOutEndpoint, outFrame, outFrame.length, timeout);
        if (sent != outFrame.length) {
            throw new AldaRexException("USB error - failed to transmit data "+sent);
        }
    }

    /**
     * getCommandStatus returns the response status from CCID header field
     * bmCommandStatus, located in CCID header at offset 7
     * bmCommandStatus: 00b: no error
     * 01b: command failed
     * 10b: time extension is requested
     * 11b: RFU
     */
    private static byte getCommandStatus(byte[] headerResponse) {
        return (byte) ((headerResponse[7] >> 6) & 0x03);
    }

    private static boolean needsTimeExtension(byte[] data) {
        return getCommandStatus(data) == 2;
    }

    /**
     * receiveResponse receives an APDU response, which could be split in several
     * USB frames.
     */
    private byte[] receiveResponse() throws AldaRexException {
        byte[] frame;
        do {
            frame = receiveChunks();
        } while (needsTimeExtension(frame));

        int len = frame.length;
        return Arrays.copyOfRange(frame, 0, len);
    }

    private byte[] receiveChunks() throws AldaRexException {
        int bufSize = bulkInEndpoint.getMaxPacketSize();
        byte[] buf = new byte[bufSize];

        ByteArrayOutputStream frame = null;
        int nReceived = 0;
        int frameLength = 0;
        do {
            int timeout = 20000;
            int received = deviceConnection.bulkTransfer(bulkInEndpoint, buf, buf.length, timeout);

            if (received < 0) {
                throw new AldaRexException("USB error - failed to receive response " +received);
            }

            /**
             * only create new buffer at first iteration
             */
            if (frame == null) {
                if (received < 10) {
                    throw new AldaRexException("USB-CCID error - failed to receive CCID header");
                }
                /**
                 * dwLength: Size of abData.
                 * endianness: little
                 */
                ByteBuffer byteBuffer = ByteBuffer.wrap(buf, 1, 4); // reads at buf[1]. NB: message type in buf[0]
                int dwLength = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get();
                if (dwLength < 0 || dwLength > Integer.MAX_VALUE - 10) {
                    throw new AldaRexException("USB-CCID error - invalid CCID frame length " + dwLength);
                }
                frameLength = dwLength + 10; // account for header size

                frame = new ByteArrayOutputStream(Math.min(frameLength, bufSize));
            }

            // nReceived loops between 0 and frameLength
            int count = Math.min(received, frameLength - nReceived);
            frame.write(buf, 0, count);
            nReceived += count;

        } while (nReceived < frameLength);
        return frame.toByteArray();
    }

    /**
     * Sends the command in a PC_to_RDR_XfrBlock frame and returns the
     * response data without the CCID header.
     *
     * @param command
     * @return payload
     * @throws AldaRexException
     */
    public final byte[] sendCommand(byte[] command) throws AldaRexException {
        sendFrame(command);
        byte[] response = receiveResponse();

        OctetString.getHexString(response, "utf8");

        int totalLength = response.length;

        // verify message type
        if(-128 != response[0]) {
            throw new AldaRexException("no data received");
        }

        int    length = response.length - 10;
        byte[] r      = new byte[length];

        System.arraycopy(response, 10, r, 0, length);

        OctetString.getHexString(r, "utf8");

        return r;
    }

    /**
     * Transmits the buffer as the whole abData of a PC_to_RDR_XfrBlock and returns the
     * response data without the CCID header.
     */
    public final byte[] transmitRaw(byte[] command) throws AldaRexException {

        int commandLength = command.length;

        byte[] frame = xfrBlockHeader(commandLength);
        byte[] outFrame = Arrays.concatenate(frame, command);

        OctetString.getHexString(outFrame, "utf-8");

        // Send the frame in chunks of at most the endpoint's max packet size.
        int offset = 0;

        while (offset < outFrame.length) {
            int size = Math.min(bulkInEndpoint.getMaxPacketSize(), outFrame.length - offset);
            int end = offset + size;
            sendChunk(Arrays.copyOfRange(outFrame, offset, end)) ;
            offset = end;
        }

        byte[] response = receiveResponse();
        OctetString.getHexString(response, "utf8");

        int totalLength = response.length;

        // verify message type
        if(-128 != response[0]) {
            throw new AldaRexException("no data received");
        }

        int    length = response.length - 10;
        byte[] r      = new byte[length];
        System.arraycopy(response, 10, r, 0, length);

        OctetString.getHexString(r, "utf8");

        return r;
    }

    /**
     * Sends the buffer followed by its XOR checksum, then sends the checksum
     * alone, and returns the data of the second response without the CCID header.
     */
    public final byte[] transmitWithChecksum(byte[] buffer) throws AldaRexException {

        int commandLength = buffer.length + 1;

        byte[] output = xfrBlockHeader(commandLength);
        output = Arrays.concatenate(output, buffer);

        byte checksum = 0x0;
        for (int i = 0; i < buffer.length; i++) { checksum ^= buffer[i]; }

        byte[] xorbyte = new byte[1];
        xorbyte[0] = checksum;

        OctetString.getHexString(xorbyte, "utf-8");

        output = Arrays.concatenate(output, xorbyte);

        OctetString.getHexString(output, "utf-8");

        // Send the frame in chunks of at most the endpoint's max packet size.
        int offset = 0;
        while (offset < output.length) {
            int size = Math.min(bulkInEndpoint.getMaxPacketSize(), output.length - offset);
            int end = offset + size;
            sendChunk(Arrays.copyOfRange(output, offset, end));
            offset = end;
        }

        byte[] response = receiveResponse();
        OctetString.getHexString(response, "utf8");

        int totalLength = response.length;

        // verify message type
        if(-128 != response[0]) {
            throw new AldaRexException("no data received");
        }

        //
        // Second chunk: the checksum byte alone
        //
        byte[] outFrame = xfrBlockHeader(1);
        byte checksum2 = 0x0;
        for (int i = 0; i < buffer.length; i++) { checksum2 ^= buffer[i]; }

        byte[] checksumChunk = new byte[1];
        checksumChunk[0] = checksum2;

        OctetString.getHexString(checksumChunk, "utf-8");
        outFrame = Arrays.concatenate(outFrame, checksumChunk);

        offset = 0;
        while (offset < outFrame.length) {
            int size = Math.min(bulkInEndpoint.getMaxPacketSize(), outFrame.length - offset);
            int end = offset + size;
            sendChunk(Arrays.copyOfRange(outFrame, offset, end)) ;
            offset = end;
        }

        // receive
        response = receiveResponse();

        OctetString.getHexString(response, "utf8");

        totalLength = response.length;

        totalLength -= 10;

        byte[] calculatedData = new byte[totalLength];
        System.arraycopy(response, 10, calculatedData, 0, totalLength);

        OctetString.getHexString(calculatedData, "utf8");

        return calculatedData;
    }

    public final byte[] transmitData(byte[] buffer) throws AldaRexException {


        byte[] outFrame = xfrBlockHeader(buffer.length);
        outFrame = Arrays.concatenate(outFrame, buffer);

        OctetString.getHexString(outFrame, "utf-8");

        // Send the frame in chunks of at most the endpoint's max packet size.
        int offset = 0;
        while (offset < outFrame.length) {
            int size = Math.min(bulkInEndpoint.getMaxPacketSize(), outFrame.length - offset);
            int end = offset + size;
            sendChunk(Arrays.copyOfRange(outFrame, offset, end));
            offset = end;
        }

        byte[] response = receiveResponse();
        OctetString.getHexString(response, "utf8");

        int totalLength = response.length;

        // verify message type
        if(-128 != response[0]) {
            throw new AldaRexException("no data received");
        }

        int    length = response.length - 10;
        byte[] r      = new byte[length];
        System.arraycopy(response, 10, r, 0, length);

        OctetString.getHexString(r,"utf8");
        return r;
    }
}
