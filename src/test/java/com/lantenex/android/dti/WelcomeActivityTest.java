/*
 * Runs WelcomeActivity through its splash and its link test. The splash fragment must lie over the
 * welcome panel, opaque and the same size, until the main thread removes it no earlier than
 * SPLASH_MIN_TIME_MILLIS after creation. The panel's button stays disabled while a test runs. With
 * nothing listening on WISE_PORT it offers a retry; with a local ServerSocket on that port a retry
 * reports success, and the next click opens WISE_URL.
 */
package com.lantenex.android.dti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void panelTellsTheLinkTestsResultAndItsButtonRetriesOrOpensThePortal() throws Exception {
		// a warm host, as on a device: a cold sandbox's first activity takes longer than the splash's 2 s
		Robolectric.buildActivity(Activity.class).setup();
		long created = System.currentTimeMillis();
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// the splash covers the panel for its first 2 s: it lies over it, opaque and as large
		Fragment splashScreen = activity.getSupportFragmentManager().findFragmentByTag(Dti.FRAGMENT_SPLASH_TAG);
		assertNotNull(splashScreen);
		View splash = splashScreen.getView();
		View panel = activity.getSupportFragmentManager().findFragmentByTag(Dti.FRAGMENT_WELCOME_TAG).getView();
		ViewGroup content = (ViewGroup) panel.getParent();
		// A higher index is drawn later, so the splash is in front of the panel.
		assertTrue(content.indexOfChild(splash) > content.indexOfChild(panel));
		// (the support library wraps a fragment's view in a frame)
		assertEquals(PixelFormat.OPAQUE, ((ViewGroup) splash).getChildAt(0).getBackground().getOpacity());
		assertTrue(panel.getWidth() > 0 && splash.getWidth() == panel.getWidth() && splash.getHeight() == panel.getHeight());
		// its timer hands the removal to the main thread: once it has fired, nothing was committed from elsewhere
		Thread.sleep(Math.max(0, created + Dti.SPLASH_MIN_TIME_MILLIS + 300 - System.currentTimeMillis()));
		// false: nothing was left pending for the main thread to run.
		assertFalse(activity.getSupportFragmentManager().executePendingTransactions());
		TextView title = activity.findViewById(R.id.info_title_textview_id);
		TextView text = activity.findViewById(R.id.info_text_textview_id);
		Button button = activity.findViewById(R.id.info_button_id);

		// nothing listens on the media server's port
		Idle.until(button::isEnabled);
		assertEquals(activity.getString(R.string.welcome_title_text), title.getText().toString());
		assertEquals(activity.getString(R.string.welcome_error_message_text), text.getText().toString());
		assertEquals(activity.getString(R.string.welcome_error_button_text), button.getText().toString());

		// The socket never accepts; a connection can still complete into its backlog of 1.
		try (ServerSocket server = new ServerSocket(Dti.WISE_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
			button.performClick();
			// The button text is empty while the retry runs, until the button is enabled again.
			assertEquals("", button.getText().toString());
			Idle.until(button::isEnabled);
			assertEquals(activity.getString(R.string.welcome_success_message_text), text.getText().toString());
			assertEquals(activity.getString(R.string.welcome_success_button_text), button.getText().toString());

			button.performClick();
			// After success, the click starts a VIEW intent for WISE_URL.
			Intent portal = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, portal.getAction());
			assertEquals(Uri.parse(Dti.WISE_URL), portal.getData());
		}
		// The splash can still be up if the test got here quickly; the final check confirms it
		// left no sooner than SPLASH_MIN_TIME_MILLIS after creation.
		Idle.until(() -> activity.getSupportFragmentManager().findFragmentByTag(Dti.FRAGMENT_SPLASH_TAG) == null);
		assertTrue(System.currentTimeMillis() - created >= Dti.SPLASH_MIN_TIME_MILLIS);
	}
}
