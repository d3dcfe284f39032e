/*
 * Connects LegacyNotificationManager to a legacy MediaServer that starts with nothing active, then
 * sends named events one at a time and reads the active notification after each. Recorder,
 * listening to the manager, counts changes and logs connect and disconnect. send waits for that
 * count to grow, so each reading follows its event.
 */
package com.lantenex.android.dti.notif;

import static org.junit.Assert.assertEquals;

import com.lantenex.android.dti.Idle;
import com.lantenex.android.dti.MediaServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class LegacyNotificationManagerTest {

	private final LegacyNotificationManager manager = new LegacyNotificationManager();
	private final Recorder recorder = new Recorder(manager);

	@Test
	public void eventsSetTheFlagsAndAServerSideDisconnectClearsThem() throws Exception {
		MediaServer server = MediaServers.start(true, MediaServers.NOTHING_ACTIVE);
		try {
			manager.connect();
			Idle.until(manager::isConnected);
			assertEquals(List.of("connect"), recorder.events);

			assertEquals(NotificationTypes.PASSENGER_ANNOUNCEMENT, send(server, "pavaOn"));
			assertEquals(NotificationTypes.SERVICE_CLOSING, send(server, "portalClosing"));
			assertEquals(NotificationTypes.DECOMPRESSION, send(server, "decompressOn"));
			// Turning decompression off brings back service closing, which is still set.
			assertEquals(NotificationTypes.SERVICE_CLOSING, send(server, "decompressOff"));
			// portalEnabled clears closing and leaves the announcement, which was never turned
			// off.
			assertEquals(NotificationTypes.PASSENGER_ANNOUNCEMENT, send(server, "portalEnabled"));
			assertEquals(NotificationTypes.NOTIFICATION_NONE, send(server, "pavaOff"));
			assertEquals(NotificationTypes.SERVICE_DISABLED, send(server, "portalDisabled"));
		} finally {
			server.stop();
		}
		// Stopping the server closes the link from its side, and the manager must then clear every
		// flag.
		Idle.until(() -> recorder.events.contains("disconnect"));
		assertEquals(NotificationTypes.NOTIFICATION_NONE, manager.getActiveNotification());
	}

	private int send(MediaServer server, String event) {
		int changes = recorder.changes;
		server.send(event);
		Idle.until(() -> recorder.changes > changes);
		return manager.getActiveNotification();
	}
}
