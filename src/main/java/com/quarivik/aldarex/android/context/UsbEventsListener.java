/*
 * Receives USB attach, detach and permission broadcasts and lets only one device at a time go
 * through the permission request and attach. Devices waiting their turn sit in pendingDevices, and
 * busy records whether one is in progress. A grant starts an AttachDeviceAsyncTask; when it
 * completes, or when permission is denied, the next queued device is taken, and once the queue is
 * empty the context's callback gets the reader list. Detach broadcasts go straight to the context
 * for removal.
 */
package com.quarivik.aldarex.android.context;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbEventsListener extends BroadcastReceiver {

    /**
     * The device argument is not read. With queue [B, C], B gets a permission request and the
     * queue becomes [C]; with an empty queue, busy clears and the list is reported.
     */
    public void OnCompletedAttachingToDevice(UsbDevice usbDevice) {
        if (pendingDevices == null || pendingDevices.size() == 0) {
            this.busy = false;
            this.context.callback.callback(this.context.listConnectedSmartCards());
        } else {
            this.busy = true;
            UsbDevice device = pendingDevices.get(0);
            pendingDevices.remove(0);
            askUserPermissionForAccessingUsbDevice(device);
        }
    }

    /**
     * A denial advances the queue exactly as a finished attach does, so one refused device does
     * not hold up the others.
     */
    public void OnRejectedAttachingToDevice(UsbDevice usbDevice) {
        if (pendingDevices == null || pendingDevices.size() == 0) {
            this.busy = false;
            this.context.callback.callback(this.context.listConnectedSmartCards());
        } else {
            this.busy = true;
            UsbDevice device = pendingDevices.get(0);
            pendingDevices.remove(0);
            askUserPermissionForAccessingUsbDevice(device);
        }
    }

    private final AppCompatActivity activity;
    private final AndroidSigningContext context;
    /**
     * Handled first in, first out: devices are added at the end and taken from index 0.
     */
    private List<UsbDevice> pendingDevices = new ArrayList<UsbDevice>();

    /**
     * Static, so its value is shared by every UsbEventsListener instance, including one made by a
     * later registerListeners call.
     */
    private static boolean busy = false;

    public UsbEventsListener(AndroidSigningContext context, AppCompatActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Each call registers this receiver again for permission and detach broadcasts, then asks the
     * system to show the permission request. The answer comes back as an ACTION_USB_PERMISSION
     * broadcast to this app's package, carrying the device and the grant flag for onReceive.
     */
    public void askUserPermissionForAccessingUsbDevice(UsbDevice usbDevice) {
        UsbManager usbManager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);
        usbDevice.getDeviceName();
        // And registering:

        PendingIntent mPermissionIntent =
                PendingIntent.getBroadcast(activity, 0, new Intent(UsbEventsListener.ACTION_USB_PERMISSION).setPackage(activity.getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerNotExported(activity, this, filter);
        usbManager.requestPermission(usbDevice, mPermissionIntent);
    }

    /**
     * With attached devices A, B and C, only A is asked now and pendingDevices becomes [B, C];
     * each later completion or denial takes the next one. With none attached, the list is reported
     * at once.
     */
    public void askUserPermissionForAllUsbDevices() {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices == null || devices.isEmpty()) {
            this.busy = false;
            this.context.callback.callback(this.context.listConnectedSmartCards());
            return;
        }

        this.busy = true;

        // Ask permission for the first attached device now; the rest are queued.
        Iterator<UsbDevice> it = devices.values().iterator();
        UsbDevice firstDevice = it.next();

        askUserPermissionForAccessingUsbDevice(firstDevice);

        while (it.hasNext()) {
            this.pendingDevices.add(it.next());
        }
    }

    public static final String ACTION_USB_PERMISSION = "com.aldarex.arksignoid.USB_PERMISSION";

    /**
     * Registers the receiver for broadcasts of this app only. The flag exists from API 33 on;
     * earlier releases register without it.
     */
    static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        AttachDeviceAsyncTask attachDeviceAsyncTask =
                new AttachDeviceAsyncTask(this.context, activity, usbManager, this);

        String action = intent.getAction();
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        // When idle the new device is asked for at once; while busy it waits in the queue until
        // the device in progress finishes.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            if (!busy) {
                this.busy = true;
                askUserPermissionForAccessingUsbDevice(usbDevice);
            } else {
                pendingDevices.add(usbDevice);
            }
        } else if (action.equals(ACTION_USB_PERMISSION)) {
            synchronized (this) {
                // Attaching needs both the granted flag in the broadcast and
                // UsbManager.hasPermission for the device.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (usbDevice != null
                            && usbManager.hasPermission(usbDevice)) {
                        usbDevice.getDeviceName();
                        attachDeviceAsyncTask.execute(usbDevice);
                    }
                } else {
                    Log.e(
                            "AldaRex - UsbEventsListener",
                            "Permission denied for device " + usbDevice.getDeviceName());
                    OnRejectedAttachingToDevice(usbDevice);
                }
            }
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            synchronized (this) {
                usbDevice.getDeviceName();
                // The context removes the matching reader and then reports the list through the
                // callback.
                this.context.removeDisconnectedReader(usbDevice);
            }
        }
    }
}
