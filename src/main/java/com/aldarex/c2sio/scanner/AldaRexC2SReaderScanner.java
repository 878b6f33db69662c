/*
 * Finds nearby readers over Bluetooth LE and reports them to one listener. startScan first asks
 * for coarse and fine location through Dexter, and the answer arrives in onPermissionsChecked.
 * That method either reports a permission failure or runs checkRequirementsAndScan.
 * checkRequirementsAndScan checks Bluetooth, BLE, adapter state, location providers and the
 * timeout in turn, reports the first failure through onScanFailed, and otherwise starts the LE
 * scan and an optional timeout. scanCallback filters results by name prefix and address and posts
 * each new reader to the main looper. stopScan, called directly or by the timeout, cancels the
 * timeout, stops the scanner and forgets the addresses seen.
 */
package com.aldarex.c2sio.scanner;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aldarex.c2sio.structs.C2SReader;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own Dexter permission listener, so the permission result feeds straight into the
 * requirement checks.
 */
public class AldaRexC2SReaderScanner implements MultiplePermissionsListener {

  private static final String TAG = "ComboReaderScanner";

  /**
   * Addresses already reported in the current scan, mapped to their names. The address check in
   * scanCallback makes each reader reported once per scan, and the map is emptied when a scan
   * starts or stops.
   */
  private final Map<String, String> discoveredDevices;
  private final Context context;

  /**
   * Null until setListener is called; every callback site checks for null, so events before that
   * are dropped without notice.
   */
  private AldaRexC2SReaderScanListener listener = null;
  /**
   * Assigned only when a scan is being started, so it is non-null whenever state is Scanning, the
   * only case in which stopScan uses it.
   */
  private BluetoothLeScanner leScanner = null;
  /**
   * Becomes Scanning only after startScan on the LE scanner returns, and goes back to Stopped in
   * stopScan or when starting throws.
   */
  private States state = States.Stopped;
  /**
   * Read only when the requirements are checked. A negative value fails with
   * TIMEOUT_MS_OUT_OF_RANGE, 0 means scan until stopScan, and a positive value arms
   * timeoutRunnable. Changing it during a scan does not affect that scan.
   */
  public int timeoutDurationMs = 0;
  /**
   * Created for each timed scan on the looper of the thread running checkRequirementsAndScan;
   * stopScan removes the pending runnable from it.
   */
  public Handler timeoutHandler;

  /**
   * Receives each advertisement. A device is reported only the first time its address is seen in a
   * scan, and only if its advertised name starts with C2S-.
   */
  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);

      try {
        BluetoothDevice device = result.getDevice();

        // check if device is already discovered
        if (discoveredDevices.containsKey(result.getDevice().getAddress())){
          // A reader advertises repeatedly, so later results for a known address end here before
          // any logging.
          return;
        }

        // check if device has name
        Log.d(TAG, "Device found. Address : '" + device.getAddress() + "', Name : '" + device.getName() + "'");
        // Example: a device named C2S-0012 passes, while one named ABC, or with no name, is
        // skipped. A skipped device is not stored, so it is checked again on its next
        // advertisement.
        if (device.getName() == null || !device.getName().startsWith("C2S-")) {
          Log.d(TAG, "Ble device's name is not start with 'CCR-'. Ignoring this device.");
          return;
        }

        Log.d(TAG, "AConnect2Sign device found.");

        // add device to scanned devices
        discoveredDevices.put(device.getAddress(), device.getName());

        //check if a listener added or not
        if(listener != null) {
          // The reader is built and handed over on the main looper, so listeners get onDeviceFound
          // on the main thread whatever thread delivered the scan result.
          new Handler(Looper.getMainLooper()).post(() -> {
            C2SReader reader = new C2SReader(device.getAddress(), device.getName());
            listener.onDeviceFound(reader);
          });
        }
      }
      catch (Exception e) {
        // A failure while handling one result is logged and loses only that result; scanning goes
        // on.
        Log.e(TAG, "Error while handling a new device. Error : '" + e.getMessage() + "'");
      }
    }
  };

  /**
   * Runs on timeoutHandler's looper after timeoutDurationMs. The Stopped check covers a scan that
   * failed to start after the runnable was posted, and in that case no timeout event fires.
   * onScanTimeout comes after stopScan, so the listener already sees state Stopped.
   */
  public Runnable timeoutRunnable = () -> {
    // check if scanner is already stopped or not
    if (state == States.Stopped){
      return;
    }

    // stop scan
    AldaRexC2SReaderScanner.this.stopScan();

    // triger event if listener added
    if(listener != null) {
      listener.onScanTimeout();
    }
  };

  /**
   * Throws InvalidParameterException for a null context, since every system service lookup and the
   * Dexter request need it.
   */
  public AldaRexC2SReaderScanner(Context context){
    if(context == null){
      Log.e(TAG, "Context is empty!");
      throw new InvalidParameterException("Context is empty!");
    }

    this.context = context;
    this.discoveredDevices = new HashMap<>();
  }

  /*
   * PRIVATE SECTION
   * */
  private void checkRequirementsAndScan() {
    // check if bluetooth is supported on this device.
    Log.d(TAG,"Checking if bluetooth is supported on this device.");
    // The checks run in a fixed order and stop at the first failure, so one call gives at most one
    // onScanFailed. A missing Bluetooth service is treated like a missing adapter.
    BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    if (bluetoothAdapter == null) {
      Log.e(TAG, "Bluetooth not supported on this device.");
      if(listener !=null)
        listener.onScanFailed(AldaRexC2SReaderScanner_StatusCodes.DEVICE_NOT_HAVE_BLUETOOTH_FEATURE);
      return;
    }
    else
      Log.d(TAG, "Bluetooth is supported on this device.");

    // check if BLE is supported on this device.
    Log.d(TAG,"Checking if BLE is supported on this device.");
    // BLE is a separate system feature from classic Bluetooth, so having an adapter is not enough.
    if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      Log.e(TAG, "BLE is not supported on this device.");
      if(listener !=null)
        listener.onScanFailed(AldaRexC2SReaderScanner_StatusCodes.DEVICE_NOT_HAVE_BLE_SUPPORT);
      return;
    }
    else
      Log.d(TAG, "BLE is supported on this device.");

    // check if bluetooth is enabled for this device
    Log.d(TAG,"Checking if bluetooth is enabled.");
    if(!bluetoothAdapter.isEnabled()) {
      Log.e(TAG, "Bluetooth is not enabled.");
      if(listener !=null)
        listener.onScanFailed(AldaRexC2SReaderScanner_StatusCodes.BLUETOOTH_IS_NOT_ENABLED);
      return;
    }
    else
      Log.d(TAG, "Bluetooth is enabled.");

    // check if location service is enabled or not
    Log.d(TAG,"Checking if location is enabled.");
    // Location counts as enabled if either the GPS or the network provider is on. An exception
    // from either query leaves its flag false, so that provider counts as off.
    boolean gpsIsEnabled = false;
    boolean networkIsEnabled = false;
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    try {
      gpsIsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    catch (Exception ex) {
      Log.e(TAG, "Exception while checking if gps is enabled. Ex message : '" + ex.getMessage() + "'");
    }
    try {
      networkIsEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    catch (Exception ex) {
      Log.e(TAG, "Exception while checking if location network provider is enabled. Ex message : '" + ex.getMessage() + "'");
    }
    if(!gpsIsEnabled && !networkIsEnabled) {
      Log.e(TAG, "Location is not enabled.");
      if(listener !=null)
        listener.onScanFailed(AldaRexC2SReaderScanner_StatusCodes.LOCATION_IS_NOT_ENABLED);
      return;
    }
    else
      Log.d(TAG, "Location is enabled.");

    // check if timeoutDurationMs is in range or not
    if (timeoutDurationMs < 0){
      // A negative timeout is rejected before any handler or scanner is touched.
      if (listener != null)
        listener.onScanFailed(AldaRexC2SReaderScanner_StatusCodes.TIMEOUT_MS_OUT_OF_RANGE);
      return;
    }

    // All requirements are met, start scan
    Log.d(TAG, "All requirements are met.");
    // Zero skips the handler entirely. Example: 15000 posts timeoutRunnable to fire 15 s from this
    // point, which is slightly before the scan itself starts.
    if (timeoutDurationMs > 0) {
      timeoutHandler = new Handler();
      timeoutHandler.postDelayed(timeoutRunnable, timeoutDurationMs);
    }

    // Starts scanning
    try {
      // The scanner comes from the default adapter, not from bluetoothAdapter above.
      this.leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
      this.leScanner.startScan(this.scanCallback);
      state = States.Scanning;
      Log.d(TAG, "Scan started.");

      // Addresses from a previous scan are forgotten, so every reader in range is reported again.
      this.discoveredDevices.clear();
      return;
    }
    catch (Exception ex) {
      // On failure the state stays Stopped and the exception goes on to the caller. A timeout
      // already posted then finds Stopped and does nothing.
      state = States.Stopped;
      Log.e(TAG, "Error while starting scan. Error : '" + ex.getMessage() + "'");
      throw ex;
    }
  }

  /*
   * PUBLIC SECTION
   * */
  public States getCurrentState() {
    Log.d(TAG, "getCurrentState is called.");
    return this.state;
  }

  @Override
  public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
    // Continuing the request lets the system permission dialog appear without a rationale being
    // shown first.
    permissionToken.continuePermissionRequest();
  }


  @Override
  public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

    // Permissions not been granted; we cannot do anything, listener's onScanFailed function will be called with error code
    if(!multiplePermissionsReport.areAllPermissionsGranted()) {
      // Only the first denied location permission decides the code: PERMANENTLY_DENIED if it is
      // permanently denied, DENIED otherwise. The loop then stops, so one event fires.
      for (PermissionDeniedResponse p: multiplePermissionsReport.getDeniedPermissionResponses()) {
        if(!p.getPermissionName().equals(Manifest.permission.ACCESS_COARSE_LOCATION)
          && !p.getPermissionName().equals(Manifest.permission.ACCESS_FINE_LOCATION))
          continue;

        if(p.isPermanentlyDenied()) {
          if(this.listener!=null)
            this.listener.onScanFailed(AldaRexC2SReaderScanner_StatusCodes.LOCATION_PERMISSION_PERMANENTLY_DENIED);
        } else {
          if(this.listener!=null)
            this.listener.onScanFailed(AldaRexC2SReaderScanner_StatusCodes.LOCATION_PERMISSION_DENIED);
        }
        break;
      }

      return;
    }

    // With all permissions granted, the hardware and settings checks run right away, inside the
    // permission callback.
    checkRequirementsAndScan();
  }

  public void setListener(AldaRexC2SReaderScanListener listener){
    Log.d(TAG, "setListener is called.");
    // A null listener is rejected with InvalidParameterException, so once a listener is set it can
    // be replaced but never cleared.
    if(listener == null) {
      Log.e(TAG, "Listener is empty!");
      throw new InvalidParameterException("Listener is empty!");
    }

    this.listener = listener;
  }

  public void setTimeoutDurationMs(int timeoutDurationMs){ this.timeoutDurationMs = timeoutDurationMs; }

  public void startScan() {
    Log.d(TAG, "startScan is called.");

    // Return error if scanner is already scanning
    if (state == States.Scanning){
      Log.e(TAG,"Already scanning!");

      // A second start while scanning is reported as INVALID_SCANNER_STATUS and leaves the running
      // scan untouched.
      if(listener != null)
        listener.onScanFailed(AldaRexC2SReaderScanner_StatusCodes.INVALID_SCANNER_STATUS);

      return;
    }

    // Scanning starts asynchronously; the permission result comes back through
    // onPermissionsChecked on this object.
    Dexter.withContext(context)
      .withPermissions(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION)
      .withListener(this)
      .check();
  }

  public void stopScan() {
    Log.d(TAG, "stopScan is called.");

    // check if scanner isn't scanning already
    if (state == States.Stopped)
      return;

    // remove timeouthandler if running
    if (timeoutHandler != null) {
      // Removing the pending timeout keeps it from stopping a scan that is started after this one.
      timeoutHandler.removeCallbacks(this.timeoutRunnable);
    }

    // stop scanning
    this.state = States.Stopped;
    // The state is set before stopping, so any repeated stopScan call returns at the guard above.
    this.leScanner.stopScan(this.scanCallback);
    this.discoveredDevices.clear();
    Log.d(TAG, "Scan stopped.");
  }
}
