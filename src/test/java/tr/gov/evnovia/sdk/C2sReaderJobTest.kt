package tr.gov.evnovia.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.aldarex.c2sio.signer.AldaRexC2SReaderSigner
import com.aldarex.c2sio.signer.AldaRexC2SReaderSignerListener
import com.aldarex.c2sio.signer.AldaRexC2SReaderSigner_StatusCodes
import com.aldarex.c2sio.signer.SerialService
import com.aldarex.c2sio.signer.States
import com.aldarex.c2sio.structs.C2SReader
import com.quarivik.aldarex.certs.ArkX509Certificate
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tr.gov.evnovia.AppTestBase

/**
 * The C2S Bluetooth reader, as AldaRexViewModel asks it for the card's certificates. The stand-in device is the
 * reader's GATT serial service (a write and a notify characteristic): it takes the connection and the request for
 * notifications, and answers no frame, since the link's key, IV and request payloads are empty in the tree.
 */
class C2sReaderJobTest : AppTestBase() {
    private val reader = C2SReader("AA:BB:CC:DD:EE:01", "C2S-0001")
    private val failures = mutableListOf<Int>()
    private val signFailures = mutableListOf<Int>()

    @Test
    fun listingStopsAtTheLinkEncryption() {
        val signer = signer()
        val serial = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        serial.addCharacteristic(write)
        serial.addCharacteristic(notify)
        val device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.deviceMacAddress))
        device.setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(serial)
            shadowOf(gatt).allowCharacteristicNotification(notify)
            Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(reader.deviceMacAddress) }
        }
        signer.listCertificate(reader)
        // The link comes up (notifications on); the first command, power on, has no packet to send, so the card lists nothing.
        waitFor("the listing") { AldaRexC2SReaderSigner_StatusCodes.CERTIFICATE_LIST_NULL in failures }
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(device.bluetoothGatts.single()).latestWrittenBytes)
    }

    /** The reader is out of reach (GATT error 133): the signing fails as such and the connection is released for the next request. */
    @Test
    fun signingFailsWhenTheReaderCannotConnect() {
        val signer = signer()
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.deviceMacAddress)).setGattConnectionInterceptor { gatt ->
            Handler(Looper.getMainLooper()).post { shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
        }
        signer.startSign(reader, null, "AAEC", "123456")
        waitFor("the signing") { signFailures.isNotEmpty() }
        assertEquals(listOf(AldaRexC2SReaderSigner_StatusCodes.CANNOT_CONFIGURE_SIGNING_DEVICE), signFailures)
        assertEquals(emptyList<Int>(), failures)
        assertEquals(States.Uninitialized, signer.connection.state)
    }

    /** A phone with Bluetooth LE and location on, the reader's service bound, and a signer as AldaRexViewModel makes it. */
    private fun signer(): AldaRexC2SReaderSigner {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val service = Robolectric.buildService(SerialService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SerialService::class.java), service.onBind(Intent()))
        // As the system does, unbinding calls no onServiceDisconnected (which reports a service lost)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        val signer = AldaRexC2SReaderSigner(app)
        signer.setTimeoutDurationMs(30 * 1000)
        signer.setListener(object : AldaRexC2SReaderSignerListener {
            override fun onListCertificateFailed(responseCode: Int) { failures += responseCode }
            override fun onCertificateReadSuccessfully(certificateChain: List<ArkX509Certificate>) {}
            override fun onListCertificateTimeout() {}
            override fun onSignFailed(responseCode: Int) { signFailures += responseCode }
            override fun onSignSuccessfully(signatureData: String) {}
            override fun onSignTimeout() {}
        })
        return signer
    }
}
