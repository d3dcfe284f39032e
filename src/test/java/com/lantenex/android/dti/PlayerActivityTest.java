/*
 * Tests how PlayerActivity ends. Every ending is read from the result it sets before finishing,
 * and assertResult checks it: RESULT_OK, a message, a notification, and for MESSAGE_NONE a
 * position of 0 or more. start builds the activity with AsyncTasks held back so the tests begin
 * behind the licence check, and play also waits until it is playing. The external display state
 * comes from the file named by the hdmi.state.file system property.
 */
package com.lantenex.android.dti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;

import com.lantenex.android.dti.notif.NotificationService;
import com.lantenex.android.dti.notif.NotificationTypes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<PlayerActivity> controller;

	@After
	public void tearDown() {
		System.clearProperty("hdmi.state.file");
	}

	@Test
	public void licenceStandInRefusesSoThePlayerEndsWithTheProvisioningMessage() {
		// With a fixed device identifier the licence check refuses, and the player finishes with
		// the provisioning message.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c81d3e6b705");
		// The player's intent is the one ControllerActivity starts, so it carries the same extras
		// a real run would.
		ControllerActivity launcher = Robolectric.buildActivity(ControllerActivity.class, ControllerActivityTest.LINK).setup().get();
		Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		Idle.until(player::isFinishing);
		assertResult(player, Dti.MESSAGE_PROVISIONING_ERROR, -1);
		// A provisioning error gives -1 as the position.
		assertEquals(-1, shadowOf(player).getResultIntent().getIntExtra(Dti.INTENT_POSITION_EXTRA, 0));
	}

	@Test
	public void behindTheLicenceCheckPlaysFromTheResumePositionAndASeekToTheEndCompletes() throws Exception {
		// 90000 is the resume position; positions read back are around 90, so it goes in as
		// milliseconds and comes back as seconds.
		PlayerActivity player = start("http://media-server.example/movie.m3u8", 90000);
		player.play();
		// the stream has played 2 s when the screen first sees it: positions count from there
		Thread.sleep(2000);
		Idle.until(() -> player.getCurrentPosition() >= 50);
		double position = player.getCurrentPosition();
		// 90 from the resume point, allowing up to 1.5 s beyond it.
		assertTrue(position >= 90 && position < 91.5);
		// The duration is in milliseconds: 600000 for this stream.
		assertEquals(600000, player.getDuration());

		// A seek to half a second before the end finishes the player with MESSAGE_VIDEO_COMPLETE
		// at once, with no idling in between.
		player.seekTo(599500);
		assertResult(player, Dti.MESSAGE_VIDEO_COMPLETE, -1);
	}

	@Test
	public void urlThePlayerCannotOpenEndsWithTheOtherErrorMessage() {
		// The player cannot open an rtsp URL, so it finishes with MESSAGE_OTHER_ERROR.
		PlayerActivity player = start("rtsp://media-server.example/movie.m3u8", -1);
		player.play();
		Idle.until(player::isFinishing);
		assertResult(player, Dti.MESSAGE_OTHER_ERROR, -1);
	}

	@Test
	public void externalDisplayPausesBehindABlackOverlayUntilItIsGone() throws Exception {
		File state = File.createTempFile("hdmi", "state");
		// 0 means no external display; writing 1 later makes the player pause behind the black
		// overlay, and 0 again hides it.
		Files.write(state.toPath(), "0".getBytes());
		System.setProperty("hdmi.state.file", state.getPath());
		PlayerActivity player = play("http://media-server.example/movie.m3u8", -1);
		View overlay = player.findViewById(R.id.player_black_overlay);

		Files.write(state.toPath(), "1".getBytes());
		Idle.until(() -> overlay.getVisibility() == View.VISIBLE);
		assertFalse(player.isPlaying());

		Files.write(state.toPath(), "0".getBytes());
		Idle.until(() -> overlay.getVisibility() == View.GONE);
	}

	@Test
	public void notificationStopAndLostAudioFocusEachEndThePlayerWithItsPosition() {
		PlayerActivity player = play("http://media-server.example/movie.m3u8", -1);
		app.sendBroadcast(new Intent(NotificationService.ACTION).putExtra("notification", NotificationTypes.SERVICE_CLOSING));
		// Runs the broadcast's delivery on the main looper before the result is checked.
		Idle.sleep(0);
		// The notification type comes back in the result, with no message.
		assertResult(player, Dti.MESSAGE_NONE, NotificationTypes.SERVICE_CLOSING);

		player = play("http://media-server.example/movie.m3u8", -1);
		// Stopping the activity ends the player the same way, with its position and no
		// notification.
		controller.pause().stop();
		assertResult(player, Dti.MESSAGE_NONE, -1);

		player = play("http://media-server.example/movie.m3u8", -1);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Permanent loss of audio focus, sent to the listener the player registered, also ends it.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertResult(player, Dti.MESSAGE_NONE, -1);
	}

	/** The player, with its licence check held back: tests begin behind it. */
	private PlayerActivity start(String url, int position) {
		// An executor that drops every task, so no AsyncTask ever runs.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		controller = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
				.putExtra(Dti.INTENT_URL_EXTRA, url).putExtra(Dti.INTENT_POSITION_EXTRA, position)).setup();
		return controller.get();
	}

	private PlayerActivity play(String url, int position) {
		PlayerActivity player = start(url, position);
		player.play();
		Idle.until(player::isPlaying);
		return player;
	}

	private static void assertResult(PlayerActivity player, int message, int notification) {
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		Intent result = shadowOf(player).getResultIntent();
		// The default -2 tells a missing extra apart from -1, which the player sets for none.
		assertEquals(message, result.getIntExtra(Dti.INTENT_MESSAGE_EXTRA, -2));
		assertEquals(notification, result.getIntExtra(Dti.INTENT_NOTIFICATION_EXTRA, -2));
		if (message == Dti.MESSAGE_NONE) {
			assertTrue(result.getIntExtra(Dti.INTENT_POSITION_EXTRA, -1) >= 0);
		}
	}
}
