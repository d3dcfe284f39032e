/*
 * Stand-in for the android-websockets WebSocket client, which no registry serves. It hands the
 * calls that NormalNotificationManager makes on to Java-WebSocket's client. The listener is called
 * on the client's own read thread, as the original does.
 */
package com.codebutler.android_websockets;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

public class WebSocketClient {

	public interface Listener {
		void onConnect();
		void onMessage(String message);
		void onMessage(byte[] data);
		void onDisconnect(int code, String reason);
		void onError(Exception error);
	}

	private final org.java_websocket.client.WebSocketClient client;

	/**
	 * extraHeaders is ignored, so no extra header reaches the handshake. android-websockets, by
	 * contrast, sends each one.
	 */
	public WebSocketClient(URI uri, final Listener listener, List<?> extraHeaders) {
		client = new org.java_websocket.client.WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				listener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				listener.onError(ex);
			}
		};
	}

	public void connect() {
		client.connect();
	}

	public void disconnect() {
		client.close();
	}

	public boolean isConnected() {
		return client.isOpen();
	}
}
