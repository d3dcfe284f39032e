/*
 * Keeps the notification flags in step with a WebSocket at Dti.getWsUri(context). When the socket
 * connects, the flags are cleared, the starting state is fetched by an HTTP POST to
 * Dti.WS_INIT_URI, and handleInitialState applies it. After that, each text or binary message is
 * parsed as JSON, and handleEvent routes it to the flight phase, announcement, decompression or
 * status handling. Errors and unrequested disconnects clear all flags and notify both listeners.
 * requestDisconnect makes socket callbacks that arrive after disconnect() close the socket again
 * instead of reporting.
 */
package com.lantenex.android.dti.notif;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.lantenex.android.dti.Dti;
import com.codebutler.android_websockets.WebSocketClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class NormalNotificationManager extends NotificationManager
                                          implements WebSocketClient.Listener {

	public static final String TAG = NormalNotificationManager.class.getSimpleName();
	public static final boolean LOG = true;

	// Notification keys
	public static final String NOTIFICATION_TYPE_KEY = "notificationType";
	public static final String NOTIFICATION_DATA_KEY = "notificationData";

	// FlightPhase keys
	public static final String NOTIFICATION_TYPE_FLIGHT_PHASE = "FlightPhase";
	public static final String NOTIFICATION_TYPE_FLIGHT_PHASE_EX = "FlightPhaseEx";
	public static final String NOTIFICATION_DATA_FLIGHT_KEY = "m_flight_phase";
	public static final int NOTIFICATION_DATA_FLIGHT_UNDEFINED = 1;
	public static final int NOTIFICATION_DATA_FLIGHT_CLOSED = 2;
	public static final int NOTIFICATION_DATA_FLIGHT_OPEN = 3;
	public static final int NOTIFICATION_DATA_FLIGHT_CLOSING = 4;

	// Decompression keys
	public static final String NOTIFICATION_TYPE_DECOMPRESSION = "Decompression";
	public static final String NOTIFICATION_DATA_DECOMPRESSION_KEY = "m_decompression";

	// PAVA keys
	public static final String NOTIFICATION_TYPE_PAVA = "PAVA";
	public static final String NOTIFICATION_DATA_PAVA_KEY = "m_is_announcing";
	public static final String NOTIFICATION_DATA_PAVA_AUDIO_KEY = "m_audio";
	public static final String NOTIFICATION_DATA_PAVA_VIDEO_KEY = "m_video";
	
	// WiseStatus keys
	public static final String NOTIFICATION_TYPE_STATUS_UNAVAILABLE = "WiseStatusUnavailable";
	public static final String NOTIFICATION_TYPE_STATUS_AVAILABLE = "WiseStatusAvailable";

	// Init state keys
	public static final String INIT_PAVA_KEY = "PAVA";
	public static final String INIT_DECOMPRESSION_KEY = "decompression";
	public static final String INIT_PORTAL_KEY = "portalEnabled";
	public static final String INIT_CLOSING_KEY = "portalClosing";

	private WebSocketClient wsClient;
	private Context context;
	/**
	 * Set by disconnect and reset by connect. While it is true, onConnect, onMessage and onError
	 * call disconnect again, and onDisconnect stays silent.
	 */
	private boolean requestDisconnect = false;
	
	public NormalNotificationManager(Context c) {
		context = c;
	}

	@Override
	public void connect() {
		// Reset before the check, so a reconnect after disconnect() is reported normally even when
		// the old client is still connected and is kept.
		requestDisconnect = false;
		if (!isConnected()) {
			wsClient = new WebSocketClient(URI.create(Dti.getWsUri(context)), this, null);
			wsClient.connect();
		}
	}

	@Override
	public void disconnect() {
		requestDisconnect = true;
		
		// Listeners are dropped before closing, so no callback from this shutdown reaches them.
		statusListener = null;
		changeListener = null;
		
		if (wsClient != null) {
			wsClient.disconnect();
		}
	}

	@Override
	public boolean isConnected() {
		return (wsClient != null && wsClient.isConnected());
	}

	@Override
	public void onConnect() {
		if (requestDisconnect) {
			disconnect();
		}
		else {
			if (statusListener != null)
				statusListener.onConnect(this);
			clearNotifications();
			// Fetched here, after the flags are cleared, so the initial state starts from nothing.
			// The request blocks whichever thread delivers onConnect until the reply has been
			// read.
			getInitState();
		}
	}
	
	@Override
	public void onMessage(String message) {
		if (requestDisconnect) {
			disconnect();
		}
		else {
			try {
				JSONObject normalizedJson = new JSONObject(message);
				handleEvent(normalizedJson);
			}
			catch (JSONException e) {
				Log.e(TAG, "onMessage JSONException: " + message);
				e.printStackTrace();
				if (statusListener != null)
					statusListener.onError(this);
			}
		}
	}
	
	@Override
	public void onMessage(byte[] data) {
		// The bytes are decoded with the platform default charset and then take the text path.
		onMessage(new String(data));
	}

	@Override
	public void onDisconnect(int code, String reason) {
		if (requestDisconnect == false) {
			if (statusListener != null)
				statusListener.onDisconnect(this);
			clearNotifications();
			
			if (changeListener != null)
				changeListener.onNotificationChange(this);
		}
	}

	@Override
	public void onError(Exception error) {
		if (requestDisconnect) {
			disconnect();
		}
		else {
			// A failure while the socket still reports connected counts as an error; otherwise it
			// is reported as a disconnect. Either way all flags are cleared and the change
			// listener is told.
			if (isConnected()) {
				if (statusListener != null)
					statusListener.onError(this);
			}
			else {
				if (statusListener != null)
					statusListener.onDisconnect(this);
			}
			clearNotifications();
			
			if (changeListener != null)
				changeListener.onNotificationChange(this);
		}
	}
	
	private void handleEvent(JSONObject notification) {
		try {
			// getString throws when the type is missing. That skips the change listener and
			// reports an error instead.
			String type = notification.getString(NOTIFICATION_TYPE_KEY);
			JSONObject data = notification.optJSONObject(NOTIFICATION_DATA_KEY);
			
			// Messages with a data object carry a flight phase, announcement or decompression
			// value, and those without one are service status changes. For example,
			// {"notificationType":"PAVA","notificationData":{"m_is_announcing":true}} sets
			// PASSENGER_ANNOUNCEMENT. Types not matched here change no flag but still notify.
			if (data != null) {
				if (NOTIFICATION_TYPE_FLIGHT_PHASE.equalsIgnoreCase(type)) {
					int phase = data.getInt(NOTIFICATION_DATA_FLIGHT_KEY);
					handleFlightPhase(phase);
				}
				else if (NOTIFICATION_TYPE_PAVA.equalsIgnoreCase(type)) {
					boolean val = data.getBoolean(NOTIFICATION_DATA_PAVA_KEY);
					handlePava(val);
				}
				else if (NOTIFICATION_TYPE_DECOMPRESSION.equalsIgnoreCase(type)) {
					boolean val = data.getBoolean(NOTIFICATION_DATA_DECOMPRESSION_KEY);
					handleDecompression(val);
				}
			}
			else {
				if (NOTIFICATION_TYPE_STATUS_AVAILABLE.equalsIgnoreCase(type)) {
					setNotification(NotificationTypes.SERVICE_DISABLED, false);
					setNotification(NotificationTypes.SERVICE_CLOSING, false);
				}
				else if (NOTIFICATION_TYPE_STATUS_UNAVAILABLE.equalsIgnoreCase(type)) {
					clearNotifications();
					setNotification(NotificationTypes.SERVICE_DISABLED, true);
				}
			}
			
			if (changeListener != null)
				changeListener.onNotificationChange(this);
		}
		catch (JSONException e) {
			Log.e(TAG, "handleEvent JSONException: " + notification.toString());
			e.printStackTrace();
			if (statusListener != null)
				statusListener.onError(this);
		}
	}
	
	/**
	 * Phase 3 clears only SERVICE_DISABLED and SERVICE_CLOSING and leaves the announcement and
	 * decompression flags as they are. Phase 1 and any value not listed change nothing.
	 */
	private void handleFlightPhase(int phase) {
		switch (phase) {
		case NOTIFICATION_DATA_FLIGHT_OPEN:
			setNotification(NotificationTypes.SERVICE_DISABLED, false);
			setNotification(NotificationTypes.SERVICE_CLOSING, false);
			break;
		case NOTIFICATION_DATA_FLIGHT_CLOSING:
			setNotification(NotificationTypes.SERVICE_CLOSING, true);
			break;
		case NOTIFICATION_DATA_FLIGHT_CLOSED:
			// All flags are cleared so no older flag remains. SERVICE_DISABLED has the lowest
			// index, so it becomes the active notification.
			clearNotifications();
			setNotification(NotificationTypes.SERVICE_DISABLED, true);
			break;
		case NOTIFICATION_DATA_FLIGHT_UNDEFINED:
			break;
		}
	}
	
	private void handlePava(boolean val) {
		if (val) {
			setNotification(NotificationTypes.PASSENGER_ANNOUNCEMENT, true);
		}
		else {
			setNotification(NotificationTypes.PASSENGER_ANNOUNCEMENT, false);
		}
	}
	
	private void handleDecompression(boolean val) {
		if (val) {
			setNotification(NotificationTypes.DECOMPRESSION, true);
		}
		else {
			setNotification(NotificationTypes.DECOMPRESSION, false);
		}
	}

	/**
	 * All four keys must be present as booleans. Every key is read before any flag is touched, so
	 * a failed parse reports onError and leaves the flags as onConnect cleared them. This method
	 * only ever sets flags; it never clears one.
	 */
	private void handleInitialState(JSONObject data) {
		try {
			boolean portalEnabled = data.getBoolean(INIT_PORTAL_KEY);
			boolean isAnnouncing = data.getBoolean(INIT_PAVA_KEY);
			boolean isDecompression = data.getBoolean(INIT_DECOMPRESSION_KEY);
			// value unused, but a missing key still fails the parse
			data.getBoolean(INIT_CLOSING_KEY);
			
			if (!portalEnabled) {
				clearNotifications();
				setNotification(NotificationTypes.SERVICE_DISABLED, true);
			}
			
			if (isAnnouncing) {
				setNotification(NotificationTypes.PASSENGER_ANNOUNCEMENT, true);
			}
			
			if (isDecompression) {
				setNotification(NotificationTypes.DECOMPRESSION, true);
			}
			
			// The change listener is told only when some flag ended up set. For example,
			// portalEnabled true, PAVA false and decompression false give no active notification
			// and no callback.
			int active = getActiveNotification();
			if (NotificationTypes.isValid(active) && changeListener != null)
				changeListener.onNotificationChange(this);
		}
		catch (JSONException e) {
			Log.e(TAG, "handleInitialState JSONException: " + data.toString());
			e.printStackTrace();
			if (statusListener != null)
				statusListener.onError(this);
		}
	}
	
	private void getInitState() {
		// The string given is the user agent. The finally block closes the client on both success
		// and failure.
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("notifications-xhr-init");
		HttpPost httpPost = new HttpPost(Dti.WS_INIT_URI);
		
		String jsonString = null;
		
		try {
			// The POST has no body. An IOException reports onError and leaves jsonString null, so
			// no parse is attempted.
			HttpResponse res = httpClient.execute(httpPost);
			jsonString = readToEnd(res.getEntity().getContent());
		}
		catch (IOException e) {
			Log.e(TAG, "getInitState IOException: failed to get initial notifications state");
			jsonString = null;
			e.printStackTrace();
			if (statusListener != null)
				statusListener.onError(this);
		}
		finally {
			httpClient.close();
		}
		
		if (jsonString != null) {
			try {
				JSONObject normalizedJson = new JSONObject(jsonString);
				handleInitialState(normalizedJson);
			}
			catch (JSONException e) {
				Log.e(TAG, "getInitState JSONException: failed to get initial notifications state");
				e.printStackTrace();
				if (statusListener != null)
					statusListener.onError(this);
			}
		}
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, so an empty stream gives an
	 * empty array. The stream is not closed here.
	 */
	private byte[] readToEndAsArray(InputStream input) throws IOException {
		DataInputStream dis = new DataInputStream(input);
		byte[] stuff = new byte[1024];
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		int read = 0;
		while (( read = dis.read(stuff)) != -1) {
		buff.write(stuff, 0, read);
		}
		
		return buff.toByteArray();
	}
	
	private String readToEnd(InputStream input) throws IOException {
		return new String(readToEndAsArray(input));
	}
	
}
