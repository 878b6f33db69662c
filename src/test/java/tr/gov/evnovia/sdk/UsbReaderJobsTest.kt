/*
 * Each test plugs in a simulated USB reader with attach, identified by vendor and product id, and
 * checks which SmartCardReader class the signing context reported for it. signs is the shared
 * path: it takes the single reported reader and asserts its class and device name. It then lists
 * the qualified certificate with the PIN and verifies a SHA-256 RSA signature with that
 * certificate's public key. Other tests cover a wrong PIN, a PIN-pad reader given no PIN, an empty
 * slot, a refresh, and a reader denied or detached, all read through the reports counter and
 * readers list.
 */
package tr.gov.evnovia.sdk

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.quarivik.aldarex.android.cardReader.AcsSmartCardReader
import com.quarivik.aldarex.android.cardReader.CcidCardReader
import com.quarivik.aldarex.android.cardReader.CcidSmartCardReader
import com.quarivik.aldarex.android.cardReader.FeitianSmartCardReader
import com.quarivik.aldarex.android.cardReader.SmartCardReader
import com.quarivik.aldarex.android.cardReader.VascoCardReader
import com.quarivik.aldarex.android.context.AndroidSigningContext
import com.quarivik.aldarex.android.devices.AndroidSigningDevice
import com.quarivik.aldarex.certs.ArkX509Certificate
import com.quarivik.aldarex.exceptions.AldaRexException
import com.quarivik.aldarex.exceptions.CannotLoginToSigningDeviceException
import java.security.MessageDigest
import java.security.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** A caller registers with the signing context, a USB reader is attached, its card is found and signs. */
class UsbReaderJobsTest : UsbCallerTest() {
    @Test
    fun feitianReaderSignsOverT1Blocks() = signs(attach(0x096E, 0x0620, tpdu = true), FeitianSmartCardReader::class.java)

    /** After each reset the first I-block meets a line error: the card asks for it again with an R-block, and the reader sends it again. */
    @Test
    fun feitianReaderSendsAgainTheBlockTheCardAsksFor() =
        signs(attach(0x096E, 0x0620, tpdu = true, reader = SimulatedCcidReader(true, lineError = true)), FeitianSmartCardReader::class.java)

    /** The card asks for a smaller IFSC in the middle of a chained response; the reader's later blocks, those of the signing command too, keep to it. */
    @Test
    fun feitianReaderKeepsToTheIfscTheCardAsksFor() =
        signs(attach(0x096E, 0x0620, tpdu = true, reader = SimulatedCcidReader(true, askIfsc = 16)), FeitianSmartCardReader::class.java)

    @Test
    fun feitianExtendedApduReaderSigns() = signs(attach(0x096E, 0x0619, tpdu = false), FeitianSmartCardReader::class.java)

    @Test
    fun ccidReaderSigns() = signs(attach(0x096E, 0x061C, tpdu = false), CcidCardReader::class.java)

    @Test
    fun acsReaderSignsOverT1Blocks() = signs(attach(0x072F, 0x90CC, tpdu = true), AcsSmartCardReader::class.java)

    @Test
    fun vascoReaderSigns() = signs(attach(0x1A44, 0x0001, tpdu = false), VascoCardReader::class.java)

    @Test
    fun otherReaderSignsAsGenericCcid() = signs(attach(0x04E6, 0x5116, tpdu = false), CcidSmartCardReader::class.java)

    @Test
    fun wrongPinIsRefusedByTheCard() {
        attach(0x096E, 0x061C, tpdu = false)
        // Listing the certificate still succeeds with this PIN, since the PIN is only used when
        // signing.
        val device = AndroidSigningDevice(readers.single()).apply { setUserPIN("000000") }
        val certificate = device.listCertificates().single()
        assertThrows(CannotLoginToSigningDeviceException::class.java) { device.signPKCS1InSession(certificate, ByteArray(32)) }
    }

    @Test
    fun pinPadReaderWithoutPinLeavesTheVerifyToTheCard() {
        // No PIN is set, so the SDK has no PIN to send and leaves verification to the reader and
        // card.
        attach(0x1A44, 0x0920, tpdu = false)
        val device = AndroidSigningDevice(readers.single())
        val certificate = device.listCertificates().single()
        val refused = assertThrows(AldaRexException::class.java) { device.signPKCS1InSession(certificate, ByteArray(32)) }
        // The card's status word follows "response" in the message; spaces are removed and letters
        // uppercased so the message's formatting does not matter.
        assertEquals("63C3", refused.message!!.substringAfter("response").replace(" ", "").uppercase())
    }

    @Test
    fun readerWithoutCardIsListedWithNoCertificate() {
        attach(0x04E6, 0x5116, tpdu = false, reader = SimulatedCcidReader(false, null))
        // A reader with no card is still reported, and listing gives an empty list rather than an
        // exception.
        assertEquals(emptyList<ArkX509Certificate>(), AndroidSigningDevice(readers.single()).listCertificates())
    }

    @Test
    fun refreshReportsTheAttachedReaderAgain() {
        val device = attach(0x04E6, 0x5116, tpdu = false)
        val before = reports
        AndroidSigningContext.getInstance().refreshConnectedSmartCards()
        // A refresh produces another report even though nothing was plugged in or out.
        waitFor("the report") { reports > before }
        assertEquals(listOf(device.deviceName), readers.map { it.deviceName })
    }

    @Test
    fun deniedOrDetachedReaderIsNotListed() {
        // With permission denied, attach only waits for a new report, not for a listed reader.
        attach(0x04E6, 0x5116, tpdu = false, permitted = false)
        assertEquals(emptyList<SmartCardReader>(), readers)
        val device = attach(0x04E6, 0x5116, tpdu = false)
        assertEquals(1, readers.size)
        systemBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // Four reports in all: the one at registration, the denied attach, the permitted attach
        // and this detach.
        waitFor("the report") { reports == 4 }
        assertEquals(emptyList<SmartCardReader>(), readers)
    }

    private fun signs(device: UsbDevice, type: Class<out SmartCardReader>) {
        val reader = readers.single()
        // The exact class is compared, so a subclass of the expected reader would fail.
        assertEquals(type, reader.javaClass)
        assertEquals(device.deviceName, reader.deviceName)
        val signer = AndroidSigningDevice(reader).apply { setUserPIN(pin) }
        val certificate = signer.listCertificates().single { it.isQualified }
        val data = "EvnoVia e-imza".toByteArray()
        // The card signs only the SHA-256 digest, while the verifier hashes the raw data itself.
        val signature = signer.signPKCS1InSession(certificate, MessageDigest.getInstance("SHA-256").digest(data))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(certificate.asX509Certificate().publicKey)
        verifier.update(data)
        assertTrue(verifier.verify(signature))
    }
}
