package com.alverio.t1;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

/**
 * Driver of a USB CCID reader that exchanges with the card at TPDU level. It powers the card,
 * selects the protocol the ATR offers and carries APDUs to the card in T=1 blocks built by
 * T1Protocol, or as T=0 TPDUs, each inside a PC_to_RDR_XfrBlock message.
 */
public class ReaderDriver {

    /** Told whenever a reply of the reader shows that the state of a slot changed. */
    public interface OnStateChangeListener {
        void onStateChange(int slotNumber, int prevState, int currState);
    }

    // Slot states, numbered as in PC/SC
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_ABSENT = 1;
    private static final int STATE_PRESENT = 2;
    private static final int STATE_POWERED = 4;
    private static final int STATE_SPECIFIC = 6;

    private static final int POWER_DOWN = 0;
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_MESSAGE = 1024;
    /** The host's IFS (IFSD), the largest the block buffers take. */
    private static final int IFSD = 254;
    /** Status of T1Protocol asking for one more block exchange. */
    private static final int NEXT_BLOCK = 0xC0000016;

    private final UsbManager manager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private byte sequence;
    private byte[] atr;
    private int slotState = STATE_UNKNOWN;
    private OnStateChangeListener listener;
    private T1Protocol protocol;
    private boolean blockProtocol;

    public ReaderDriver(UsbManager manager) {
        this.manager = manager;
    }

    /**
     * Opens the device and claims its smart card (CCID) interface. Returns false when the device
     * has none or cannot be opened.
     */
    public boolean open(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) {
                continue;
            }
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkIn = endpoint;
                    } else {
                        bulkOut = endpoint;
                    }
                }
            }
            connection = manager.openDevice(device);
            if (connection == null || bulkIn == null || bulkOut == null || !connection.claimInterface(usbInterface, true)) {
                return false;
            }
            this.device = device;
            return true;
        }
        return false;
    }

    public String getReaderName() {
        return device != null ? device.getProductName() : null;
    }

    /** The ATR of the last reset, or null while the card is not powered. */
    public byte[] getAtr(int slot) {
        return atr;
    }

    /**
     * Action 0 powers the card down and returns null; any other action resets it (IccPowerOn)
     * and returns its ATR.
     */
    public byte[] power(int slot, int action) throws ProtocolException {
        protocol = null;
        atr = null;
        if (action == POWER_DOWN) {
            exchange(0x63, slot, 0, null);
            return null;
        }
        byte[] reply = exchange(0x62, slot, 0, null);
        setSlotState(slot, STATE_POWERED);
        atr = Arrays.copyOfRange(reply, 10, reply.length);
        return atr;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the protocol parameters from the ATR and sets them in the reader
     * (PC_to_RDR_SetParameters): T=1 when the card offers it, else T=0, at the default rate.
     */
    public void prepareSlot(int slot) throws ProtocolException {
        if (atr == null) {
            throw new ProtocolException("The card in slot " + slot + " is not powered");
        }
        T1Protocol t1 = new T1Protocol();
        t1.state.raw = atr.clone();
        t1.state.rawLength = atr.length;
        T1Protocol.throwForError(t1.parseParams());
        SessionState state = t1.state;
        blockProtocol = (state.flags & 2) != 0;
        byte fiDi = (byte) (state.timing.fiIndex << 4 | state.timing.diIndex);
        byte convention = (byte) (state.reversed ? 0x02 : 0x00);
        byte[] parameters = blockProtocol
                ? new byte[] { fiDi, (byte) (0x10 | convention | state.blockParams.edcType), (byte) state.extraGuardTime,
                        (byte) (state.blockParams.bwi << 4 | state.blockParams.cwi), 0, (byte) state.blockParams.ifsc, 0 }
                : new byte[] { fiDi, convention, (byte) state.extraGuardTime, (byte) state.dataRate.waitingInteger, 0 };
        exchange(0x61, slot, blockProtocol ? 1 : 0, parameters);
        t1.chainState.localLimit = IFSD;
        protocol = t1;
        setSlotState(slot, STATE_SPECIFIC);
    }

    /**
     * Sends the command APDU (its first length bytes) to the card and puts the response APDU into
     * response. Returns the length of the response.
     */
    public int transmit(int slot, byte[] apdu, int length, byte[] response) throws ProtocolException {
        if (protocol == null) {
            throw new ProtocolException("No protocol selected for slot " + slot);
        }
        byte[] answer = blockProtocol ? transmitBlocks(slot, Arrays.copyOf(apdu, length), response.length)
                : transmitT0(slot, Arrays.copyOf(apdu, length), response.length);
        if (answer.length > response.length) {
            throw new BufferTooSmallException();
        }
        System.arraycopy(answer, 0, response, 0, answer.length);
        return answer.length;
    }

    private byte[] transmitBlocks(int slot, byte[] apdu, int capacity) throws ProtocolException {
        protocol.frame.rxBuffer = apdu;
        protocol.frame.rxLength = apdu.length;
        protocol.frame.capacity = capacity;
        protocol.frame.payload = new byte[capacity];
        int status;
        do {
            protocol.writeOffset = 0;
            status = protocol.buildFrame();
            if (status != 0) {
                break;
            }
            receiveInto(exchange(0x6F, slot, 0, Arrays.copyOf(protocol.outBuffer, protocol.writeOffset)));
            status = protocol.parseResponse();
        } while (status == NEXT_BLOCK);
        T1Protocol.throwForError(status);
        return Arrays.copyOf(protocol.frame.payload, protocol.frame.payloadLength);
    }

    /**
     * T=0 carries no Le in a command with data, so the response of such a command, and of any
     * command the card answers with 61xx, is fetched with GET RESPONSE; 6Cxx repeats the
     * command with the Le the card asks for.
     */
    private byte[] transmitT0(int slot, byte[] apdu, int capacity) throws ProtocolException {
        byte[] command = apdu.length > 5 && apdu.length == 6 + (apdu[4] & 0xFF) ? Arrays.copyOf(apdu, apdu.length - 1) : apdu;
        byte[] answer = exchangeTpdu(slot, command, capacity);
        byte sw1 = answer[answer.length - 2];
        byte sw2 = answer[answer.length - 1];
        if (sw1 == 0x6C) {
            command = Arrays.copyOf(apdu, 5);
            command[4] = sw2;
            answer = exchangeTpdu(slot, command, capacity);
        } else if (sw1 == 0x61) {
            answer = exchangeTpdu(slot, new byte[] { apdu[0], (byte) 0xC0, 0x00, 0x00, sw2 }, capacity);
        }
        return answer;
    }

    private byte[] exchangeTpdu(int slot, byte[] tpdu, int capacity) throws ProtocolException {
        protocol.frame.rxBuffer = tpdu;
        protocol.frame.rxLength = tpdu.length;
        protocol.frame.capacity = capacity;
        protocol.frame.payload = new byte[capacity];
        protocol.writeOffset = 0;
        T1Protocol.throwForError(protocol.stageSend());
        receiveInto(exchange(0x6F, slot, 0, Arrays.copyOf(protocol.outBuffer, protocol.writeOffset)));
        T1Protocol.throwForError(protocol.stageReceive());
        return Arrays.copyOf(protocol.frame.payload, protocol.frame.payloadLength);
    }

    /** Hands the data of an RDR_to_PC_DataBlock to the protocol engine. */
    private void receiveInto(byte[] reply) throws ProtocolException {
        int length = reply.length - 10;
        if (length > protocol.inBuffer.length) {
            throw new InvalidLengthException();
        }
        System.arraycopy(reply, 10, protocol.inBuffer, 0, length);
        protocol.receivedLength = length;
    }

    /**
     * Sends one CCID message (type, slot, byte 7 = param, data) and returns the reader's reply,
     * read again while the reader asks for more time.
     */
    private byte[] exchange(int type, int slot, int param, byte[] data) throws ProtocolException {
        int length = data == null ? 0 : data.length;
        byte[] message = new byte[10 + length];
        message[0] = (byte) type;
        message[1] = (byte) length;
        message[2] = (byte) (length >> 8);
        message[3] = (byte) (length >> 16);
        message[4] = (byte) (length >> 24);
        message[5] = (byte) slot;
        message[6] = sequence++;
        message[7] = (byte) param;
        if (length > 0) {
            System.arraycopy(data, 0, message, 10, length);
        }
        if (connection.bulkTransfer(bulkOut, message, message.length, TIMEOUT_MS) != message.length) {
            throw new ProtocolException("Cannot send to the reader");
        }
        byte[] reply;
        do {
            reply = receive();
        } while ((reply[7] & 0xC0) == 0x80);
        int iccStatus = reply[7] & 0x03;
        setSlotState(slot, iccStatus == 2 ? STATE_ABSENT : iccStatus == 1 ? STATE_PRESENT : Math.max(slotState, STATE_POWERED));
        if ((reply[7] & 0x40) != 0) {
            throw new ProtocolException("The reader failed the command, error " + (reply[8] & 0xFF));
        }
        return reply;
    }

    /** Reads one whole reply, which may arrive in several transfers. */
    private byte[] receive() throws ProtocolException {
        byte[] buffer = new byte[MAX_MESSAGE];
        int received = connection.bulkTransfer(bulkIn, buffer, buffer.length, TIMEOUT_MS);
        if (received < 10) {
            throw new ProtocolException("No reply from the reader");
        }
        int total = 10 + ((buffer[1] & 0xFF) | (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF) << 16 | (buffer[4] & 0xFF) << 24);
        if (total < 10 || total > MAX_MESSAGE) {
            throw new InvalidLengthException();
        }
        while (received < total) {
            int count = connection.bulkTransfer(bulkIn, buffer, received, buffer.length - received, TIMEOUT_MS);
            if (count <= 0) {
                throw new ProtocolException("Reply from the reader cut short");
            }
            received += count;
        }
        return Arrays.copyOf(buffer, total);
    }

    private void setSlotState(int slot, int state) {
        if (state != slotState) {
            int previous = slotState;
            slotState = state;
            if (listener != null) {
                listener.onStateChange(slot, previous, state);
            }
        }
    }
}
