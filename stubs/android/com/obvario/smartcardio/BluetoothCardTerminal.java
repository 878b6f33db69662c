/*
 * Stand-in for a Bluetooth card reader of a card-reader vendor's smart card library (not served
 * by any registry): a javax.smartcardio terminal whose slot holds a pluggable card (Icc), empty
 * until one is inserted. Connecting resets the card and hands out its ATR; APDUs go to the card
 * unchanged.
 */
package com.obvario.smartcardio;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public final class BluetoothCardTerminal extends CardTerminal {

    /** The card in the slot: its answer to a reset and to each command APDU. */
    public interface Icc {
        byte[] reset();

        byte[] transmit(byte[] command);
    }

    private final String name;
    private Icc icc;
    private Connection connection;

    BluetoothCardTerminal(String name) {
        this.name = name;
    }

    public synchronized void insertCard(Icc card) {
        icc = card;
        notifyAll();
    }

    public synchronized void removeCard() {
        icc = null;
        disconnect();
        notifyAll();
    }

    synchronized void disconnect() {
        if (connection != null) {
            connection.closed = true;
            connection = null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized Card connect(String protocol) throws CardException {
        if (icc == null) {
            throw new CardNotPresentException("No card in " + name);
        }
        // Unlike javax.smartcardio, which gives back the same Card while one with this protocol is
        // open, this closes the old connection and resets the card; the protocol is not checked.
        disconnect();
        connection = new Connection(icc, protocol);
        return connection;
    }

    @Override
    public synchronized boolean isCardPresent() {
        return icc != null;
    }

    @Override
    public synchronized boolean waitForCardPresent(long timeout) throws CardException {
        return waitFor(true, timeout);
    }

    @Override
    public synchronized boolean waitForCardAbsent(long timeout) throws CardException {
        return waitFor(false, timeout);
    }

    private boolean waitFor(boolean present, long timeout) throws CardException {
        long end = System.currentTimeMillis() + timeout;
        try {
            while ((icc != null) != present) {
                long left = end - System.currentTimeMillis();
                // A negative timeout, while the state still differs, gives false here, where
                // javax.smartcardio throws IllegalArgumentException for any negative timeout.
                if (timeout != 0 && left <= 0) {
                    return false;
                }
                wait(timeout == 0 ? 0 : left);
            }
        } catch (InterruptedException e) {
            throw new CardException(e);
        }
        return true;
    }

    /** A connection to the card, reset when it is made. */
    private static final class Connection extends Card {
        private final Icc icc;
        private final String protocol;
        private final ATR atr;
        private final CardChannel channel = new CardChannel() {
            @Override
            public Card getCard() {
                return Connection.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                // A disconnected card gives CardException here; javax.smartcardio names
                // IllegalStateException for this case.
                if (closed) {
                    throw new CardException("The card is disconnected");
                }
                return new ResponseAPDU(icc.transmit(command.getBytes()));
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
                byte[] bytes = new byte[command.remaining()];
                command.get(bytes);
                byte[] answer = transmit(new CommandAPDU(bytes)).getBytes();
                response.put(answer);
                return answer.length;
            }

            @Override
            public void close() {
                throw new IllegalStateException("The basic channel cannot be closed");
            }
        };
        private volatile boolean closed;

        Connection(Icc icc, String protocol) {
            this.icc = icc;
            this.protocol = protocol;
            this.atr = new ATR(icc.reset());
        }

        @Override
        public ATR getATR() {
            return atr;
        }

        @Override
        public String getProtocol() {
            return protocol;
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Logical channels are not supported");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Control commands are not supported");
        }

        @Override
        public void disconnect(boolean reset) {
            // The reset argument is ignored; javax.smartcardio resets the card when it is true.
            closed = true;
        }
    }
}
