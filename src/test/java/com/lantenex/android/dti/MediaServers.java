/*
 * Writes the given status JSON to a temporary file and starts a MediaServer on it, legacy or not.
 * NOTHING_ACTIVE and ANNOUNCING are the statuses the tests start from and differ only in PAVA.
 */
package com.lantenex.android.dti;

import java.io.File;
import java.nio.file.Files;

import mediaserver.MediaServer;

/** Starts the media server stand-in in-process, with the given initial state. */
public final class MediaServers {

	public static final String NOTHING_ACTIVE =
			"{\"portalEnabled\":true,\"PAVA\":false,\"decompression\":false,\"portalClosing\":false}";
	public static final String ANNOUNCING =
			"{\"portalEnabled\":true,\"PAVA\":true,\"decompression\":false,\"portalClosing\":false}";

	private MediaServers() {
	}

	public static MediaServer start(boolean legacy, String status) throws Exception {
		File file = File.createTempFile("server-status", ".json");
		// The file is removed when the JVM exits, not when the server stops.
		file.deleteOnExit();
		Files.write(file.toPath(), status.getBytes("UTF-8"));
		MediaServer server = new MediaServer(legacy, file.toPath());
		server.start();
		return server;
	}
}
