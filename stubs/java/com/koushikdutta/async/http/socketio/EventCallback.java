/*
 * Stand-in for EventCallback of koush's Socket.IO client, which no registry serves; see SocketIOClient.
 */
package com.koushikdutta.async.http.socketio;

import org.json.JSONArray;

public interface EventCallback {
	void onEvent(String event, JSONArray arguments, Acknowledge acknowledge);
}
