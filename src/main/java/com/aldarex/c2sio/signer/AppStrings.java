/*
 * Derives the notification channel id, disconnect action and main activity class name by appending
 * fixed suffixes to the caller's package name, and holds the foreground notification id.
 */
package com.aldarex.c2sio.signer;

import android.content.Context;

class AppStrings
{
    /** NotificationId.  */
    public static final int NOTIFICATION_ID = 1001;

    public static String getMainActivityName(Context context)
    {
        return context.getPackageName() + ".MainActivity";
    }

    public static String getDisconnectAction(Context context)
    {
        return context.getPackageName() + ".Disconnect";
    }

    public static String getChannelId(Context context)
    {
        return context.getPackageName() + ".Channel";
    }
}
