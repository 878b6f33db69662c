/*
 * Drives a Bluetooth LE smart-card reader through a BleManager service. initialize binds the
 * service, connect opens a link to a device by MAC address, and each command method builds a
 * packet with PacketGenerator, sends it with BleManager.sendAndReceive and parses the reply. Calls
 * go in order: initialize, wait for onInitialized, connect, wait for onConnected, then send
 * commands from a background thread; disconnect and uninitialize undo these steps. BleListener
 * events update the shared state field and are passed on to the ConnectionListener on the main
 * looper. Each reply is checked the same way: a six-byte header, a command-type byte at index 6, a
 * status byte at index 7 and an optional payload from index 8.
 */
package com.aldarex.c2sio.signer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.aldarex.c2sio.C2sioAuthException;
import com.aldarex.c2sio.C2sioCommandException;
import com.aldarex.c2sio.C2sioDeviceException;
import com.aldarex.c2sio.C2sioProtocolException;
import com.aldarex.c2sio.C2sioResponseException;
import com.aldarex.c2sio.C2sioStateException;
import com.aldarex.c2sio.C2sioTimeoutException;
import com.aldarex.c2sio.C2sioTransportException;
import com.aldarex.c2sio.ConnectionListener;

import java.security.InvalidParameterException;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class SignManager {
    private static final String LOG_TAG = "ArkSignerConnect2SignManager";
    /**
     * Gets initialization, connection and error events. Each posted runnable reads this field when
     * it runs, so a listener replaced or cleared by setListener before then is the one that gets,
     * or skips, the call.
     */
    private ConnectionListener listener;
    /**
     * Created anew by each initialize that gets past its checks. Its serviceBound flag gates
     * initialize, connect, disconnect, uninitialize and every command. Its state (True, Pending or
     * other) decides whether a link counts as open.
     */
    private BleManager serialConnection;
    /**
     * Lifecycle value returned by getState. It is written from the caller's thread, from the
     * BleListener callbacks through setState and from the background bind task, so it can change
     * between two reads.
     */
    private States state;
    /**
     * Stored by initialize and used by checkBleRequirements for permission and system-service
     * lookups. connect and the commands reach that check only after the bound test passes, and
     * that test can pass only after initialize has run.
     */
    private Context context;
    /**
     * Milliseconds that each command hands to sendAndReceive. It is 5000 until setTimeout changes
     * it, and a new value applies from the next command sent.
     */
    private int timeoutMs = 5000;

    /**
     * Starts Uninitialized with no BleManager. Until initialize has bound the service, the bound
     * checks in connect, disconnect, uninitialize and every command throw IllegalStateException.
     */
    public SignManager() {
        this.state = States.Uninitialized;
    }

    /**
     * Wraps one APDU in a PacketGenerator packet and maps the reply. An 8-byte reply with status
     * 0x02 gives SmartCardMissing and one with 0x00 gives Failed. A reply longer than 8 bytes with
     * status 0x01 gives Success, with the bytes after index 7 as the response APDU. Example: a
     * 10-byte reply with type 0x04 and status 0x01 passes the length > 8 test and returns Success
     * with its trailing bytes as ByteUtils.subArray cuts them.
     */
    public SendApduResponse sendApdu(byte[] apdu) {
        // Checked before the thread and connection checks, so a null or empty APDU fails with
        // InvalidParameterException even when nothing is connected.
        if (apdu == null || apdu.length == 0) {
            throw new InvalidParameterException("T1 APDU length should be empty!");
        }

        // Looper.myLooper equals the main looper only on the UI thread. The guard keeps the
        // waiting sendAndReceive call off that thread and throws before any packet is built.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        // Connection is checked before checkBleRequirements, so an uninitialized manager fails
        // with IllegalStateException before context is touched. The BLE checks run again on every
        // command, so turning off Bluetooth or location after connecting makes the next command
        // throw.
        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateT1ApduCommandPacket(apdu);
        // The reply is returned directly, so this call waits on the calling thread for up to
        // timeoutMs. A null reply is reported as C2sioCommandException; this happens outside the
        // try below, so it is not re-wrapped.
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        // Any exception inside this try, including the ones it throws itself, is caught below. It
        // is rethrown as a new C2sioTimeoutException whose message quotes the inner one.
        try {
            // The header comparison below reads indexes 0 to 5, so at least six bytes are needed.
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            // Every response starts with the "SCRSPN" header
            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            // The header check only guaranteed six bytes, so index 6 needs its own length test
            // before it is read.
            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            // Byte 6 must equal the type this method expects, 0x04 for sendApdu.
            if (responseRaw[6] != 0x04)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            // Short replies carry only the status byte at index 7. An 8-byte reply with status
            // 0x01, or a longer reply with any status other than 0x01, matches none of these
            // branches and is treated as corrupted.
            if (responseRaw.length == 8 && responseRaw[7] == 0x02) {
                return new SendApduResponse(null, SendApduResponse.Result.SmartCardMissing);
            } else if (responseRaw.length == 8 && responseRaw[7] == 0x00) {
                return new SendApduResponse(null, SendApduResponse.Result.Failed);
            } else if (responseRaw.length > 8 && responseRaw[7] == 0x01) {
                // The payload starts at index 8, just after the status byte. The end bound is
                // passed to ByteUtils.subArray as length - 1.
                byte[] responseApdu = ByteUtils.subArray(responseRaw, 8, responseRaw.length - 1);
                return new SendApduResponse(responseApdu, SendApduResponse.Result.Success);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Not validated: zero or negative values go to sendAndReceive unchanged. Commands already
     * waiting keep the old value; only commands sent afterwards use the new one.
     */
    public void setTimeout(int timeout) {
        this.timeoutMs = timeout;
    }

    /**
     * Creates a fresh BleManager and registers callbacks that turn BLE events into state changes
     * and main-thread listener calls. It then returns at once while a background task waits for
     * the service to bind. The outcome arrives later as onInitialized or onError with code 2, so
     * callers wait for one of these before calling connect.
     */
    public void initialize(Context context) {
        Log.d(LOG_TAG, "Initialize is called.");

        // A bound service means an earlier initialize completed, so calling it again needs
        // uninitialize first.
        if (this.serialConnection != null && this.serialConnection.serviceBound) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager is already initialized!");
            throw new IllegalStateException("AldaRexConnect2SignManager is already initialized!");
        }

        // Rejects a second call while the background bind wait from the first call is still
        // running.
        if (this.state == States.Initializing) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager is already in initialization stage!");
            throw new IllegalStateException("AldaRexConnect2SignManager is already in initialization stage!");
        }

        // Replaces any earlier BleManager that was never bound before initialize is called on the
        // new one.
        this.serialConnection = new BleManager();
        this.context = context;
        try
        {
            this.serialConnection.initialize(context, new BleListener() {
                // Each callback sets state at once on the callback's thread, then checks the
                // listener twice. The first check skips posting when no listener is set. The
                // second runs inside the runnable, because setListener may have changed the
                // listener by the time the main looper runs it.
                @Override public void onConnected() {
                    Log.d(LOG_TAG, "Connected.");
                    SignManager.setState(SignManager.this, States.Connected);
                    if (SignManager.getListener(SignManager.this) != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            ConnectionListener currentListener = SignManager.getListener(SignManager.this);
                            if (currentListener != null) {
                                currentListener.onConnected();
                            }
                        });
                    }
                }
                // A failed connect attempt moves state to Disconnected, and the listener gets
                // onError with code 15 and the cause's message.
                @Override public void onConnectError(Exception ex) {
                    Log.e(LOG_TAG, "Connection error. Error : '" +  ex.getMessage() + "'");
                    SignManager.setState(SignManager.this, States.Disconnected);
                    if (SignManager.getListener(SignManager.this) != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            ConnectionListener currentListener = SignManager.getListener(SignManager.this);
                            if (currentListener != null) {
                                currentListener.onError(15, "Connection error! Error : '" +  ex.getMessage() + "'");
                            }
                        });
                    }
                }
                // A service disconnection drops state all the way to Uninitialized, not
                // Disconnected, and is reported to the listener as onError code 4.
                @Override public void onDisconnected() {
                    Log.e(LOG_TAG, "SerialService disconnected!");
                    SignManager.setState(SignManager.this, States.Uninitialized);
                    if (SignManager.getListener(SignManager.this) != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            ConnectionListener currentListener = SignManager.getListener(SignManager.this);
                            if (currentListener != null) {
                                currentListener.onError(4, "SerialService disconnected!");
                            }
                        });
                    }
                }
                // An I/O failure on the link sets state to Disconnected, and the listener gets
                // onError code 16 with the cause's message.
                @Override public void onIoError(Exception ex) {
                    Log.e(LOG_TAG, "IO error. Error : '" +  ex.getMessage() + "'");
                    SignManager.setState(SignManager.this, States.Disconnected);
                    if (SignManager.getListener(SignManager.this) != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            ConnectionListener currentListener = SignManager.getListener(SignManager.this);
                            if (currentListener != null) {
                                currentListener.onError(16, "IO error! Error : '" +  ex.getMessage() + "'");
                            }
                        });
                    }
                }
            });
        }
        catch (UnsupportedOperationException ex)
        {
            // Only UnsupportedOperationException from BleManager.initialize is handled here. It is
            // logged and rethrown with a fixed message, and the listener gets no callback for it.
            Log.e(LOG_TAG, "Initialization failed. Can't bind SerialService!");
            throw new UnsupportedOperationException("Initialization failed. Can't bind SerialService!");
        }

        // Set only after initialize returns, so a bind failure above leaves the previous state as
        // it was.
        this.state = States.Initializing;

        // Wait in the background until the service is bound, giving up after 3 seconds
        AsyncTask.execute(() -> {
            // Runs on AsyncTask's background executor and polls serviceBound every 10 ms. Because
            // the test is strictly greater than 3000, it gives up only after more than 3000 ms,
            // which is roughly 300 polls.
            long startMilliSeconds = System.currentTimeMillis();
            while(!this.serialConnection.serviceBound)
            {
                long currentMilliSeconds = System.currentTimeMillis();
                long elapsed = (currentMilliSeconds - startMilliSeconds);
                // On timeout the BleManager is disconnected and uninitialized, and state returns
                // to Uninitialized. A later initialize then passes both of its checks, because
                // state is no longer Initializing and the service was never bound. The failure
                // reaches the listener as onError code 2 on the main looper.
                if (elapsed > 3000L) {
                    Log.e(LOG_TAG, "Initialization failed. Connection failed to SerialService for 3 seconds!");
                    this.serialConnection.disconnect();
                    this.serialConnection.unInitialize();
                    this.state = States.Uninitialized;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        ConnectionListener currentListener = this.listener;
                        if (currentListener != null) {
                            currentListener.onError(2, "Initialization failed. Connection failed to SerialService for 3 seconds!");
                        }
                    });
                    return;
                }
                SystemClock.sleep(10L);
            }
            Log.d(LOG_TAG, "Initialized.");
            // Reached as soon as serviceBound turns true. From then on, connect no longer throws
            // its not-initialized error.
            this.state = States.Initialized;

            // The listener is checked here and again inside the runnable, the same way as in the
            // BLE callbacks.
            if (this.listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    ConnectionListener currentListener = this.listener;
                    if (currentListener != null) {
                        currentListener.onInitialized();
                    }
                });
            }
       });
    }

    /**
     * Runs five checks in order and throws at the first failure, each with its own exception type.
     * The checks are: both location permissions, the BLE system feature, a Bluetooth adapter, the
     * adapter being enabled, and at least one enabled location provider (GPS or network).
     */
    private void checkBleRequirements()
    {
        Log.d(LOG_TAG, "CheckBleRequirements is called.");

        Log.d(LOG_TAG, "Checking location permissions.");
        // Both coarse and fine location must be granted; if either one is missing, the check
        // fails.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission is missing.");
            throw new C2sioStateException("ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission is missing.");
        }
        Log.d(LOG_TAG, "ACCESS_COARSE_LOCATION & ACCESS_FINE_LOCATION permissions are granted.");

        Log.d(LOG_TAG, "Checking if BLE is supported on this device.");
        if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(LOG_TAG, "BLE is not supported on this device.");
            throw new C2sioProtocolException("BLE is not supported on this device.");
        }
        Log.d(LOG_TAG, "BLE is supported on this device.");

        Log.d(LOG_TAG, "Checking if bluetooth is supported on this device.");
        // getSystemService may return null, and a null manager leaves the adapter null, so both
        // cases end in the same not-supported failure.
        BluetoothManager bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = null;
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (bluetoothAdapter == null) {
            Log.e(LOG_TAG, "Bluetooth not supported on this device.");
            throw new C2sioAuthException("Bluetooth not supported on this device.");
        }
        Log.d(LOG_TAG, "Bluetooth is supported on this device.");

        Log.d(LOG_TAG, "Checking if bluetooth is enabled.");
        // An adapter can exist and still be switched off; that case gets its own
        // C2sioTransportException.
        if (!bluetoothAdapter.isEnabled()) {
            Log.e(LOG_TAG, "Bluetooth is not enabled.");
            throw new C2sioTransportException("Bluetooth is not enabled.");
        }
        Log.d(LOG_TAG, "Bluetooth is enabled.");

        Log.d(LOG_TAG, "Checking if location is enabled.");
        // Each provider query is wrapped on its own, and an exception counts as disabled. A null
        // LocationManager therefore makes both queries fail, is logged twice, and ends in the
        // location-not-enabled failure.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try { gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); }
        catch (Exception ex) { Log.e(LOG_TAG, "Exception while checking if gps is enabled. Ex message : '" + ex.getMessage() + "'"); }

        try { network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
        catch (Exception ex) { Log.e(LOG_TAG, "Exception while checking if location network provider is enabled. Ex message : '" + ex.getMessage() + "'"); }
        // One enabled provider is enough: GPS off with network on passes this check.
        if (!gps_enabled && !network_enabled) {
            Log.e(LOG_TAG, "Location is not enabled.");
            throw new C2sioDeviceException("Location is not enabled.");
        }
        Log.d(LOG_TAG, "Location is enabled.");

        Log.d(LOG_TAG, "All requirements are met.");
    }

    /**
     * Takes effect for every runnable that runs after this call, including ones already queued,
     * because each reads the field when it runs. Passing null silences all callbacks.
     */
    public void setListener(ConnectionListener listener) {
        Log.d(LOG_TAG, "SetListener is called.");
        this.listener = listener;
    }

    /**
     * Starts a connection to the given address and returns without waiting. Success or failure
     * arrives later through the BleListener as onConnected or onError code 15.
     */
    public void connect(String deviceMacAddr) {
        Log.d(LOG_TAG, "Connect is called. Device MAC address : '" + deviceMacAddr + "'");
        // The address must be six pairs of uppercase hex digits, with each of the first five pairs
        // followed by ':' or '-'. "0A:1B:2C:3D:4E:5F" matches, and so does the mixed
        // "0A-1B:2C-3D:4E:5F", but lowercase "0a:1b:2c:3d:4e:5f" is rejected. The pattern is
        // compiled on each call.
        if (deviceMacAddr == null || !Pattern.compile("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$").matcher(deviceMacAddr).matches()) {
            Log.e(LOG_TAG, "Device MAC address wrong format!");
            throw new IllegalArgumentException("Device MAC address wrong format!");
        }

        // Order matters here. The bound check comes before serialConnection.state is read, and
        // both come before checkBleRequirements, which needs the context that initialize sets.
        if (this.serialConnection == null || !this.serialConnection.serviceBound) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager is not initialized!");
            throw new IllegalStateException("AldaRexConnect2SignManager is not initialized!");
        }

        // Only the BleManager's own connection state is read here, not this.state; both True and
        // Pending block a new attempt.
        if (this.serialConnection.state == BleManager.ConnectionState.True) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager is already connected!");
            throw new IllegalStateException("AldaRexConnect2SignManager is already connected!");
        }

        if (this.serialConnection.state == BleManager.ConnectionState.Pending) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager is already connecting!");
            throw new IllegalStateException("AldaRexConnect2SignManager is already connecting!");
        }

        checkBleRequirements();

        // Set before the call, so a callback fired during connect, such as onConnectError setting
        // Disconnected, is not overwritten afterwards.
        this.state = States.Connecting;
        this.serialConnection.connect(deviceMacAddr);
    }

    /**
     * Accepts exactly 32 bytes; null or any other length throws InvalidParameterException before
     * EncryptionHelper is touched. The key goes to the static EncryptionHelper.setKey, not to this
     * instance, and needs no initialization or connection.
     */
    public void setKey(byte[] encryptionKey) {
        if (encryptionKey == null || encryptionKey.length != 32) {
            throw new InvalidParameterException("Key length should be 64!");
        }

        EncryptionHelper.setKey(encryptionKey);
    }

    /**
     * Needs a bound service and an open link. A pending connection cannot be cancelled through
     * this method; it throws instead.
     */
    public void disconnect() {
        if (this.serialConnection == null || !this.serialConnection.serviceBound) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager is not initialized!");
            throw new IllegalStateException("AldaRexConnect2SignManager is not initialized!");
        }

        if (this.serialConnection.state == BleManager.ConnectionState.Pending) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager is already connecting!");
            throw new IllegalStateException("AldaRexConnect2SignManager is already connecting!");
        }

        if (this.serialConnection.state != BleManager.ConnectionState.True) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager is not connected!");
            throw new IllegalStateException("AldaRexConnect2SignManager is not connected!");
        }

        // State becomes Disconnected right after the request, without waiting for any BLE
        // callback.
        this.serialConnection.disconnect();
        this.state = States.Disconnected;
    }

    /**
     * Command type 0x06. A success reply's payload is decoded as text and parsed as a decimal int.
     * Example: if the cut payload reads "87", the result is 87. Any non-digit, including trailing
     * whitespace or NUL padding, makes parseInt throw, and the catch turns that into
     * C2sioTimeoutException.
     */
    public GetBatteryPercentageResponse getBatteryPercentage() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateGetBatteryPercentagePacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        try {

            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x06)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            // Only status 0x01 with at least one byte after it is accepted; any 8-byte reply ends
            // in the corrupted error.
            if (responseRaw.length > 8 && responseRaw[7] == 0x01) {
                byte[] responseBatteryPercOpenHex = ByteUtils.subArray(responseRaw, 8, responseRaw.length - 1);
                // new String without a charset argument decodes with the platform default charset.
                String responseBatteryPercOpenStr = new String(responseBatteryPercOpenHex);
                int batteryPercentage = Integer.parseInt(responseBatteryPercOpenStr);
                return new GetBatteryPercentageResponse(batteryPercentage);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Command type 0x08. The success payload is decoded with the platform default charset and
     * returned as the id, unparsed and untrimmed.
     */
    public GetDeviceIDResponse getDeviceId() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateGetDeviceIdPacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        try {
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x08)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            // Same acceptance rule as the other text commands: status 0x01 and more than 8 bytes.
            if (responseRaw.length > 8 && responseRaw[7] == 0x01) {
                byte[] responseTokenHex = ByteUtils.subArray(responseRaw, 8, responseRaw.length - 1);
                String responseTokenStr = new String(responseTokenHex);
                return new GetDeviceIDResponse(responseTokenStr);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Command type 0x09. It follows the same flow as getDeviceId and returns the payload text as
     * the firmware revision.
     */
    public GetFirmwareRevisionResponse getFirmwareRevision() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateGetFirmwareRevisionPacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        try {
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x09)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            if (responseRaw.length > 8 && responseRaw[7] == 0x01) {
                byte[] responseFirmwareRevHex = ByteUtils.subArray(responseRaw, 8, responseRaw.length - 1);
                String responseFirmwareRevStr = new String(responseFirmwareRevHex);
                return new GetFirmwareRevisionResponse(responseFirmwareRevStr);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Command type 0x0A. The payload text is returned as the hardware revision, with no trimming.
     */
    public GetHardwareRevisionResponse getHardwareRevision() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateGetHardwareRevisionPacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        try {
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x0A)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            if (responseRaw.length > 8 && responseRaw[7] == 0x01) {
                byte[] responseHwRevHex = ByteUtils.subArray(responseRaw, 8, responseRaw.length - 1);
                String responseHwRevStr = new String(responseHwRevHex);
                return new GetHardwareRevisionResponse(responseHwRevStr);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Command type 0x0B. The payload text is returned as the manufacturer name, decoded with the
     * platform default charset.
     */
    public GetManufacturerNameResponse getManufacturerName() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateGetManufacturerNamePacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        try {
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x0B)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            if (responseRaw.length > 8 && responseRaw[7] == 0x01) {
                byte[] responseManufacturerHex = ByteUtils.subArray(responseRaw, 8, responseRaw.length - 1);
                String responseManufacturerStr = new String(responseManufacturerHex);
                return new GetManufacturerNameResponse(responseManufacturerStr);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Command type 0x0C. The payload text is returned as the model number, unparsed.
     */
    public GetModelNumberResponse getModelNumber() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateGetModelNumberPacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        try {
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x0C)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            if (responseRaw.length > 8 && responseRaw[7] == 0x01) {
                byte[] responseHex = ByteUtils.subArray(responseRaw, 8, responseRaw.length - 1);
                String responseStr = new String(responseHex);
                return new GetModelNumberResponse(responseStr);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Command type 0x07. Like getBatteryPercentage, it parses the payload as a decimal int, but it
     * cleans the text first.
     */
    public GetPureBatteryADCResponse getPureBatteryAdc() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateGetPureBatteryAdcPacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        try {
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x07)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            if (responseRaw.length > 8 && responseRaw[7] == 0x01) {
                byte[] responsePureAdcPercOpenHex = ByteUtils.subArray(responseRaw, 8, responseRaw.length - 1);
                // Whitespace and NUL characters are removed before parsing, so a payload of "1234"
                // followed by NUL padding parses as 1234. A payload made only of padding leaves an
                // empty string, which parseInt rejects.
                String responsePureAdcPercOpenStr = new String(responsePureAdcPercOpenHex).replaceAll("\\s+", "").replace("\0", "");
                int batteryPureAdc = Integer.parseInt(responsePureAdcPercOpenStr);
                return new GetPureBatteryADCResponse(batteryPureAdc);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Command type 0x05. Unlike the other commands, only 8-byte replies are valid, and the status
     * byte itself carries the answer.
     */
    public GetSmartCardStatusResponse getSmartCardStatus() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateGetSmartCardStatusPacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }
        try {
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x05)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            // Status 0x01 maps to PresentAndActive, 0x00 to PresentAndNotActive and 0x02 to
            // NotPresent. A longer reply is rejected even when its status byte is one of these.
            if (responseRaw.length == 8 && responseRaw[7] == 0x01) {
                return new GetSmartCardStatusResponse(GetSmartCardStatusResponse.SmartCardStatus.PresentAndActive);
            }
            else if (responseRaw.length == 8 && responseRaw[7] == 0x00) {
                return new GetSmartCardStatusResponse(GetSmartCardStatusResponse.SmartCardStatus.PresentAndNotActive);
            }
            else if (responseRaw.length == 8 && responseRaw[7] == 0x02) {
                return new GetSmartCardStatusResponse(GetSmartCardStatusResponse.SmartCardStatus.NotPresent);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Only logs and returns the field. The BLE callbacks or the bind task may change it at any
     * time.
     */
    public States getState() {
        Log.d(LOG_TAG, "GetState is called. Current state is '"+ this.state.name() + "'");
        return this.state;
    }

    /**
     * Command type 0x0D. The payload text is returned as the system id, decoded with the platform
     * default charset.
     */
    public GetSystemIDResponse getSystemId() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateGetSystemIdPacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        try {
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x0D)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            if (responseRaw.length > 8 && responseRaw[7] == 0x01) {
                byte[] responseTokenHex = ByteUtils.subArray(responseRaw, 8, responseRaw.length - 1);
                String responseTokenStr = new String(responseTokenHex);
                return new GetSystemIDResponse(responseTokenStr);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Sends PacketGenerator's shutdown-smart-card packet and expects type 0x03. Only an 8-byte
     * reply with status 0x01 is accepted. Any other reply, including a status of 0x00 or 0x02,
     * ends in C2sioTimeoutException rather than a Failed result.
     */
    public PowerOffResponse powerOff() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerOFF command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateShutdownSmartCardPacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        try {
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x03)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            if (responseRaw.length == 8 && responseRaw[7] == 0x01) {
                return new PowerOffResponse(PowerOffResponse.Result.Success);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Sends PacketGenerator's GetAtr packet and expects type 0x02. It maps the reply as sendApdu
     * does: 8 bytes with 0x02 is SmartCardMissing, 8 bytes with 0x00 is Failed, and more than 8
     * bytes with 0x01 is Success carrying the payload as the ATR.
     */
    public PowerOnResponse powerOn() {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new C2sioResponseException("PowerON command is not supported in UI thread!");
        }

        checkConnected();
        checkBleRequirements();

        byte[] packet = PacketGenerator.generateGetAtrPacket();
        byte[] responseRaw = this.serialConnection.sendAndReceive(packet, this.timeoutMs);
        if (responseRaw == null)
        {
            throw new C2sioCommandException("Didn't receive response!");
        }

        try {
            if (responseRaw.length < 6)
            {
                throw new C2sioTimeoutException("Response packet header is missing!");
            }

            if (responseRaw[0] != 0x53 ||
                    responseRaw[1] != 0x43 ||
                    responseRaw[2] != 0x52 ||
                    responseRaw[3] != 0x53 ||
                    responseRaw[4] != 0x50 ||
                    responseRaw[5] != 0x4E) {
                throw new C2sioTimeoutException("Response packet header is corrupted!");
            }

            if (responseRaw.length < 7)
            {
                throw new C2sioTimeoutException("Response packet command type is missing!");
            }

            if (responseRaw[6] != 0x02)
            {
                throw new C2sioTimeoutException("Response packet command type is wrong!");
            }

            if (responseRaw.length == 8 && responseRaw[7] == 0x02) {
                return new PowerOnResponse(null, PowerOnResponse.Result.SmartCardMissing);
            } else if (responseRaw.length == 8 && responseRaw[7] == 0x00) {
                return new PowerOnResponse(null, PowerOnResponse.Result.Failed);
            } else if (responseRaw.length > 8 && responseRaw[7] == 0x01) {
                byte[] responseAtr = ByteUtils.subArray(responseRaw, 8, responseRaw.length - 1);
                return new PowerOnResponse(responseAtr, PowerOnResponse.Result.Success);
            }
            else {
                throw new C2sioTimeoutException("Response packet is corrupted!");
            }
        }
        catch (Exception ex)
        {
            throw new C2sioTimeoutException("Response packet is corrupted! Error : '" + ex.getMessage() + "'");
        }
    }

    /**
     * Needs a bound service. It calls BleManager.unInitialize without calling disconnect first,
     * and the BleManager object stays assigned to the field.
     */
    public void uninitialize() {
        Log.d(LOG_TAG, "UnInitialize is called.");

        if (this.serialConnection == null || !this.serialConnection.serviceBound) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager is already in not initialized state!");
            throw new IllegalStateException("AldaRexConnect2SignManager is already in not initialized state!");
        }

        this.serialConnection.unInitialize();
        // Set here on the caller's thread; an onDisconnected callback that follows would set the
        // same value again.
        this.state = States.Uninitialized;
        Log.d(LOG_TAG, "UnInitialized!");
    }

    // Static accessors used by the BLE callbacks
    public static ConnectionListener getListener(SignManager manager) {
        return manager.listener;
    }

    /**
     * Writes the state with no transition check and returns the value written. Because it is
     * public, code outside the callbacks can set any state too.
     */
    public static States setState(SignManager manager, States newState) {
        manager.state = newState;
        return newState;
    }

    /**
     * The service must be bound and the link open (state True). Pending counts as not
     * connected.
     */
    private void checkConnected() {
        // Bound is tested first, so an uninitialized manager fails before serialConnection.state
        // is read.
        if (this.serialConnection == null || !this.serialConnection.serviceBound) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager not initialized!");
            throw new IllegalStateException("AldaRexConnect2SignManager not initialized!");
        }

        if (this.serialConnection.state != BleManager.ConnectionState.True) {
            Log.e(LOG_TAG, "AldaRexConnect2SignManager is not connected!");
            throw new IllegalStateException("AldaRexConnect2SignManager is not connected!");
        }
    }

}
