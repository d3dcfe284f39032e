/*
 * Tests ControllerActivity under Robolectric. Built from a VIEW link, it starts PlayerActivity for
 * a result, and finishPlayer fakes the player's ending by stopping the controller, delivering a
 * result and resuming it. The result's message and position decide whether a centre tap from tap
 * starts the player again or does nothing. shownText reads the text of the overlay fragment with a
 * given tag. LINK is also used by PlayerActivityTest.
 */
package com.lantenex.android.dti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantenex.android.dti.notif.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {

	/**
	 * The first test expects the player to receive this link with its scheme turned into http.
	 */
	static final Intent LINK = new Intent(Intent.ACTION_VIEW, Uri.parse("dtihls://media-server.example/movie.m3u8"));

	/**
	 * Each test gets a fresh activity that is already set up, so the player start is already
	 * queued when the test begins.
	 */
	private final ActivityController<ControllerActivity> controller =
			Robolectric.buildActivity(ControllerActivity.class, LINK).setup();
	private final ControllerActivity activity = controller.get();

	@Test
	public void linkStartsThePlayerAndItsResultDecidesWhatShowsAndWhatATapDoes() {
		IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PlayerActivity.class.getName(), player.intent.getComponent().getClassName());
		assertEquals("http://media-server.example/movie.m3u8", player.intent.getStringExtra(Dti.INTENT_URL_EXTRA));
		// -1: the first start has no resume point.
		assertEquals(-1, player.intent.getIntExtra(Dti.INTENT_POSITION_EXTRA, 0));

		// a plain exit keeps the position, and a tap starts the player there again
		finishPlayer(player, Activity.RESULT_OK, result(Dti.MESSAGE_NONE, 5000));
		tap(activity);
		player = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(5000, player.intent.getIntExtra(Dti.INTENT_POSITION_EXTRA, 0));

		// a message shows its text, and a tap then starts nothing
		finishPlayer(player, Activity.RESULT_OK, result(Dti.MESSAGE_PROVISIONING_ERROR, -1));
		assertEquals(activity.getString(R.string.player_error_provisioning_text), shownText(activity, Dti.FRAGMENT_MESSAGE_TAG));
		tap(activity);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void cancelledPlayerFinishesTheController() {
		// A cancelled result with no intent makes the controller finish instead of showing
		// anything.
		finishPlayer(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationFromTheServerShowsOverTheControllerAndServiceClosingCanBeClosed() throws Exception {
		// false picks the non-legacy server, and ANNOUNCING starts it with an announcement active,
		// so the first overlay expected is the announcement's.
		MediaServer server = MediaServers.start(false, MediaServers.ANNOUNCING);
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		try {
			String announcement = activity.getString(R.string.notification_passenger_announcement);
			// Idle.until polls in real time while running the main looper, as the notification
			// comes over the network.
			Idle.until(() -> announcement.equals(shownText(activity, Dti.FRAGMENT_NOTIFICATION_TAG)));

			// The flight-phase message sent here is followed by the service-closing text, whose
			// overlay is expected to offer a Close button.
			server.send("{\"notificationType\":\"FlightPhase\",\"notificationData\":{\"m_flight_phase\":4}}");
			String closing = activity.getString(R.string.notification_service_closing);
			Idle.until(() -> closing.equals(shownText(activity, Dti.FRAGMENT_NOTIFICATION_TAG)));
			Fragment overlay = activity.getSupportFragmentManager().findFragmentByTag(Dti.FRAGMENT_NOTIFICATION_TAG);
			Button close = (Button) overlay.getView().findViewById(R.id.info_button_id);
			assertEquals(activity.getString(R.string.close), close.getText().toString());
			close.performClick();
			// Closing removes the overlay fragment, so shownText finds none and returns null.
			assertNull(shownText(activity, Dti.FRAGMENT_NOTIFICATION_TAG));
		} finally {
			service.destroy();
			server.stop();
		}
	}

	private void finishPlayer(IntentForResult player, int resultCode, Intent data) {
		// The controller is stopped while the player runs and only gets the result before restart
		// and resume, the order a returning activity sees. Idle.sleep(0) then runs what the result
		// handling posted.
		controller.pause().stop();
		shadowOf(activity).receiveResult(player.intent, resultCode, data);
		controller.restart().resume();
		Idle.sleep(0);
	}

	/**
	 * A player result as the controller reads it: a message code, -1 for no notification, and a
	 * position.
	 */
	static Intent result(int message, int position) {
		return new Intent().putExtra(Dti.INTENT_MESSAGE_EXTRA, message)
				.putExtra(Dti.INTENT_NOTIFICATION_EXTRA, -1)
				.putExtra(Dti.INTENT_POSITION_EXTRA, position);
	}

	/** A finger's tap at the centre of the screen, through the activity's window. */
	static void tap(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the click, and any start it posts, run before the caller checks.
		Idle.sleep(0);
	}

	static String shownText(ControllerActivity activity, String tag) {
		Fragment overlay = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Null when no fragment carries the tag; otherwise the text of its info_text_textview_id
		// view.
		return overlay == null ? null
				: ((TextView) overlay.getView().findViewById(R.id.info_text_textview_id)).getText().toString();
	}
}
