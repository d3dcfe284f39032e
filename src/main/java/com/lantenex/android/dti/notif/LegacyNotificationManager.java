/*
 * Keeps the notification flags in step with a socket.io channel. connect opens a client on
 * Dti.IO_URI with namespace Dti.IO_NS. On success, connectCallback stores the client and registers
 * this object for disconnects, errors and seven named events. onEvent maps each event name to a
 * flag change and then tells the change listener, while disconnects and errors clear every flag.
 * disconnect drops both listeners before closing, so the onDisconnect that follows reports to no
 * one.
 */
package com.lantenex.android.dti.notif;

import android.os.Handler;

import com.lantenex.android.dti.Dti;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.http.AsyncHttpClient;

import org.json.JSONArray;

public class LegacyNotificationManager extends NotificationManager
                                       implements DisconnectCallback,
                                                  ErrorCallback,
                                                  EventCallback {

	public static final String TAG = LegacyNotificationManager.class.getSimpleName();
	public static final boolean LOG = true;
	
	/**
	 * These event names are used both to register listeners in connectCallback and to match events
	 * in onEvent.
	 */
	private static final String PORTAL_ENABLED = "portalEnabled";
	private static final String PORTAL_DISABLED = "portalDisabled";
	private static final String PORTAL_CLOSING = "portalClosing";
	private static final String DECOMPRESSION_ON = "decompressOn";
	private static final String DECOMPRESSION_OFF = "decompressOff";
	private static final String ANNOUNCEMENT_ON = "pavaOn";
	private static final String ANNOUNCEMENT_OFF = "pavaOff";

	private SocketIOClient ioClient;

	@Override
	public void connect() {
		// No new connection is opened while the stored client reports connected. The Handler is
		// created on the calling thread, so that thread needs a Looper.
		if (!isConnected()) {
			AsyncHttpClient.SocketIORequest request = new AsyncHttpClient.SocketIORequest(Dti.IO_URI, Dti.IO_NS);
			SocketIOClient.connect(request, connectCallback, new Handler());
		}
	}

	@Override
	public void disconnect() {
		statusListener = null;
		changeListener = null;
		if (ioClient != null) {
			ioClient.disconnect();
		}
	}

	@Override
	public boolean isConnected() {
		return (ioClient != null && ioClient.isConnected());
	}

	@Override
	public void onDisconnect(Exception e) {
		// The status listener is told first. The flags are then cleared, so the change listener
		// sees no active notification.
		if (statusListener != null)
			statusListener.onDisconnect(this);
		clearNotifications();
		
		if (changeListener != null)
			changeListener.onNotificationChange(this);
	}

	@Override
	public void onError(String error) {
		if (statusListener != null)
			statusListener.onError(this);
		clearNotifications();
		
		if (changeListener != null)
			changeListener.onNotificationChange(this);
	}

	/**
	 * Only the event name is read; the JSON arguments and the acknowledgement are not used.
	 */
	@Override
	public void onEvent(String eventName, JSONArray jsonArray, Acknowledge acknowledge) {
		// Event names are compared case-insensitively. Enabling clears only SERVICE_DISABLED and
		// SERVICE_CLOSING, while disabling clears all flags and then sets SERVICE_DISABLED. Unknown
		// events change no flag but still notify the change listener.
		if (PORTAL_ENABLED.equalsIgnoreCase(eventName)) {
			setNotification(NotificationTypes.SERVICE_DISABLED, false);
			setNotification(NotificationTypes.SERVICE_CLOSING, false);
		} else if (PORTAL_DISABLED.equalsIgnoreCase(eventName)) {
			clearNotifications();
			setNotification(NotificationTypes.SERVICE_DISABLED, true);
		} else if (PORTAL_CLOSING.equalsIgnoreCase(eventName)) {
			setNotification(NotificationTypes.SERVICE_CLOSING, true);
		} else if (DECOMPRESSION_ON.equalsIgnoreCase(eventName)) {
			setNotification(NotificationTypes.DECOMPRESSION, true);
		} else if (DECOMPRESSION_OFF.equalsIgnoreCase(eventName)) {
			setNotification(NotificationTypes.DECOMPRESSION, false);
		} else if (ANNOUNCEMENT_ON.equalsIgnoreCase(eventName)) {
			setNotification(NotificationTypes.PASSENGER_ANNOUNCEMENT, true);
		} else if (ANNOUNCEMENT_OFF.equalsIgnoreCase(eventName)) {
			setNotification(NotificationTypes.PASSENGER_ANNOUNCEMENT, false);
		}
		
		if (changeListener != null)
			changeListener.onNotificationChange(this);
	}

	private ConnectCallback connectCallback = new ConnectCallback() {
		@Override
		public void onConnectCompleted(Exception ex, SocketIOClient client) {
			// Flags are cleared on every attempt, whatever the outcome, and the change listener is
			// not told.
			clearNotifications();
			if (ex != null) {
				// A failed connect is reported as a disconnect, and ioClient keeps its previous
				// value.
				if (statusListener != null)
					statusListener.onDisconnect(LegacyNotificationManager.this);
			} else {
				if (statusListener != null)
					statusListener.onConnect(LegacyNotificationManager.this);
				// Storing the client ties isConnected to it. Each name registered below must also
				// be matched in onEvent to change a flag.
				ioClient = client;
				ioClient.setDisconnectCallback(LegacyNotificationManager.this);
				ioClient.setErrorCallback(LegacyNotificationManager.this);
				ioClient.addListener(PORTAL_ENABLED, LegacyNotificationManager.this);
				ioClient.addListener(PORTAL_DISABLED, LegacyNotificationManager.this);
				ioClient.addListener(PORTAL_CLOSING, LegacyNotificationManager.this);
				ioClient.addListener(DECOMPRESSION_ON, LegacyNotificationManager.this);
				ioClient.addListener(DECOMPRESSION_OFF, LegacyNotificationManager.this);
				ioClient.addListener(ANNOUNCEMENT_ON, LegacyNotificationManager.this);
				ioClient.addListener(ANNOUNCEMENT_OFF, LegacyNotificationManager.this);
			}
		}
	};
	
}
