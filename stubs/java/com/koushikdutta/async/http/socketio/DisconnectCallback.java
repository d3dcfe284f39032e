/*
 * Stand-in for DisconnectCallback of koush's Socket.IO client, which no registry serves; see SocketIOClient.
 */
package com.koushikdutta.async.http.socketio;

public interface DisconnectCallback {
	void onDisconnect(Exception e);
}
