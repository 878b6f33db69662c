/*
 * Stand-in for the entry point of a card-reader vendor's Bluetooth smart card library (not served
 * by any registry). No Bluetooth is used: the readers "in range" are the stand-in terminals of
 * BluetoothTerminalManager, and the factory lists them through the JDK's javax.smartcardio types.
 */
package com.obvario.smartcardio;

import android.content.Context;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.smartcardio.TerminalFactorySpi;

public final class BluetoothSmartCard {

    private static BluetoothSmartCard instance;

    private final BluetoothTerminalManager manager = new BluetoothTerminalManager();
    private final TerminalFactory factory;

    private BluetoothSmartCard() {
        Provider provider = new Provider("BluetoothSmartCard", "1", "Bluetooth card readers") {
            {
                putService(new Service(this, "TerminalFactory", "Bluetooth", TerminalFactorySpi.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) {
                        return new Spi();
                    }
                });
            }
        };
        try {
            factory = TerminalFactory.getInstance("Bluetooth", null, provider);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized BluetoothSmartCard getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothSmartCard();
        }
        return instance;
    }

    public BluetoothTerminalManager getManager() {
        return manager;
    }

    /** A factory whose terminals are the readers of the manager. */
    public TerminalFactory getFactory() {
        return factory;
    }

    private final class Spi extends TerminalFactorySpi {
        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    List<CardTerminal> list = new ArrayList<>();
                    for (BluetoothCardTerminal terminal : manager.getTerminals()) {
                        boolean present = terminal.isCardPresent();
                        // CARD_INSERTION and CARD_REMOVAL always give an empty list in this stub;
                        // javax.smartcardio lists the terminals that changed since the last
                        // waitForChange.
                        if (state == State.ALL || (state == State.CARD_PRESENT) == present
                                && (state == State.CARD_PRESENT || state == State.CARD_ABSENT)) {
                            list.add(terminal);
                        }
                    }
                    return list;
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Throws here, where javax.smartcardio waits for a card change or the timeout.
                    throw new UnsupportedOperationException("waitForChange");
                }
            };
        }
    }
}
