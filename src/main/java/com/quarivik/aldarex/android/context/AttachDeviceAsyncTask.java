/*
 * Builds a reader object for each USB device it is given on a background thread, powers it on and
 * appends it to the signing context's reader list. The reader class is picked from the vendor and
 * product IDs, and vendors not matched earlier go to the generic CCID reader. onPostExecute then
 * tells the UsbEventsListener that this attach is done, which lets it move on to the next queued
 * device. The listener starts one task per permission grant, passing a single device.
 */
package com.quarivik.aldarex.android.context;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.cardReader.AcsSmartCardReader;
import com.quarivik.aldarex.android.cardReader.CcidSmartCardReader;
import com.quarivik.aldarex.android.cardReader.FeitianSmartCardReader;
import com.quarivik.aldarex.android.cardReader.CcidCardReader;
import com.quarivik.aldarex.android.cardReader.VascoCardReader;

class AttachDeviceAsyncTask extends AsyncTask<UsbDevice, Void, Exception> {
    private final AppCompatActivity activity;
    private final AndroidSigningContext context;
    private final UsbEventsListener listener;
    private final UsbManager usbManager;
    /**
     * The last device added to the list; it stays null if none was added and is handed to the
     * listener that way.
     */
    private UsbDevice attachedDevice;

    public AttachDeviceAsyncTask(
            AndroidSigningContext context,
            AppCompatActivity activity,
            UsbManager usbManager,
            UsbEventsListener listener) {
        this.context = context;
        this.activity = activity;
        this.usbManager = usbManager;
        this.listener = listener;
    }

    /**
     * Every return path yields null, so onAttachCompleted never stops early and the listener is
     * told to continue after each task, whether or not a reader was added.
     */
    private Exception connectReaders(UsbDevice... usbDevices) {
        SmartCardReader smartCardReader;
        // This local UsbManager, taken from the activity, shadows the field and is the one given
        // to each reader constructor.
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        // A null or empty array adds nothing.
        if (usbDevices != null && usbDevices.length > 0) {
            for (UsbDevice usbDevice : usbDevices) {
                usbDevice.getDeviceName();

                // Look up all possible drivers for the device.
                try {
                    // Initialize the reader
                    if (usbDevice.getVendorId() == 0x096E) {
                        // For vendor 0x096E only products 0x061C and 0x062a get CcidCardReader;
                        // for example product 0x0612 falls to FeitianSmartCardReader.
                        if (usbDevice.getProductId() == 0x061C || usbDevice.getProductId() == 0x062a) {
                            smartCardReader = new CcidCardReader(usbManager, usbDevice);
                        } else {
                            smartCardReader = new FeitianSmartCardReader(usbManager, usbDevice);
                        }
                    } else
                    if (usbDevice.getVendorId() == 0x072F)
                    {
                        // All three branches build AcsSmartCardReader, so for vendor 0x072F the
                        // product ID does not change the result.
                        if (usbDevice.getProductId() == 0x90CC)
                        {
                            smartCardReader = new AcsSmartCardReader(usbManager, usbDevice);
                        } else if (usbDevice.getProductId() == 0xB100)
                        {
                            smartCardReader = new AcsSmartCardReader(usbManager, usbDevice);
                        } else
                        {
                            smartCardReader = new AcsSmartCardReader(usbManager, usbDevice);
                        }
                    } else if (usbDevice.getVendorId() == 0x1A44) {
                        // Vendor 0x1A44 is accepted only with product 0x1 or 0x920; any other
                        // product returns at once, skipping the rest of the array.
                        if (usbDevice.getProductId() == 0x1 || usbDevice.getProductId() == 0x920) {
                            smartCardReader = new VascoCardReader(usbManager, usbDevice);
                        } else {
                            return null;
                        }
                    } else {
                        // Vendor 0x076B returns without a reader and without looking at later
                        // devices.
                        if (usbDevice.getVendorId() == 0x076B) {
                            return null;
                        }

                        usbDevice.getVendorId();
                        usbDevice.getProductId();

                        // Any other device is tried with the generic CCID reader
                        smartCardReader = new CcidSmartCardReader(usbManager, usbDevice);
                    }
                } catch (Exception ex) {
                    // A constructor that throws is logged, and the method returns without adding
                    // this or any later device.
                    Log.e("AldaRex - AttachDeviceAsyncTask", "Cannot initialize SmartCard Reader " + usbDevice);
                    return null;
                }

                // Turn on power
                try {
                    // powerOn returns the ATR. No ATR (no card) gives status 6, and the reader
                    // is still added below. A thrown error sets status 7 and the reader is dropped.
                    byte[] atr = smartCardReader.powerOn();
                    if (atr == null) {
                        smartCardReader.setConnectionStatus(SmartCardReader.STATUS_NO_SMARTCARD_IN_READER);
                    }
                } catch (Exception ex) {
                    smartCardReader.setConnectionStatus(SmartCardReader.STATUS_INVALID_CERTIFICATE);
                    // This return also ends the loop, so later devices in the same call are not
                    // attached.
                    return null;
                }

                attachedDevice = usbDevice;
                // The reader is appended to the context's live list and given its index as slot
                // ID; with two readers already listed it gets slot 2. Slot IDs are not renumbered
                // when a reader is removed later.
                context.listConnectedSmartCards().add(smartCardReader);
                smartCardReader.setSlotID(context.listConnectedSmartCards().size() - 1);
                smartCardReader.setConnectionStatus(SmartCardReader.STATUS_CONNECTED);
            }
        }

        return null;
    }

    /**
     * A non-null result would return without notifying the listener, leaving its queue where it
     * is.
     */
    private void onAttachCompleted(Exception exception) {
        if (exception != null) {
            return;
        }

        listener.OnCompletedAttachingToDevice(attachedDevice);
    }

    @Override
    protected Exception doInBackground(UsbDevice... usbDevices) {
        return this.connectReaders(usbDevices);
    }

    @Override
    protected void onPostExecute(Exception error) {
        onAttachCompleted(error);
    }
}
