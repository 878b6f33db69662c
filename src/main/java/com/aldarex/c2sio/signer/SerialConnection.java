/*
 * Keeps a Bluetooth LE GATT link to a reader and carries byte frames over it. connect starts the
 * chain of callbacks: onConnectionStateChange starts service discovery, onServicesDiscovered picks
 * the characteristics and writes the notification descriptor, and onDescriptorWrite marks the link
 * up and calls onSuccess. write splits a frame into chunks and queues them. Only one chunk is in
 * flight at a time, and each onCharacteristicWrite sends the next. writeQueue is the lock that
 * write, disconnect and the GATT callback thread share for the queue and writePending.
 */
package com.aldarex.c2sio.signer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * The Bluetooth LE link to a reader, as a GATT client. Frames go to a characteristic of the reader
 * that takes writes, in pieces of one ATT payload sent one after another, and what the reader
 * notifies on a characteristic of the same service comes back through onData in whatever pieces
 * it arrives. The first service that offers both kinds of characteristic is used.
 */
class SerialConnection extends BluetoothGattCallback
{
    private final static String TAG = "SerialConnection";
    /** Client Characteristic Configuration descriptor, which turns notifications on. */
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** ATT payload of one write with the default MTU of 23 bytes. */
    private static final int CHUNK_SIZE = 20;

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Chunks still to be sent, oldest first; the queue also serves as the lock for writePending.
     */
    private final Queue<byte[]> writeQueue = new LinkedList<>();
    private ReaderCallback callback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * True from the moment a chunk is handed to gatt until its onCharacteristicWrite finds the
     * queue empty; while it is true, new chunks only join the queue.
     */
    private boolean writePending;
    /**
     * Set only when notifications are on and cleared by disconnect; write rejects data while it is
     * false, and fail uses it to choose between onError and onFailure.
     */
    private boolean connected;

    SerialConnection(Context context, BluetoothDevice device)
    {
        this.context = context;
        this.device = device;
    }

    String getName()
    {
        // BluetoothDevice.getName can return null, so the hardware address stands in as a label in
        // messages.
        return device.getName() != null ? device.getName() : device.getAddress();
    }

    /**
     * Starts connecting and returns. onSuccess follows once notifications are on, onError if the
     * link cannot be set up.
     */
    void connect(ReaderCallback callback) throws IOException
    {
        Log.d(TAG, "connect is called.");
        // gatt stays non-null until disconnect, so a second connect without disconnect is refused.
        if (gatt != null)
            throw new IOException("Already connected to " + getName());
        this.callback = callback;
        // autoConnect false makes a direct attempt, and TRANSPORT_LE keeps dual-mode devices on
        // LE; the result arrives later in onConnectionStateChange.
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null)
            throw new IOException("Cannot connect to " + getName());
    }

    void write(byte[] data) throws IOException
    {
        if (!connected)
            throw new IOException("Not connected.");
        synchronized (writeQueue)
        {
            // A 45-byte frame becomes chunks of 20, 20 and 5 bytes. An empty frame adds nothing,
            // and writeNext then finds the queue empty.
            for (int offset = 0; offset < data.length; offset += CHUNK_SIZE)
                writeQueue.add(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK_SIZE)));
            // Starts sending only when idle; otherwise the running chain in onCharacteristicWrite
            // picks up these chunks after the earlier ones, which keeps frames in order.
            if (!writePending)
                writeNext();
        }
    }

    void disconnect()
    {
        Log.d(TAG, "disconnect is called.");
        // Cleared first so that write rejects new data, and the queue is emptied under the lock so
        // that a late onCharacteristicWrite has nothing left to send.
        connected = false;
        synchronized (writeQueue)
        {
            writeQueue.clear();
            writePending = false;
        }
        if (gatt != null)
        {
            gatt.disconnect();
            gatt.close();
            // With gatt null, connect may be called again.
            gatt = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void writeNext() throws IOException
    {
        // Callers hold the writeQueue lock; an empty queue ends the chain and leaves writePending
        // false.
        byte[] chunk = writeQueue.poll();
        writePending = chunk != null;
        if (chunk == null)
            return;
        writeCharacteristic.setValue(chunk);
        // If the stack refuses the write, the rest of the frame is dropped so that later chunks
        // are not sent without the ones before them.
        if (!gatt.writeCharacteristic(writeCharacteristic))
        {
            writeQueue.clear();
            writePending = false;
            throw new IOException("Write to " + getName() + " failed.");
        }
    }

    /** A failure before the link is up is a connect error, afterwards an I/O error. */
    private void fail(IOException e)
    {
        if (connected)
            callback.onFailure(e);
        else
            callback.onError(e);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        // Discovery is only started after a successful connect; if it cannot start, the setup
        // fails.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
        {
            if (!gatt.discoverServices())
                fail(new IOException("Service discovery failed."));
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS)
        {
            // A drop before onDescriptorWrite has succeeded reaches the caller as onError, and a
            // later drop as onFailure.
            fail(new IOException("Connection lost, GATT status " + status));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        for (BluetoothGattService service : gatt.getServices())
        {
            BluetoothGattCharacteristic write = null;
            BluetoothGattCharacteristic notify = null;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
            {
                int properties = characteristic.getProperties();
                // The same characteristic may fill both roles if it can be written and notified.
                if (write == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                    write = characteristic;
                if (notify == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    notify = characteristic;
            }
            if (write == null || notify == null)
                continue;
            writeCharacteristic = write;
            // setCharacteristicNotification only enables delivery on the phone; writing the
            // configuration descriptor is what makes the reader send notifications.
            BluetoothGattDescriptor configuration = notify.getDescriptor(CLIENT_CONFIGURATION);
            if (configuration != null && gatt.setCharacteristicNotification(notify, true))
            {
                configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // On success, setup continues in onDescriptorWrite.
                if (gatt.writeDescriptor(configuration))
                    return;
            }
            // Only the first service that has both kinds of characteristic is tried; if
            // notifications cannot be turned on there, setup fails.
            break;
        }
        fail(new IOException(getName() + " offers no serial service."));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            fail(new IOException("Notifications could not be turned on, GATT status " + status));
            return;
        }
        // Set before onSuccess so that the callback can call write at once.
        connected = true;
        callback.onSuccess();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        synchronized (writeQueue)
        {
            try
            {
                if (status != BluetoothGatt.GATT_SUCCESS)
                    throw new IOException("Write failed, GATT status " + status);
                writeNext();
            }
            catch (IOException e)
            {
                writeQueue.clear();
                writePending = false;
                // Reported straight to onFailure, because writes only happen once the link is up.
                callback.onFailure(e);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
    {
        // Each notification is passed on as it arrives; joining the pieces into frames is left to
        // the callback.
        callback.onData(value);
    }

    /** Releases before API 33 report notifications here, with the value in the characteristic. */
    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        callback.onData(characteristic.getValue());
    }
}
