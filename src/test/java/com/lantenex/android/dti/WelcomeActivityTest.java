package com.lantenex.android.dti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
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
		long created = System.currentTimeMillis();
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// the splash covers the panel for its first 2 s
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(Dti.FRAGMENT_SPLASH_TAG) != null
				|| System.currentTimeMillis() - created >= Dti.SPLASH_MIN_TIME_MILLIS);
		TextView title = activity.findViewById(R.id.info_title_textview_id);
		TextView text = activity.findViewById(R.id.info_text_textview_id);
		Button button = activity.findViewById(R.id.info_button_id);

		// nothing listens on the media server's port
		Idle.until(button::isEnabled);
		assertEquals(activity.getString(R.string.welcome_title_text), title.getText().toString());
		assertEquals(activity.getString(R.string.welcome_error_message_text), text.getText().toString());
		assertEquals(activity.getString(R.string.welcome_error_button_text), button.getText().toString());

		try (ServerSocket server = new ServerSocket(Dti.WISE_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
			button.performClick();
			assertEquals("", button.getText().toString());
			Idle.until(button::isEnabled);
			assertEquals(activity.getString(R.string.welcome_success_message_text), text.getText().toString());
			assertEquals(activity.getString(R.string.welcome_success_button_text), button.getText().toString());

			button.performClick();
			Intent portal = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, portal.getAction());
			assertEquals(Uri.parse(Dti.WISE_URL), portal.getData());
		}
		Idle.until(() -> activity.getSupportFragmentManager().findFragmentByTag(Dti.FRAGMENT_SPLASH_TAG) == null);
		assertTrue(System.currentTimeMillis() - created >= Dti.SPLASH_MIN_TIME_MILLIS);
	}
}
