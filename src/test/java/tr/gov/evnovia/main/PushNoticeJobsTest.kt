/*
 * Feeds push messages to the app's messaging service the way the system does and checks the
 * notification it posts and what that leads to. deliver builds the service from an intent carrying
 * FCM's messaging action and gcm.notification extras, runs one start command, and reads
 * notification id 1 from the shadow NotificationManager. Each test signs in first so the home
 * screen is running when the push arrives.
 */
package tr.gov.evnovia.main

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.fcm.MyFirebaseMessagingService
import tr.gov.evnovia.login.ZEYNEP
import tr.gov.evnovia.login.serverUser
import tr.gov.evnovia.login.signIn
import tr.gov.evnovia.login.tiles

class PushNoticeJobsTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Hands a push to the app's messaging service as the system does: an intent with FCM's action and the message. */
    private fun deliver(title: String, body: String?): Notification {
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(app, MyFirebaseMessagingService::class.java)
            .putExtra("from", "evnovia").putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body)
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        // Every delivery reads id 1, so a later notice replaces an earlier one and this returns
        // the newest.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
    }

    @Test
    fun leaveApprovalMessageShowsANoticeAndTheApprovalTile() {
        val main = signIn(ZEYNEP, "Zeynep.2025")
        assertEquals(2, main.tiles().size)
        serverUser(ZEYNEP).getAsJsonArray("Units")[0].asJsonObject.getAsJsonArray("Roles").add("IzinOnayAnaSayfa")
        val notice = deliver("İzin", "Onay bekleyen izin talebi var.")
        // A leave-approval message is still posted on the document channel.
        assertEquals("e-icisleri-document", notice.channelId)
        assertEquals("Onay bekleyen izin talebi var.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The tile appears without a pause or resume, so the push itself makes the running home
        // screen fetch the roles again.
        waitFor("approval tile") { main.tiles().contains("İZİN ONAY") }
        // A null body still yields a notice, titled from the message's title.
        val bare = deliver("Evrak", null)
        assertEquals("Evrak", bare.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun tapOnTheNoticeReachesItsReceiver() {
        signIn(ZEYNEP, "Zeynep.2025")
        val tap = deliver("Evrak", "Yeni bir evrakınız var.").contentIntent
        val out = ByteArrayOutputStream()
        val console = System.out
        // The receiver's only visible effect here is a line on standard output, so output goes to
        // an autoflushing buffer while the tap is sent.
        System.setOut(PrintStream(out, true))
        try {
            tap.send()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // Restored in finally so a failing send does not leave later tests writing into the
            // buffer.
            System.setOut(console)
        }
        // The captured text doubles as the assertion message, so a failure shows what was actually
        // printed.
        assertTrue(out.toString(), out.toString().contains("intent = Intent { act=notification_action"))
    }
}
