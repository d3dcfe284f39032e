/*
 * Stand-in for ErrorCallback of koush's Socket.IO client, which no registry serves; see SocketIOClient.
 */
package com.koushikdutta.async.http.socketio;

public interface ErrorCallback {
	void onError(String error);
}
