/*
 * Builds and posts a system notification from a push message's title and body. Tapping it sends a
 * broadcast with action "notification_action" to NotificationOnClickReceiver, and the notification
 * then dismisses itself.
 */
package tr.gov.evnovia.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import tr.gov.evnovia.R

object NotificationHelper {
    fun displayNotification(context: Context?, notification: RemoteMessage.Notification) {
        val intent = Intent(context, NotificationOnClickReceiver::class.java)
        intent.action = "notification_action"
        val pendingIntent: PendingIntent
        // Android 12 and later require each PendingIntent to declare its mutability, so that
        // branch passes FLAG_MUTABLE; older versions use FLAG_UPDATE_CURRENT, which refreshes an
        // existing matching intent.
        pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val builder = NotificationCompat.Builder(context!!, "e-icisleri-document")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        val notificationManager = NotificationManagerCompat.from(context)
        // The fixed id 1 makes each new notification replace the one already shown.
        notificationManager.notify(1, builder.build())
    }
}
