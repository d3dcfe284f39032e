/*
 * Robolectric tests of NotificationService's reconnect schedule and of its sticky broadcasts. The
 * first test binds a bare socket on the service's port, logs each request path and drops the
 * connection. It then moves the main looper's clock by hand. The helpers share that path list, and
 * each one relies on the attempts already logged. The second test drives a MediaServer and reads
 * the current sticky intent through registerReceiver with a null receiver.
 */
package com.lantenex.android.dti.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.lantenex.android.dti.Idle;
import com.lantenex.android.dti.MediaServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final IntentFilter filter = new IntentFilter(NotificationService.ACTION);

	/**
	 * Traced through the loop: /ws? comes at once, then /socket.io/ 20 ms after it fails, /ws? 40
	 * ms later, /socket.io/ 20 ms later, and /ws? 80 ms later. That makes five attempts: the
	 * legacy retry stays at 20 ms while the delay before each normal retry doubles.
	 */
	@Test
	public void whileTheServerIsDownItAlternatesNormalAndLegacyWithADoublingBackOff() throws Exception {
		// a server that takes each connection, notes the path it asks for, and drops it
		List<String> paths = new CopyOnWriteArrayList<String>();
		try (ServerSocket server = new ServerSocket(1337, 50, InetAddress.getByName("127.0.0.1"))) {
			Thread dropper = new Thread(() -> {
				while (true) {
					try (Socket client = server.accept()) {
						// Token 1 of the request line is the path with its query. Any exception
						// ends the thread, such as accept failing once the try closes the server
						// socket.
						paths.add(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine().split(" ")[1]);
					} catch (Exception e) {
						return;
					}
				}
			});
			dropper.start();
			ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
			awaitAttempt(paths, 1, "/ws?");
			for (int delay : new int[] {40, 80}) {
				retriesAfter(paths, 20, "/socket.io/");
				retriesAfter(paths, delay, "/ws?");
			}
			service.destroy();
		}
	}

	/** Nothing is tried before delay ms of the app's clock have passed, and then the next attempt comes. */
	private static void retriesAfter(List<String> paths, int delay, String path) throws InterruptedException {
		int attempts = paths.size();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Waits up to 10 s of real time for the retry to be posted. idle runs only tasks that are
		// already due, so a task timed past the app's uptime is the pending retry.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			looper.idle();
			if (looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()) {
				break; // the retry is scheduled
			}
			Thread.sleep(5);
		}
		// With delay 40: after 39 ms no new path may appear, and the last 1 ms makes the retry
		// due. That pins the retry to exactly 40 ms, because nothing moved the clock between its
		// posting and here.
		looper.idleFor(Duration.ofMillis(delay - 1));
		settle();
		assertEquals(attempts, paths.size());
		looper.idleFor(Duration.ofMillis(1));
		awaitAttempt(paths, attempts + 1, path);
	}

	private static void awaitAttempt(List<String> paths, int count, String path) {
		long end = System.currentTimeMillis() + 10000;
		while (paths.size() < count && System.currentTimeMillis() < end) {
			settle();
		}
		assertTrue(paths.toString(), paths.size() == count && paths.get(count - 1).startsWith(path));
		settle();
	}

	/** Lets the app's threads run for a while without moving its clock. */
	private static void settle() {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void rebroadcastsEachChangeAsAStickyIntentAndNoneOnDestroy() throws Exception {
		MediaServer server = MediaServers.start(false, MediaServers.ANNOUNCING);
		try {
			ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
			Idle.until(() -> sticky() == NotificationTypes.PASSENGER_ANNOUNCEMENT);
			assertEquals("Notification: 3 - PASSENGER_ANNOUNCEMENT",
					app.registerReceiver(null, filter).getStringExtra("message"));

			server.send("{\"notificationType\":\"Decompression\",\"notificationData\":{\"m_decompression\":true}}");
			Idle.until(() -> sticky() == NotificationTypes.DECOMPRESSION);

			List<Integer> received = new CopyOnWriteArrayList<Integer>();
			// Registering for a sticky action hands the receiver the current sticky intent. The
			// list is therefore cleared after that delivery, which leaves only what destroy sends.
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					received.add(intent.getIntExtra("notification", -2));
				}
			}, filter);
			Idle.sleep(0);
			received.clear();
			service.destroy();
			Idle.sleep(0);
			assertEquals(List.of(NotificationTypes.NOTIFICATION_NONE), received);
		} finally {
			server.stop();
		}
	}

	private int sticky() {
		Intent intent = app.registerReceiver(null, filter);
		// -2 marks that there is no sticky intent yet, or that the intent has no notification
		// extra.
		return intent == null ? -2 : intent.getIntExtra("notification", -2);
	}
}
