/*
 * Posts a Firebase message's title and body as a local notification on the "e-icisleri-document"
 * channel; tapping it opens LoginActivity and then dismisses the notification.
 */
package tr.gov.evnovia.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import tr.gov.evnovia.R
import tr.gov.evnovia.ui.login.LoginActivity

object NotificationHelper {

    fun displayNotification(context: Context?, notification: RemoteMessage.Notification) {

        val intent = Intent(context, LoginActivity::class.java)
        // A fixed request code with FLAG_CANCEL_CURRENT cancels the previous PendingIntent for
        // this code and replaces it on each call.
        val contentIntent = PendingIntent.getActivity(
            context, 100,
            intent, PendingIntent.FLAG_CANCEL_CURRENT
        )

        // context!! throws when a null context is passed. On Android 8 and later, the channel must
        // already exist or the notification is not shown.
        val notificationBuilder = NotificationCompat.Builder(
            context!!,
            "e-icisleri-document"
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        val notificationManager = NotificationManagerCompat.from(context)
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, notificationBuilder.build())
    }

}
