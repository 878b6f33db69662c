/*
 * Owns a single SerialConnection and relays its connect, error, data and I/O-failure events to one
 * attached ReaderCallback on the main thread. Events are ignored unless connected is true. While a
 * listener is attached each event is posted to the main looper. Events that find no listener are
 * queued for attach to replay: in mainThreadQueue if the listener left after the post, in
 * pendingMessages otherwise. While connected with no listener the service runs in the foreground
 * with an ongoing notification, which attach and disconnect remove, and connection or I/O errors
 * then make the service close the link itself.
 */
package com.aldarex.c2sio.signer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.aldarex.c2sio.R;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * create notification and queue serial data while activity is not in the foreground
 * use listener binder to communicate with receiving class.
 */
public class SerialService extends Service implements ReaderCallback
{


    private final static String TAG = "SerialService";

    /**
     * Moves listener callbacks onto the main looper, whatever thread the connection reports on.
     */
    private final Handler mainHandler;
    private final IBinder binder;
    /**
     * Events posted while a listener was attached but run after it detached; touched only on the
     * main thread.
     */
    private final Queue<SerialMessage> mainThreadQueue;
    /**
     * Events raised while no listener was attached, added under the instance lock from the
     * connection's threads.
     */
    private final Queue<SerialMessage> pendingMessages;

    /**
     * The open link, null before connect and after disconnect; its name labels the notification.
     */
    private SerialConnection connection;

    private ReaderCallback listener;
    /**
     * Gates every incoming event, since callbacks are ignored unless this is true. Set after
     * connect succeeds and cleared first thing in disconnect.
     */
    private boolean connected;


    /**
     * Creates a new instance of {@link SerialService}.
     */
    public SerialService()
    {
        Log.d(TAG, "Constructor is called.");
        mainHandler = new Handler(Looper.getMainLooper());
        binder = new LocalBinder();
        mainThreadQueue = new LinkedList<>();
        pendingMessages = new LinkedList<>();
    }

    /*
     * Class methods.
     */
    private void cancelNotification()
    {
        Log.d(TAG, "cancelNotification is called.");
        // Leaves the foreground state and removes its notification.
        stopForeground(true);
    }

    private void createNotification()
    {
        Log.d(TAG, "createNotification is called.");
        String channelId = AppStrings.getChannelId(getApplicationContext());

        // Notification channels exist only from API 26; on older versions the channel id is only
        // passed to the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel chan = new NotificationChannel(channelId, "Background service", NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);

            NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
        }

        Intent disconnectIntent = new Intent().setAction(AppStrings.getDisconnectAction(getApplicationContext()));
        // Explicit launcher intent for the main activity, resolved by class name within this
        // package.
        Intent mainActivityIntent = new Intent().setClassName(this, AppStrings.getMainActivityName(getApplicationContext()))
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent.getBroadcast(this, 1, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(this, 1, mainActivityIntent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        builder.setColor(getResources().getColor(R.color.colorPrimary));
        builder.setContentTitle(getApplicationContext().getPackageName());
        // Shows the connected device's name when a connection exists, otherwise a generic text.
        builder.setContentText(connection != null ? "Connected to " + connection.getName() : "Background Service");
        builder.setContentIntent(mainActivityPendingIntent);
        builder.setOngoing(true);
        // Promotes the service to the foreground under the fixed NOTIFICATION_ID that
        // stopForeground later removes.
        startForeground(AppStrings.NOTIFICATION_ID, builder.build());
    }

    /*
     * ReaderCallback
     */
    @Override
    public void onSuccess()
    {
        Log.d(TAG, "onSerialConnect is called.");
        // Events are dropped while not connected, including any raised during or after disconnect.
        if (connected) {
            synchronized (this) {
                if (listener != null) {
                    // The listener is read again on the main thread because detach may have
                    // cleared it between the post and the run; the event then waits in
                    // mainThreadQueue for the next attach.
                    mainHandler.post(() -> {
                        ReaderCallback listener = this.listener;
                        if (listener != null)
                        {
                            listener.onSuccess();
                        } else {
                            mainThreadQueue.add(new SerialMessage(MessageType.Connect, null, null));
                        }
                    });
                } else {
                    // With no listener the event is queued for replay, under the same lock that
                    // attach takes when it installs the listener.
                    pendingMessages.add(new SerialMessage(MessageType.Connect, null, null));
                }
            }
        }
    }

    @Override
    public void onError(Exception e) {
        Log.d(TAG, "onSerialConnectError is called.");
        if (connected) {
            synchronized (this) {
                if (listener != null) {
                    mainHandler.post(() -> {
                        ReaderCallback listener = this.listener;
                        if (listener != null) {
                            listener.onError(e);
                        } else {
                            // No listener can react to the connection error, so the service closes
                            // the link and drops the notification itself; the error stays queued
                            // for a later attach.
                            mainThreadQueue.add(new SerialMessage(MessageType.ConnectError, null, e));
                            cancelNotification();
                            disconnect();
                        }
                    });
                } else {
                    // Same handling as on the main thread: queue the error, then drop the
                    // notification and close the link.
                    pendingMessages.add(new SerialMessage(MessageType.ConnectError, null, e));
                    cancelNotification();
                    disconnect();
                }
            }
        }
    }

    @Override
    public void onData(byte[] data) {
        Log.d(TAG, "onSerialRead is called.");
        if (connected) {
            synchronized (this) {
                if (listener != null) {
                    mainHandler.post(() -> {
                        ReaderCallback listener = this.listener;
                        if (listener != null) {
                            listener.onData(data);
                        } else {
                            mainThreadQueue.add(new SerialMessage(MessageType.Read, data, null));
                        }
                    });
                } else {
                    pendingMessages.add(new SerialMessage(MessageType.Read, data, null));
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        Log.d(TAG, "onSerialIoError is called.");
        if (connected) {
            synchronized (this) {
                if (listener != null) {
                    mainHandler.post(() -> {
                        ReaderCallback listener = this.listener;
                        if (listener != null) {
                            listener.onFailure(e);
                        } else {
                            // No listener can react to the I/O failure, so the service closes the
                            // link itself after queuing it.
                            mainThreadQueue.add(new SerialMessage(MessageType.IoError, null, e));
                            cancelNotification();
                            disconnect();
                        }
                    });
                } else {
                    // Queued for the next attach, then the link is closed without waiting for a
                    // listener.
                    pendingMessages.add(new SerialMessage(MessageType.IoError, null, e));
                    cancelNotification();
                    disconnect();
                }
            }
        }
    }

    /**
     * Attaches the listener and delivers queued messages. Must be called on the main thread.
     * @param listener listener.
     */
    public void attach(ReaderCallback listener) {
        Log.d(TAG, "attach is called.");
        // Rejects other threads with IllegalArgumentException, since mainThreadQueue is only
        // touched on the main thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Log.e(TAG, "IllegalArgumentException. Not in main thread.");
            throw new IllegalArgumentException("Not in main thread.");
        }
        // A listener is present again, so the foreground notification raised by detach is removed.
        cancelNotification();
        // use synchronized() to prevent new items in pendingMessages
        // new items will not be added to mainThreadQueue, because mainLooper.post and attach() run in same thread
        synchronized (this) {
            this.listener = listener;
        }
        // mainThreadQueue goes first: its events were posted before the detach, so they are older
        // than those in pendingMessages, and this order keeps arrival order.
        for (SerialMessage serialMessage : mainThreadQueue) {
            switch (serialMessage.type) {
                case Connect:
                    listener.onSuccess();
                    break;
                case ConnectError:
                    listener.onError(serialMessage.error);
                    break;
                case Read:
                    listener.onData(serialMessage.data);
                    break;
                case IoError:
                    listener.onFailure(serialMessage.error);
                    break;
            }
        }

        for (SerialMessage serialMessage : pendingMessages) {
            switch (serialMessage.type) {
                case Connect:
                    listener.onSuccess();
                    break;
                case ConnectError:
                    listener.onError(serialMessage.error);
                    break;
                case Read:
                    listener.onData(serialMessage.data);
                    break;
                case IoError:
                    listener.onFailure(serialMessage.error);
                    break;
            }
        }
        // Both queues are emptied after the replay, so each queued event reaches one listener.
        mainThreadQueue.clear();
        pendingMessages.clear();
    }

    /**
     * Connect.
     * @param serialConnection conection.
     * @throws IOException ex.
     */
    public void connect(SerialConnection serialConnection) throws IOException {
        Log.d(TAG, "connect is called.");
        // The connection receives this service as its callback; if it throws IOException,
        // connection and connected stay unchanged.
        serialConnection.connect(this);
        connection = serialConnection;
        // Set only after the link call returns, so events reported before that point are dropped.
        connected = true;
    }


    /**
     * Write.
     * @param data data.
     * @throws IOException Exception.
     */
    public void write(byte[] data) throws IOException {
        Log.d(TAG, "write is called.");
        // BleManager catches this IOException and routes a write made after disconnect into its
        // onFailure path.
        if (!connected) {
            Log.e(TAG, "IOException. Not connected.");
            throw new IOException("Not connected.");
        }

        connection.write(data);
    }

    /**
     * Detach.
     */
    public void detach() {
        Log.d(TAG, "detach is called.");
        // The service stays in the foreground only while a connection lives without an attached
        // listener.
        if (connected)
            createNotification();
        // items already in event queue (posted before detach() to mainLooper) will end up in mainThreadQueue
        // items occurring later, will be added directly to pendingMessages
        listener = null;
    }

    /**
     * Disconnect.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect is called.");
        connected = false; // ignore data,error while disconnecting
        cancelNotification();
        // Repeated calls are harmless: the null check skips the link once it has been closed.
        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }

    /*
     * android.app.Service
     */

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind is called.");
        // Every bind returns the same LocalBinder, giving the in-process caller direct access to
        // this instance.
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy is called.");
        cancelNotification();
        // Closes any open link when the system destroys the service.
        disconnect();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand is called.");
        return Service.START_NOT_STICKY; // Do not recreate service
    }

    /**
     * LocalBinder.
     */
    public class LocalBinder extends Binder {
        /**
         * Works only in-process: BleManager casts the binder to this class to reach the service
         * object.
         */
        public SerialService getService() {
            return SerialService.this;
        }
    }

    /**
     * SerialMessage.
     */
    public class SerialMessage
    {
        /**
         * data is set only for Read and error only for ConnectError and IoError; Connect carries
         * neither.
         */
        public MessageType type;
        public byte[] data;
        public Exception error;

        public SerialMessage(MessageType type, byte[] data, Exception error)
        {
            this.type = type;
            this.data = data;
            this.error = error;
        }
    }

    /**
     * MessageType.
     */
    public enum MessageType
    {
        Connect, ConnectError, Read, IoError
    }
}
