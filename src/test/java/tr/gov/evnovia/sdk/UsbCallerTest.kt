package tr.gov.evnovia.sdk

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.appcompat.app.AppCompatActivity
import com.quarivik.aldarex.android.cardReader.SmartCardReader
import com.quarivik.aldarex.android.context.AndroidSigningContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import tr.gov.evnovia.AppTestBase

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

    /** Plugs a simulated reader in (by default with a card), with or without the user's permission, and waits for the context's report. */
    fun attach(vendorId: Int, productId: Int, tpdu: Boolean, permitted: Boolean = true, reader: SimulatedCcidReader = SimulatedCcidReader(tpdu)): UsbDevice {
        val device = SimulatedUsbConnection.attach(vendorId, productId, reader)
        val usb = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager)
        usb.addOrUpdateUsbDevice(device, permitted)
        val before = reports
        systemBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitFor("the report") { reports > before && (!permitted || readers.isNotEmpty()) }
        return device
    }
}
