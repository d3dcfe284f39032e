/*
 * Tests NormalNotificationManager's flags, fed either by a non-legacy MediaServer or by calling
 * onMessage, onConnect and setNotification directly. Messages are JSON with a notificationType and
 * an optional notificationData, built by message and phase. getActiveNotification gives the
 * lowest-numbered set type, as the last test shows. Recorder counts changes and logs events such
 * as connect and error.
 */
package com.lantenex.android.dti.notif;

import static org.junit.Assert.assertEquals;

import com.lantenex.android.dti.Idle;
import com.lantenex.android.dti.MediaServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class NormalNotificationManagerTest {

	private static final String PAVA_ON = message("PAVA", "{\"m_is_announcing\":true}");
	private static final String DECOMPRESSION_ON = message("Decompression", "{\"m_decompression\":true}");

	private final NormalNotificationManager manager = new NormalNotificationManager(RuntimeEnvironment.getApplication());
	private final Recorder recorder = new Recorder(manager);

	private static String message(String type, String data) {
		// With data null the notificationData key is left out, as in the two Wise status messages
		// here.
		return "{\"notificationType\":\"" + type + "\"" + (data == null ? "" : ",\"notificationData\":" + data) + "}";
	}

	private static String phase(int phase) {
		return message("FlightPhase", "{\"m_flight_phase\":" + phase + "}");
	}

	@Test
	public void initialStateComesByPostAndMessagesSetTheFlags() throws Exception {
		MediaServer server = MediaServers.start(false, MediaServers.ANNOUNCING);
		try {
			manager.connect();
			// The first change is the initial state the manager posts for after connecting, here
			// ANNOUNCING.
			Idle.until(() -> recorder.changes == 1);
			assertEquals(List.of("connect"), recorder.events);
			assertEquals(NotificationTypes.PASSENGER_ANNOUNCEMENT, manager.getActiveNotification());

			assertEquals(NotificationTypes.DECOMPRESSION, send(server, DECOMPRESSION_ON));
			// A closing flight phase while decompression is on still shows decompression, which
			// wins over closing.
			assertEquals(NotificationTypes.DECOMPRESSION, send(server, phase(NormalNotificationManager.NOTIFICATION_DATA_FLIGHT_CLOSING)));
			// With decompression off, the closing set by the phase shows.
			assertEquals(NotificationTypes.SERVICE_CLOSING, send(server, message("Decompression", "{\"m_decompression\":false}")));
			// An open phase clears closing; the announcement from the initial state is still set.
			assertEquals(NotificationTypes.PASSENGER_ANNOUNCEMENT, send(server, phase(NormalNotificationManager.NOTIFICATION_DATA_FLIGHT_OPEN)));
			assertEquals(NotificationTypes.NOTIFICATION_NONE, send(server, message("PAVA", "{\"m_is_announcing\":false}")));
			// WiseStatusUnavailable sets the disabled flag, and WiseStatusAvailable then clears
			// it.
			assertEquals(NotificationTypes.SERVICE_DISABLED, send(server, message("WiseStatusUnavailable", null)));
			assertEquals(NotificationTypes.NOTIFICATION_NONE, send(server, message("WiseStatusAvailable", null)));
		} finally {
			manager.disconnect();
			server.stop();
		}
	}

	private int send(MediaServer server, String message) {
		int changes = recorder.changes;
		server.send(message);
		Idle.until(() -> recorder.changes > changes);
		return manager.getActiveNotification();
	}

	@Test
	public void closedFlightAndDisabledPortalClearTheOtherFlags() throws Exception {
		manager.onMessage(PAVA_ON);
		manager.onMessage(DECOMPRESSION_ON);
		// A closed flight sets disabled and clears announcement and decompression, so after the
		// open phase nothing is left.
		manager.onMessage(phase(NormalNotificationManager.NOTIFICATION_DATA_FLIGHT_CLOSED));
		assertEquals(NotificationTypes.SERVICE_DISABLED, manager.getActiveNotification());
		manager.onMessage(phase(NormalNotificationManager.NOTIFICATION_DATA_FLIGHT_OPEN));
		assertEquals(NotificationTypes.NOTIFICATION_NONE, manager.getActiveNotification());

		MediaServer server = MediaServers.start(false,
				"{\"portalEnabled\":false,\"PAVA\":false,\"decompression\":false,\"portalClosing\":false}");
		try {
			manager.onMessage(PAVA_ON);
			// onConnect reads the server's initial state; portalEnabled false sets disabled and,
			// as a closed phase does, clears the announcement set just before.
			manager.onConnect();
			assertEquals(NotificationTypes.SERVICE_DISABLED, manager.getActiveNotification());
			manager.onMessage(phase(NormalNotificationManager.NOTIFICATION_DATA_FLIGHT_OPEN));
			assertEquals(NotificationTypes.NOTIFICATION_NONE, manager.getActiveNotification());
		} finally {
			server.stop();
		}
	}

	@Test
	public void badMessageOrMissingPhaseReportsAnErrorAndKeepsTheFlags() {
		manager.onMessage(PAVA_ON);
		manager.onMessage("not json");
		// A FlightPhase without m_flight_phase is reported as an error, like unreadable JSON, and
		// neither changes the flags.
		manager.onMessage(message("FlightPhase", "{}"));
		assertEquals(List.of("error", "error"), recorder.events);
		assertEquals(NotificationTypes.PASSENGER_ANNOUNCEMENT, manager.getActiveNotification());
	}

	@Test
	public void callbacksAfterDisconnectStaySilent() {
		manager.onMessage(PAVA_ON);
		int changes = recorder.changes;
		// After disconnect, late message, disconnect and error callbacks change neither the flags
		// nor the recorder.
		manager.disconnect();
		manager.onMessage(DECOMPRESSION_ON);
		manager.onDisconnect(1000, "closed");
		manager.onError(new Exception("late"));
		assertEquals(changes, recorder.changes);
		assertEquals(List.of(), recorder.events);
		assertEquals(NotificationTypes.PASSENGER_ANNOUNCEMENT, manager.getActiveNotification());
	}

	@Test
	public void lowestSetTypeWinsAndOutOfRangeTypesAreIgnored() {
		manager.setNotification(NotificationTypes.PASSENGER_ANNOUNCEMENT, true);
		manager.setNotification(NotificationTypes.DECOMPRESSION, true);
		// NOTIFICATION_LAST + 1 and NOTIFICATION_NONE are outside the settable range and are
		// dropped, so neither can win.
		manager.setNotification(NotificationTypes.NOTIFICATION_LAST + 1, true);
		manager.setNotification(NotificationTypes.NOTIFICATION_NONE, true);
		assertEquals(NotificationTypes.DECOMPRESSION, manager.getActiveNotification());
		// Clearing the winner lets the next set type, the announcement, take over.
		manager.setNotification(NotificationTypes.DECOMPRESSION, false);
		assertEquals(NotificationTypes.PASSENGER_ANNOUNCEMENT, manager.getActiveNotification());
	}
}
