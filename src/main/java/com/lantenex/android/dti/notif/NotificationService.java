/*
 * Runs an Android service that connects a NotificationManager to a message source and republishes
 * the manager's active notification as a sticky broadcast. onCreate starts a normal connection. On
 * each disconnect the connection listener tears everything down, broadcasts NOTIFICATION_NONE,
 * removes the sticky intent, then schedules a reconnect through the Handler, switching between
 * normal and legacy managers. retryDelay is state shared by the listener and the Handler: it is
 * reset on connect and doubled after each failed legacy attempt, up to the cap. onDestroy sets
 * serviceDestroyed so that a reconnect arriving later does nothing.
 */
package com.lantenex.android.dti.notif;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

/**
 * Service that broadcasts DTI notifications.
 * Notifications are sent as intents using {@link #ACTION} as the intent filter
 * and broadcast as sticky broadcast ({@link android.content.Context#sendStickyBroadcast(Intent)}).
 * This service must connect to the message server before notifications can be received.
 * Upon disconnect, the service will try to re-connect using a capped exponential back-off.
 */
public class NotificationService extends Service {
	public static final String TAG = NotificationService.class.getSimpleName();
	public static final String ACTION = "com.lantenex.android.dti.NOTIFICATION";

	public static final int CONNECT_MSG = 0;

	/**
	 * Delays are milliseconds as given to sendEmptyMessageDelayed. Doubling from 20 gives 40, 80,
	 * … 40960; the next step, 81920, is capped to 60000.
	 */
	private static final int MIN_RETRY_DELAY = 20;
	private static final int MAX_RETRY_DELAY = 60000;

	private NotificationManager notificationManager;
	private Intent notificationIntent;

    /**
     * Checked by connect so that a CONNECT_MSG delivered after onDestroy creates no new manager.
     */
    private boolean serviceDestroyed = false;

	/**
	 * Delayed CONNECT_MSG messages land here. connect reads isLegacy when the message is
	 * delivered, so the mode that onDisconnect set before scheduling is the one used.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONNECT_MSG:
				connect(isLegacy);
				break;
			}
		}
	};

	private boolean isLegacy = false;
	/**
	 * Current back-off in ms. It grows only on a failed legacy attempt and returns to
	 * MIN_RETRY_DELAY on any successful connect.
	 */
	private int retryDelay = MIN_RETRY_DELAY;

	NotificationManager.OnConnectionStatusListener connectionListener = new NotificationManager.OnConnectionStatusListener() {
		@Override
		public void onConnect(NotificationManager notificationManager) {
			Log.d(TAG, "connectionListener.onConnect");
			retryDelay = MIN_RETRY_DELAY;
		}

		@Override
		public void onDisconnect(NotificationManager notificationManager) {
			Log.d(TAG, "connectionListener.onDisconnect");

			// Tearing down first removes the old manager, any queued retry and the stale sticky
			// intent before the next attempt is scheduled.
			disconnect();

			// Alternate between normal and legacy connection; back off after
			// each failed legacy attempt.
			if (isLegacy) {
				// Trace: normal fails, legacy is tried after 20 ms; legacy fails, normal is tried
				// after 40 ms; the next legacy failure waits 80 ms, and so on up to 60000.
				isLegacy = false;
				retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY);
				// Removing pending messages before sending keeps at most one reconnect queued.
				handler.removeMessages(CONNECT_MSG);
				handler.sendEmptyMessageDelayed(CONNECT_MSG, retryDelay);
			}
			else {
				isLegacy = true;
				handler.removeMessages(CONNECT_MSG);
				handler.sendEmptyMessageDelayed(CONNECT_MSG, MIN_RETRY_DELAY);
			}
		}

		@Override
		public void onError(NotificationManager notificationManager) {
			Log.d(TAG, "connectionListener.onError");
		}
	};

	NotificationManager.OnNotificationChangeListener notificationListener = new NotificationManager.OnNotificationChangeListener() {
		@Override
		public void onNotificationChange(NotificationManager notificationManager) {
			Log.d(TAG, "notificationManager.onNotificationChange: " +
					notificationManager.getActiveNotification());
			// The int from getActiveNotification becomes the "notification" extra of the
			// broadcast.
			broadcastNotification(notificationManager.getActiveNotification());
		}
	};
	
	/**
	 * Each call builds a fresh manager of the chosen kind and attaches the same two listener
	 * instances, so callbacks from either kind take the same path.
	 */
	private void connect(boolean legacy) {
        if (!serviceDestroyed) {
            Log.d(TAG, "connect: " + (legacy ? "legacy" : "normal"));
            if (legacy)
                notificationManager = new LegacyNotificationManager();
            else
                notificationManager = new NormalNotificationManager(getApplicationContext());
            notificationManager.setOnConnectionStatusListener(connectionListener);
            notificationManager.setOnNotificationChangeListener(notificationListener);
            notificationManager.connect();
        }
	}

	private void disconnect() {
		// Relies on connect having set notificationManager, which onCreate does before any
		// disconnect can happen.
		notificationManager.disconnect();

		handler.removeMessages(CONNECT_MSG);
		// Sending NOTIFICATION_NONE (-1) lets current receivers see the cleared state. The sticky
		// copy is then removed, so receivers registering later get nothing.
		broadcastNotification(NotificationTypes.NOTIFICATION_NONE);
		// Remove obsolete sticky intent
		removeStickyBroadcast(notificationIntent);
	}

	private void broadcastNotification(int notificationId) {
		String notificationName =
				NotificationTypes.getNotificationName(notificationId);
		Log.d(TAG, "broadcastNotification: " + notificationName);

		// Replaced on every broadcast; disconnect removes the sticky broadcast using this latest
		// instance.
		notificationIntent = new Intent(ACTION);
		notificationIntent.putExtra("notification", notificationId);
		notificationIntent.putExtra("message",
				"Notification: " + notificationId + " - " + notificationName);
		sendStickyBroadcast(notificationIntent);
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
        serviceDestroyed = false;
		isLegacy = false;
		// Always starts in normal mode; legacy is tried only after a disconnect.
		connect(isLegacy);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
        // Set before disconnect, so a reconnect message that is still delivered finds the flag and
        // returns.
        serviceDestroyed = true;
		disconnect();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind: " + intent);
		// Returning null means clients can start this service but cannot bind to it.
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind: " + intent);
		return super.onUnbind(intent);
	}

}
