/*
 * Stand-in for the request type of koush's Socket.IO client, which no registry serves: it carries
 * the server address and the namespace to SocketIOClient.connect.
 */
package com.koushikdutta.http;

public class AsyncHttpClient {

	public static class SocketIORequest {
		private final String uri;
		private final String endpoint;

		public SocketIORequest(String uri, String endpoint) {
			this.uri = uri;
			this.endpoint = endpoint;
		}

		public String getUri() {
			return uri;
		}

		public String getEndpoint() {
			return endpoint;
		}
	}
}
