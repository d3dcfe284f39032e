/*
 * Stand-in for koush's Socket.IO client, which no registry serves. It hands the calls that
 * LegacyNotificationManager makes on to io.socket's client, over WebSocket only and without its own
 * reconnection (NotificationService does the back-off). Every callback runs through the Handler
 * that the caller passes, in arrival order; an event's listener is looked up when the Handler runs
 * it, so that events which arrive before addListener are not lost.
 */
package com.koushikdutta.async.http.socketio;

import android.os.Handler;

import com.koushikdutta.http.AsyncHttpClient;

import org.json.JSONArray;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

public class SocketIOClient {

	private final Socket socket;
	private final Map<String, EventCallback> listeners = new ConcurrentHashMap<String, EventCallback>();
	private volatile DisconnectCallback disconnectCallback;
	private volatile ErrorCallback errorCallback;
	private boolean connectReported;

	private SocketIOClient(Socket socket) {
		this.socket = socket;
	}

	public static void connect(AsyncHttpClient.SocketIORequest request, final ConnectCallback callback,
			final Handler handler) {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnection = false;
		options.transports = new String[] { "websocket" };
		final SocketIOClient client = new SocketIOClient(
				IO.socket(URI.create(request.getUri() + request.getEndpoint()), options));

		client.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						client.connectReported = true;
						callback.onConnectCompleted(null, client);
					}
				});
			}
		});
		client.socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			@Override
			public void call(final Object... args) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						String error = args.length > 0 ? String.valueOf(args[0]) : "connect error";
						if (!client.connectReported) {
							client.connectReported = true;
							callback.onConnectCompleted(new Exception(error), null);
						} else if (client.errorCallback != null) {
							client.errorCallback.onError(error);
						}
					}
				});
			}
		});
		client.socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			@Override
			public void call(final Object... args) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (client.disconnectCallback != null) {
							client.disconnectCallback.onDisconnect(
									new Exception(args.length > 0 ? String.valueOf(args[0]) : "disconnected"));
						}
					}
				});
			}
		});
		client.socket.onAnyIncoming(new Emitter.Listener() {
			@Override
			public void call(final Object... args) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						String event = String.valueOf(args[0]);
						EventCallback listener = client.listeners.get(event);
						if (listener != null) {
							JSONArray arguments = new JSONArray();
							for (int i = 1; i < args.length; i++) {
								arguments.put(args[i]);
							}
							listener.onEvent(event, arguments, null);
						}
					}
				});
			}
		});
		client.socket.connect();
	}

	public void setDisconnectCallback(DisconnectCallback callback) {
		disconnectCallback = callback;
	}

	public void setErrorCallback(ErrorCallback callback) {
		errorCallback = callback;
	}

	public void addListener(String event, EventCallback callback) {
		// A second listener for the same event replaces the first here, whereas koush's client
		// keeps and calls every listener added.
		listeners.put(event, callback);
	}

	public boolean isConnected() {
		return socket.connected();
	}

	public void disconnect() {
		socket.disconnect();
	}
}
