/*
 * Stand-in for the terminal manager of a card-reader vendor's Bluetooth smart card library (not
 * served by any registry). A scan reports the stand-in readers of this manager instead of
 * Bluetooth devices. One reader is in range from the start, named by the setting
 * EVNOVIA_CARD_READER ("Bluetooth card reader" when unset), holding a StandInCard unless the setting
 * EVNOVIA_CARD is "none".
 */
package com.obvario.smartcardio;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.CardTerminal;

public final class BluetoothTerminalManager {

    public static final String READER_NAME = "Bluetooth card reader";

    /** Told of each reader the scan finds. */
    public interface ScanCallback {
        void onScan(CardTerminal terminal);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothCardTerminal> terminals = new CopyOnWriteArrayList<>();
    private final Runnable timeout = this::stopScan;
    private ScanCallback scanCallback;

    BluetoothTerminalManager() {
        BluetoothCardTerminal reader = new BluetoothCardTerminal(StandInCard.setting("EVNOVIA_CARD_READER", READER_NAME));
        if (!"none".equals(System.getenv("EVNOVIA_CARD"))) {
            reader.insertCard(new StandInCard());
        }
        terminals.add(reader);
    }

    /** The readers in range. A card is put into one with BluetoothCardTerminal.insertCard. */
    public List<BluetoothCardTerminal> getTerminals() {
        return terminals;
    }

    /**
     * Reports every reader in range on the main thread, until stopScan or, when timeoutSeconds is
     * above 0, until that many seconds have passed.
     */
    public void startScan(int timeoutSeconds, ScanCallback callback) {
        handler.removeCallbacks(timeout);
        scanCallback = callback;
        for (BluetoothCardTerminal terminal : terminals) {
            handler.post(() -> {
                if (scanCallback == callback) {
                    callback.onScan(terminal);
                }
            });
        }
        if (timeoutSeconds > 0) {
            handler.postDelayed(timeout, timeoutSeconds * 1000L);
        }
    }

    public void stopScan() {
        handler.removeCallbacks(timeout);
        scanCallback = null;
    }

    /** Drops the link to the reader; a card connection made through it ends. */
    public void disconnect(CardTerminal terminal) {
        if (terminal instanceof BluetoothCardTerminal) {
            ((BluetoothCardTerminal) terminal).disconnect();
        }
    }
}
