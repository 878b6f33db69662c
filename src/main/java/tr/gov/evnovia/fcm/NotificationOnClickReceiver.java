/*
 * Handles a broadcast by printing the received intent to standard output and does nothing else
 * with it.
 */
package tr.gov.evnovia.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationOnClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        System.out.println("intent = " + intent);
    }
}
