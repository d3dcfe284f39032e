/*
 * Stand-in for ConnectCallback of koush's Socket.IO client, which no registry serves; see SocketIOClient.
 */
package com.koushikdutta.async.http.socketio;

public interface ConnectCallback {
	void onConnectCompleted(Exception ex, SocketIOClient client);
}
