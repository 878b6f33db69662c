/*
 * Keeps one process-wide list of smart card readers and reports it to a callback whenever USB
 * permission, attach or detach work finishes. getInstance hands out a lazily created single
 * instance, and registerListeners must run before anything else, because it stores the activity
 * and callback and creates the UsbEventsListener that asks permission for the attached devices.
 * listConnectedSmartCards returns the field itself rather than a copy, so the listener's attach
 * tasks add readers straight into this list. Detach broadcasts come back through
 * removeDisconnectedReader, which drops the matching reader and reports the list again.
 */
package com.quarivik.aldarex.android.context;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.quarivik.aldarex.android.base.BaseSigningContext;
import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.struc.AldaRexCallback;

import java.util.ArrayList;
import java.util.List;

public class AndroidSigningContext extends BaseSigningContext {
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static AndroidSigningContext instance;


    public static AndroidSigningContext getInstance() {
        if (instance == null)
            instance = new AndroidSigningContext();
        return instance;
    }

    private AppCompatActivity activity;
    private boolean registered = false;
    /**
     * Attach tasks append to this list and use a reader's index as its slot ID;
     * refreshConnectedSmartCards swaps in a new empty list.
     */
    private List<SmartCardReader> connectedReaders = new ArrayList<>();
    private UsbEventsListener usbListener;
    protected AldaRexCallback callback;

    @Override
    public void OnStatusChanged(SmartCardReader smartCardReader) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.callback(connectedReaders);
            }
        });
    }

    /**
     * Readers are matched by device name only, so adding a second reader with the same name leaves
     * the list unchanged; no callback is fired here either way.
     */
    public void addBLESmartCardReader(SmartCardReader bleSmartCardReader)
    {
        boolean alreadyAdded = false;

        for (int i = 0; i < connectedReaders.size(); i++) {
            SmartCardReader item = connectedReaders.get(i);
            if (bleSmartCardReader.getDeviceName().equals(item.getDeviceName())) {
                alreadyAdded = true;
                break;
            }
        }

        if(!alreadyAdded) {
            connectedReaders.add(bleSmartCardReader);
        }
    }

    /**
     * usbListener exists only after registerListeners, so this needs registration first.
     */
    public void askUserPermissionForAccessingUsbDevice(UsbDevice device)
    {
        usbListener.askUserPermissionForAccessingUsbDevice(device);
    }

    /**
     * An empty list returns early without firing the callback; otherwise the callback fires even
     * when no name matched.
     */
    protected final void removeDisconnectedReader(UsbDevice usbDevice) {
        if (connectedReaders == null) {
            return;
        }

        if (connectedReaders.isEmpty()) {
            return;
        }

        for (SmartCardReader reader : connectedReaders) {
            if (reader.getDeviceName().equals(usbDevice.getDeviceName())) {
                usbDevice.getDeviceName();
                // Leaving the loop right after the removal stops the for-each from stepping on
                // through a list it has just changed, which would throw
                // ConcurrentModificationException.
                connectedReaders.remove(reader);
                break;
            }
        }

        callback.callback(connectedReaders);
    }

    private AndroidSigningContext() {
    }

    public List<SmartCardReader> listConnectedSmartCards() {
        return connectedReaders;
    }

    public void refreshConnectedSmartCards() throws Exception {
        // The list is replaced before the registration check, so even a call that throws leaves
        // the list empty; readers come back only as permission is granted and they are attached
        // again.
        connectedReaders = new ArrayList<>();

        if (!registered) {
            Log.e("AndroidSigningContext", "Cannot refresh the list of connected smartcards without event registration. Please first call method registerListeners before calling this method.");
            throw new Exception("Cannot refresh the list of connected smartcards without event registration. Please first call method registerListeners before calling this method.");
        }

        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        usbManager.getDeviceList().values().size();
        // With no USB device attached the callback fires here; otherwise each attached device is
        // asked for and attached again, and the list is reported once the last one is done.
        if (usbManager.getDeviceList().isEmpty()) {
            callback.callback(connectedReaders);
        } else {
            usbListener.askUserPermissionForAllUsbDevices();
        }
    }

    /**
     * The callback is stored before askUserPermissionForAllUsbDevices, which may call it straight
     * away when no device is present.
     */
    public void registerListeners(AppCompatActivity hostActivity, AldaRexCallback cbk) {
        // Registering again first unregisters the earlier receiver; a failure there is logged and
        // registration goes on.
        try {
            if (this.registered) {
                unregisterListeners();
            }
        } catch (Exception ex) {
            Log.e("AndroidSigningContext", "Experienced a problem trying to unregister the listeners");
        }

        this.activity = hostActivity;
        this.callback = cbk;

        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(UsbEventsListener.ACTION_USB_PERMISSION).setPackage(activity.getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbEventsListener.ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        // registered becomes true only after the permission requests start, so a callback fired at
        // once for zero devices sees it still false.
        this.usbListener = new UsbEventsListener(this, activity);
        UsbEventsListener.registerNotExported(activity, usbListener, filter);
        usbListener.askUserPermissionForAllUsbDevices();
        this.registered = true;
    }

    /**
     * Needs activity and usbListener from a prior registerListeners call.
     */
    public void unregisterListeners() {
        activity.unregisterReceiver(usbListener);
        this.registered = false;
    }
}
