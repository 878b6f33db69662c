/*
 * Stand-in for the USB host of the device (not rebuilt), on Robolectric's UsbManager: a connection
 * opened on a device talks to that device's simulated reader, the permission dialog answers at once
 * with what ShadowUsbManager holds for the device, and the system's broadcasts reach each receiver
 * once, as the activity manager delivers them (Robolectric delivers once per registration).
 */
package tr.gov.evnovia.sdk

import android.app.PendingIntent
import android.content.Context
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
import androidx.appcompat.app.AppCompatActivity
import com.quarivik.aldarex.android.cardReader.SmartCardReader
import com.quarivik.aldarex.android.context.AndroidSigningContext
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import tr.gov.evnovia.AppTestBase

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

/** A caller of the SDK: registered with the signing context, it plugs in simulated readers and keeps what the context reports. */
@Config(shadows = [SimulatedUsbConnection::class, PermittingUsbManager::class])
abstract class UsbCallerTest : AppTestBase() {
    val pin = System.getenv("EVNOVIA_CARD_PIN").orEmpty().ifEmpty { "123456" }
    var readers: List<SmartCardReader> = emptyList()
    var reports = 0

    /** Each test runs as a fresh process, and registers as a caller of the SDK would; the first report lists no reader. */
    @Before
    fun register() {
        ReflectionHelpers.setStaticField(AndroidSigningContext::class.java, "instance", null)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        AndroidSigningContext.getInstance().registerListeners(activity) { readers = it.toList(); reports++ }
        assertEquals(1, reports)
    }

    /** Plugs a simulated reader in, with or without the user's permission, and waits for the context's report. */
    fun attach(vendorId: Int, productId: Int, tpdu: Boolean, permitted: Boolean = true): UsbDevice {
        val device = SimulatedUsbConnection.attach(vendorId, productId, SimulatedCcidReader(tpdu))
        val usb = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager)
        usb.addOrUpdateUsbDevice(device, permitted)
        val before = reports
        systemBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitFor("the report") { reports > before && (!permitted || readers.isNotEmpty()) }
        return device
    }
}
