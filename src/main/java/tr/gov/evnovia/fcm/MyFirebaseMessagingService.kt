package tr.gov.evnovia.fcm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import tr.gov.evnovia.util.RxBus

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "MessagingService"
    }

    /**
     * Only messages with a notification payload reach RxBus and the system tray; data-only
     * messages are just logged.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
        }

        /* Check if message contains a notification payload. */
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: ${remoteMessage.notification!!.body}")
        }
        if (remoteMessage.notification != null) {
            // True when the body contains "onay bekleyen izin", ignoring case; a message without a
            // body gives false. This flag travels in NotificationBus.
            val awaitsApproval: Boolean =
                remoteMessage.notification!!.body?.contains("onay bekleyen izin", true) == true
            RxBus.publish(NotificationBus(awaitsApproval))
            NotificationHelper.displayNotification(
                applicationContext,
                remoteMessage.notification!!
            )
        }
    }
}
