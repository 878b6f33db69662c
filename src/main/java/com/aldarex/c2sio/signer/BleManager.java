/*
 * Runs request/response exchanges with a Bluetooth serial device through SerialService. initialize
 * binds and starts the service, onServiceConnected stores it and attaches this object as its
 * ReaderCallback, and connect opens a SerialConnection whose outcome arrives in onSuccess or
 * onError. sendAndReceive writes a packet, then blocks its calling thread while a main-thread
 * CountDownTimer bounds the wait. onData, fed by SerialService on the main thread, collects bytes
 * in a 512-byte ring, recognizes a CRC32-checked frame from its trailer, decrypts it and releases
 * the waiter. The volatile flags carry the outcome from the main thread to that waiting thread.
 */
package com.aldarex.c2sio.signer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

class BleManager implements ServiceConnection, ReaderCallback
{
    /**
     * Tracks whether service is set: raised together with it in onServiceConnected, cleared
     * together with it in unInitialize and onServiceDisconnected.
     */
    public volatile Boolean serviceBound;
    /**
     * False after construction or disconnect, Pending from connect until SerialService reports
     * success, True after onSuccess; only True lets sendAndReceive and sendData write.
     */
    public enum ConnectionState
    {
        False,
        Pending,
        True
    }

    // region Constants
    private final static String TAG = "BleManager";
    /**
     * Capacity of the receive ring. onData accepts payload lengths up to 499, so a whole frame of
     * payload plus its 12 trailer bytes (at most 511) always fits.
     */
    private static final int BUFFER_SIZE = 512;
    // endregion

    // region Internal variables
    private SerialService service;
    private Context context;
    private BleListener listener;
    private ByteArrayListener dataReadListener;
    /**
     * Decrypted payload of the frame matched for the current request; cleared at the start of each
     * sendAndReceive.
     */
    private byte[] response;
    /**
     * True from a successful write until a reply, timeout, I/O failure or disconnect. It refuses
     * overlapping requests and keeps the poll loop in sendAndReceive spinning; it is volatile
     * because the main thread clears it while another thread polls it.
     */
    private volatile boolean waitingForResponse = false;
    private volatile boolean timedOut = false;
    private volatile boolean errorOccurred = false;
    /**
     * Created on the main thread for each request; onData frames incoming bytes only while this is
     * non-null.
     */
    private volatile CountDownTimer timeoutTimer;
    /**
     * Ring of recent bytes: writeIndex is the next slot to fill, and readIndex walks backwards
     * from the newest byte while a frame trailer is checked.
     */
    private byte[] circularBuffer;
    private int writeIndex;
    private int readIndex;

    public ConnectionState state;
    // endregion

    // region helper methods

    private void clearInternalValues()
    {
        // Resets per-request state: a fresh zeroed ring, both indices back to 0 and both outcome
        // flags false, so leftovers from the previous exchange cannot satisfy or fail the new one.
        // waitingForResponse and the timer are left untouched.
        Log.d(TAG, "ClearInternalValues called.");
        response = null;
        circularBuffer = new byte[BUFFER_SIZE];
        writeIndex = 0;
        readIndex = 0;
        timedOut = false;
        errorOccurred = false;
        Log.d(TAG, "ClearInternalValues ended.");
    }

    // endregion

    // region methods

    public BleManager()
    {
        this.waitingForResponse = false;
        this.timedOut = false;
        this.errorOccurred = false;
        this.circularBuffer = new byte[BUFFER_SIZE];
        this.timeoutTimer = null;
        this.state = ConnectionState.False;
        this.serviceBound = false;
    }

    /**
     * Initialize serial connection.
     * @param context Application context.
     * @param listener Listener.
     */
    public void initialize(Context context, BleListener listener)
    {
        Log.d(TAG, "Initialize is called.");
        this.listener = listener;
        // Binding comes first: if it fails the method throws before storing the context or
        // starting the service. The service reference only arrives later in onServiceConnected, so
        // connect and unInitialize depend on that callback having run.
        if (!context.bindService(new Intent(context, SerialService.class), this, Context.BIND_AUTO_CREATE))
           throw new UnsupportedOperationException("Can't bind SerialService!");
        this.context = context;
        // Starting the service as well as binding keeps it alive apart from the binding until
        // unInitialize calls stopService.
        context.startService(new Intent(context, SerialService.class));
        Log.d(TAG, "Initialize is ended.");
    }

    /**
     * UnInitialize.
     */
    public void unInitialize()
    {
        Log.d(TAG, "UnInitialize called");
        // Needs a non-null service, so onServiceConnected must have run. Detaching makes
        // SerialService queue further events and, if still connected, show its foreground
        // notification.
        service.detach();
        context.stopService(new Intent(context, SerialService.class));
        try
        {
            // unbindService throws when this connection is not bound, for example on a repeated
            // unInitialize; the exception is logged and teardown continues.
            context.unbindService(this);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Exception on unbindService. Exception message : '" + ex.getMessage() + "'");
        }
        this.service = null;
        this.serviceBound = false;
        Log.d(TAG, "UnInitialize ended");
    }

    /**
     * Connect to device.
     *
     * @param deviceMacAddress String -> Device MacAddress.
     */
    public void connect(String deviceMacAddress)
    {
        Log.d(TAG, "Connect is called. DeviceMacAddress : '" + deviceMacAddress + "'");
        try
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(deviceMacAddress);
            // Pending is set before connecting. onSuccess later moves it to True, and a failure
            // here or later goes through onError back to False.
            this.state = ConnectionState.Pending;
            SerialConnection serialConnection = new SerialConnection(context, device);

            // Exceptions from the adapter lookup, an invalid address, a null service or the
            // connection attempt all land in the catch below.
            service.connect(serialConnection);
            Log.d(TAG, "Connect ended.");
        }
        catch (Exception e)
        {
            // onError disconnects, which resets state to False, and then reports onConnectError to
            // the listener.
            onError(e);
            Log.d(TAG, "Connect ended. Exception message : '" + e.getMessage() + "'");
        }
    }

    /**
     * Disconnect from bluetooth device.
     */
    public void disconnect()
    {
        Log.d(TAG, "Disconnect called");
        this.state = ConnectionState.False;
        if (this.timeoutTimer != null)
        {
            this.timeoutTimer.cancel();
            // Calling onFinish directly after cancel marks the pending request as timed out and
            // clears waitingForResponse. A thread blocked in sendAndReceive then returns null
            // instead of waiting for a timer that will no longer fire.
            this.timeoutTimer.onFinish();
        }
        if (this.service != null)
        {
            Log.d(TAG, "Service not null, disconnecting service.");
            this.service.disconnect();
        }
        Log.d(TAG, "Disconnect ended");
    }

    /**
     * Send packet to connected device and waits for response from it.
     *
     * @param packet  Packet to send.
     * @param timeout Timeout for response in milliseconds.
     * @return Response from the connected device.
     */
    public byte[] sendAndReceive(byte[] packet, int timeout)
    {
        Log.d(TAG, "SendAndReceiveResponse called. Packet Contents : '" + ByteUtils.bytesToHex(packet) + "', timeoutMs : '" + timeout + "'");
        // Only one exchange runs at a time: a second call while a reply is awaited gets null at
        // once and does not disturb the first.
        if (this.waitingForResponse)
        {
            Log.d(TAG, "Not sending because already waiting for another command's response.");
            return null;
        }

        // The reset runs before the state check, so even a call refused for not being connected
        // clears the previous response and ring.
        clearInternalValues();

        if (this.state == ConnectionState.True)
        {
            try
            {
                // write throws IOException when SerialService is not connected. That path goes
                // through onFailure, which disconnects and notifies onIoError, and the caller gets
                // null.
                this.service.write(packet);
                // The flag is raised only after the write succeeds, so a failed write never leaves
                // the poll loop below waiting.
                this.waitingForResponse = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, "onSerialIoError. Exception while writing data to socket. Message : '" + e.getMessage() + "'");
                onFailure(e);
                return null;
            }
            // The timer is built on the main looper because CountDownTimer delivers its callbacks
            // on the thread that created it. Replies also arrive on the main thread through
            // SerialService, so this method must run off the main thread or the loop below would
            // block both and never end.
            Handler mainLooper = new Handler(Looper.getMainLooper());
            mainLooper.post(() -> {
                // A request that already ended (reply, I/O failure or disconnect) gets no timer.
                if (!BleManager.this.waitingForResponse)
                    return;
                // For a timeout of 3000 this is a 3000 ms timer ticking every 100 ms; onTick is
                // ignored and onFinish ends the wait as a timeout.
                BleManager.this.timeoutTimer = new CountDownTimer(timeout, 100) {
                    public void onTick(long millisUntilFinished) {
                        // Not used.
                    }

                    public void onFinish() {
                        Log.w(TAG, "Timeout occurred!");
                        BleManager.this.waitingForResponse = false;
                        BleManager.this.timedOut = true;
                        // errorOccurred is cleared so the outcome checks after the loop see a
                        // single cause.
                        BleManager.this.errorOccurred = false;
                    }
                }.start();
            });

            Log.d(TAG, "Waiting for response");
            // Polls every 10 ms on the calling thread. The loop ends only when onData, onFinish
            // (directly or through disconnect) or onFailure clears the flag.
            while (this.waitingForResponse)
            {
                SystemClock.sleep(10);
            }
            Log.d(TAG, "Waiting for response ended");
            // Cancelling again is harmless when onData already cancelled the timer or it has
            // finished.
            if (this.timeoutTimer != null)
                this.timeoutTimer.cancel();

            // At most one of timedOut and errorOccurred is set here: onFinish clears
            // errorOccurred, and onFailure clears timedOut after its disconnect.
            if (timedOut)
            {
                Log.w(TAG, "Returning null, because timeout occurred.");
                return null;
            }

            if (errorOccurred)
            {
                Log.e(TAG, "Returning null, because error occurred.");
                return null;
            }

            if (this.response == null)
                Log.w(TAG, "Returning null response.");
            else
                Log.d(TAG, "Returning response. Response : '" + ByteUtils.bytesToHex(this.response) + "'");
            // Non-null when onData matched and decrypted a frame for this request.
            return this.response;
        }
        Log.w(TAG, "Not sending because not connected.");
        return null;
    }

    /**
     * Send data to connected device.
     *
     * @param packet Packet to send to device.
     */
    public void sendData(byte[] packet)
    {
        Log.d(TAG, "dataToSend called.");
        if (this.state == ConnectionState.True)
        {
            try
            {
                this.service.write(packet);
            }
            catch (Exception e)
            {
                // A write failure goes to onFailure, which tears the connection down; the caller
                // is not told through a return value.
                onFailure(e);
            }
        }
        else
        {
            Log.d(TAG, "Not sending data because not connected.");
            // Toast.makeText needs a thread with a Looper. Unlike sendAndReceive, an unconnected
            // sendData reports through the UI rather than a return value.
            Toast.makeText(this.context, "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "dataToSend ended.");
    }

    // region ReaderCallback.
    @Override
    public void onSuccess()
    {
        Log.d(TAG, "onSerialConnect called.");
        // Delivered by SerialService on the main thread once the serial link is up; from now on
        // sendAndReceive and sendData may write.
        this.state = ConnectionState.True;
        if (this.listener != null)
            this.listener.onConnected();
        Log.d(TAG, "onSerialConnect ended.");
    }

    @Override
    public void onError(Exception exception)
    {
        Log.d(TAG, "onSerialConnectError called. Exception message : '" + exception.getMessage() + "'");
        // Disconnecting first sets state to False and ends any pending wait before the listener
        // hears of the error.
        disconnect();
        if (this.listener != null)
            this.listener.onConnectError(exception);
        Log.d(TAG, "onSerialConnectError called.");
    }

    @Override
    public void onData(byte[] data)
    {
        Log.d(TAG,"onSerialRead called.");
        Log.d(TAG,"Data received : '" + ByteUtils.bytesToHex(data) + "'");

        if (this.dataReadListener != null)
        {
            Log.d(TAG,"onDataReadListener not null, calling onDataRead.");
            this.dataReadListener.onData(data);
        }

        // Bytes are framed only while a request is waiting and its timer exists; otherwise they
        // are not buffered.
        if (this.waitingForResponse && this.timeoutTimer != null)
        {
            // Write value to end of circular buffer.
            for (byte c : data)
            {
                // The wrap is checked before writing, so writeIndex may rest at 512 between chunks
                // and folds to 0 on the next byte.
                if (this.writeIndex == BUFFER_SIZE)
                    this.writeIndex = 0;
                circularBuffer[this.writeIndex] = c;
                this.readIndex = this.writeIndex;
                // Scan last byte of incoming data.
                if (circularBuffer[this.readIndex] == 0)
                {
                    // Check for signature.
                    byte[] possibleSignature = new byte[3];
                    if (this.readIndex == 0)
                        this.readIndex = BUFFER_SIZE - 1;
                    else
                        this.readIndex--;

                    // Filled from the last slot down, so possibleSignature holds the three bytes
                    // before the zero in stream order.
                    for (int n = possibleSignature.length - 1; n >= 0; n--)
                    {
                        possibleSignature[n] = circularBuffer[this.readIndex];
                        if (this.readIndex == 0)
                            this.readIndex = BUFFER_SIZE - 1;
                        else
                            this.readIndex--;
                    }

                    if (possibleSignature[0] == 0x01 && possibleSignature[1] == 0x02 && possibleSignature[2] == 0x03)
                    {
                        Log.d(TAG, "Signature found.");
                        byte[] possibleCheckSum = new byte[4];
                        // Index 0 receives the checksum byte nearest the signature, which the
                        // checksum sum below weights as the least significant.
                        for (int n = 0; n < possibleCheckSum.length; n++)
                        {
                            possibleCheckSum[n] = circularBuffer[this.readIndex];
                            if (this.readIndex == 0)
                                this.readIndex = BUFFER_SIZE - 1;
                            else
                                this.readIndex--;
                        }

                        Log.d(TAG, "Checksum : '" + ByteUtils.bytesToHex(possibleCheckSum) + "'");

                        byte[] possibleLength = new byte[4];
                        for (int n = 0; n < possibleLength.length; n++)
                        {
                            possibleLength[n] = circularBuffer[this.readIndex];
                            if (this.readIndex == 0)
                                this.readIndex = BUFFER_SIZE - 1;
                            else
                                this.readIndex--;
                        }

                        Log.d(TAG, "Length before reversing : '" + ByteUtils.bytesToHex(possibleLength) + "'");

                        // Reverse possible length.
                        for (int n = 0; n < possibleLength.length / 2; n++)
                        {
                            byte temp = possibleLength[n];
                            possibleLength[n] = possibleLength[possibleLength.length - n - 1];
                            possibleLength[possibleLength.length - n - 1] = temp;
                        }
                        Log.d(TAG, "Length after reverse : '" + ByteUtils.bytesToHex(possibleLength) + "'");

                        // Convert bytes to integer.
                        int dataLength = ByteBuffer.wrap(possibleLength).getInt();
                        Log.d(TAG, "DataLength int : '" + dataLength + "'");
                        // Lengths outside 0..499 are logged and the zero is treated as ordinary
                        // data. A set top bit in the first length byte makes the value negative,
                        // and the 499 cap keeps payload plus the 12 trailer bytes within the
                        // 512-byte ring.
                        if (dataLength < 0 || dataLength >= 500)
                        {
                            String message = "Length received exceeds maximum possible length. Length received '" + dataLength + "'";
                            Log.w(TAG, message);
                            message = "Circular buffer content = '" + ByteUtils.bytesToHex(this.circularBuffer) + "'";
                            Log.w(TAG, message);
                        }
                        else
                        {
                            byte[] supposedData = new byte[dataLength];
                            int counter = 0;
                            // n only counts iterations: going from 511 down to endIndex+1 takes
                            // exactly dataLength steps. For dataLength 5, endIndex is 506 and n
                            // runs 511..507, filling supposedData[4] down to [0] with the five
                            // bytes before the length field. A length of 0 runs no steps.
                            int endIndex = BUFFER_SIZE - 1 - dataLength;
                            for (int n = BUFFER_SIZE - 1; n > endIndex; n--)
                            {
                                supposedData[dataLength - 1 - counter] = circularBuffer[this.readIndex];
                                counter++;

                                if (this.readIndex == 0)
                                    this.readIndex = BUFFER_SIZE - 1;
                                else
                                    this.readIndex--;
                            }
                            Log.d(TAG, "Data content received : '" + ByteUtils.bytesToHex(supposedData) + "'");

                            CRC32 crc = new CRC32();
                            crc.update(supposedData, 0, supposedData.length);

                            // CRC32.getValue gives the unsigned 32-bit value in a long, which
                            // matches the unsigned assembly below.
                            long supposedChecksum = crc.getValue();
                            long checksum = 0;

                            for (int n = 0; n < possibleCheckSum.length; n++)
                                checksum += ((long)(possibleCheckSum[n]) & 0xffL) << (8 * n);

                            Log.d(TAG, "Checksum value calculated : '" + supposedChecksum + "', checksum value received : '" + checksum + "'");

                            if (checksum == supposedChecksum)
                            {
                                Log.d(TAG,"Checksums match! Packet found.");
                                // A null result means decryption failed. Only a decrypted frame
                                // ends the wait; otherwise scanning goes on with the next byte.
                                byte[] decrypted = EncryptionHelper.decrypt(supposedData);
                                if (decrypted != null)
                                {
                                    Log.i(TAG, "Packet found!");
                                    this.response = decrypted;
                                    // The timer is cancelled before the flag is cleared, so its
                                    // onFinish cannot later mark this answered request as timed
                                    // out.
                                    this.timeoutTimer.cancel();
                                    // Waiting for response ends.
                                    this.waitingForResponse = false;
                                    // Returns without advancing writeIndex; any remaining bytes of
                                    // this chunk are not buffered.
                                    return;
                                }
                                Log.w(TAG, "Packet decryption failed!");
                            }
                            Log.w(TAG, "Checksums does not match.");
                        }
                    }
                }
                // Advanced after the check, so during the check readIndex started at the byte just
                // written.
                this.writeIndex++;
            }
        }
    }

    @Override
    public void onFailure(Exception exception)
    {
        Log.d(TAG, "onSerialIoError called.");
        if (this.timeoutTimer != null)
            this.timeoutTimer.cancel();
        disconnect();
        // The flags are set after disconnect because disconnect runs the timer's onFinish, which
        // marks the request as timed out. Overriding them makes sendAndReceive report an error
        // instead.
        this.errorOccurred = true;
        this.timedOut = false;
        this.waitingForResponse = false;
        if (this.listener != null)
            this.listener.onIoError(exception);
        Log.d(TAG, "onSerialIoError called.");
    }
    //endregion
    //region ServiceConnection
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        Log.d(TAG, "onServiceConnected called.");
        // ServiceConnection callbacks run on the main thread, which attach requires. Attaching
        // also replays events SerialService queued while no listener was attached.
        this.service = ((SerialService.LocalBinder) binder).getService();
        this.service.attach(this);
        this.serviceBound = true;
        Log.d(TAG, "onServiceConnected ended.");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Log.d(TAG, "onServiceDisconnected called.");
        // Called when the service's process goes away, not on unbind; the reference and the bound
        // flag are dropped together.
        if (this.listener != null)
            this.listener.onDisconnected();
        this.service = null;
        this.serviceBound = false;
        Log.d(TAG, "onServiceDisconnected ended.");
    }
    //endregion
    //endregion
}
