/*
 * Stand-in for the USB host of the device (not rebuilt), on Robolectric's UsbManager: a connection
 * opened on a device talks to that device's simulated reader, the permission dialog answers at once
 * with what ShadowUsbManager holds for the device, and the system's broadcasts reach each receiver
 * once, as the activity manager delivers them (Robolectric delivers once per registration).
 */
package tr.gov.evnovia.sdk

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class SimulatedUsbConnection : ShadowUsbDeviceConnection() {
    @RealObject
    lateinit var real: UsbDeviceConnection

    private val reader get() = readers.getValue(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) =
        if (endpoint.direction == UsbConstants.USB_DIR_IN) reader.read(buffer, offset, length) else reader.write(buffer, offset, length)

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int) =
        reader.control(requestType, request, value, buffer, length)

    companion object {
        /** The reader of each attached device, by device name. */
        val readers = ConcurrentHashMap<String, SimulatedCcidReader>()

        /** A device with one CCID interface (bulk OUT, bulk IN, interrupt IN) whose connections reach [reader]. */
        fun attach(vendorId: Int, productId: Int, reader: SimulatedCcidReader): UsbDevice {
            val ccid = UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0)
            ccid.setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 64, 0), UsbEndpoint(0x82, 2, 64, 0), UsbEndpoint(0x83, 3, 8, 24)))
            val configuration = UsbConfiguration(1, "", 0x80, 50)
            configuration.setInterfaces(arrayOf(ccid))
            val name = "/dev/bus/usb/001/%03d".format(readers.size + 2)
            val device = UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "Stand-in CCID Reader", "1.00",
                arrayOf(configuration), "0001", false, false, false, false, false).build(IUsbSerialReader.Default())
            readers[name] = reader
            return device
        }
    }
}

@Implements(UsbManager::class)
class PermittingUsbManager : ShadowUsbManager() {
    /** The system's permission dialog: the app's PendingIntent comes back with the device and the answer. */
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) = systemBroadcast(Intent(shadowOf(pi).savedIntent)
        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device)))
}

/** A broadcast of the system: each registered receiver whose filter takes it gets it once, on the main thread. */
fun systemBroadcast(intent: Intent) {
    val main = Handler(Looper.getMainLooper())
    shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.filter { it.intentFilter.hasAction(intent.action) }
        .distinctBy { it.broadcastReceiver }.forEach { main.post { it.broadcastReceiver.onReceive(it.context, intent) } }
}
