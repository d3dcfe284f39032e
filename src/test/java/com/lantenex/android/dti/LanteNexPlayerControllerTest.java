/*
 * Tests LanteNexPlayerController against Player, which records each call and counts reads of its
 * position. advance moves only the main looper's clock, so the controller's polling runs exactly
 * as far as the test says, without real waiting. The tests cover loading and stall detection,
 * seeking held until touch release, and pause and start stopping and resuming polling.
 */
package com.lantenex.android.dti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanteNexPlayerControllerTest {

	/** A player of the test's own: its position is set by the test, its calls are recorded. */
	static class Player implements LanteNexPlayerController.LanteNexPlayerControl {
		double position;
		int polls;
		final List<String> calls = new ArrayList<String>();

		/**
		 * The completion case puts the position at 10.0 against this 10000, so positions are read
		 * as seconds and the duration as milliseconds.
		 */
		public int getDuration() { return 10000; }
		public double getCurrentPosition() { polls++; return position; }
		public boolean isPlaying() { return true; }
		public void play() { calls.add("play"); }
		public void pause() { calls.add("pause"); }
		public void seekTo(int pos) { calls.add("seekTo " + pos); }
		public void isLoading(boolean isLoading) { calls.add("isLoading " + isLoading); }
		public void onComplete() { calls.add("onComplete"); }
		public void onError() { calls.add("onError"); }
	}

	private final Player player = new Player();
	private final LanteNexPlayerController controller = controllerFor(player);

	private static LanteNexPlayerController controllerFor(Player player) {
		LanteNexPlayerController controller = new LanteNexPlayerController(RuntimeEnvironment.getApplication());
		controller.setMediaPlayer(player);
		return controller;
	}

	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void bufferingShowsLoadingAndAStallIsAnErrorBeforeTheEndAndCompletionAtIt() {
		// The position is still 0 at the first poll, which reports loading; moving it to 1.0 ends
		// loading, and 21 s with no further change is taken as a stall: loading again, then
		// onError.
		advance(0);
		player.position = 1.0;
		advance(100);
		advance(21000);
		assertEquals(List.of("isLoading true", "isLoading false", "isLoading true", "onError"), player.calls);
		int polls = player.polls;
		// No more position reads after the error: polling has stopped.
		advance(5000);
		assertEquals(polls, player.polls);

		Player atEnd = new Player();
		atEnd.position = 10.0;
		// A second controller, whose player sits at the end, reports onComplete instead of an
		// error for the same stall.
		controllerFor(atEnd);
		advance(22000);
		assertEquals(List.of("onComplete"), atEnd.calls);
	}

	@Test
	public void seekIsSentOnlyOnTouchRelease() {
		// Only the last seekTo is passed on, and only once ACTION_UP reaches the controller.
		controller.seekTo(4000);
		controller.seekTo(5000);
		assertEquals(List.of(), player.calls);
		long now = SystemClock.uptimeMillis();
		controller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(List.of("seekTo 5000"), player.calls);
	}

	@Test
	public void pauseStopsPollingAndStartResumesIt() {
		player.position = 1.0;
		advance(0);
		controller.pause();
		int polls = player.polls;
		advance(5000);
		assertEquals(polls, player.polls);

		controller.start();
		advance(5000);
		// The player gets pause from the controller's pause, then play from its start.
		assertEquals(List.of("pause", "play"), player.calls.subList(0, 2));
		// polls + 6 pins how many reads the controller makes in the 5 s after start; any change to
		// its polling period breaks this.
		assertEquals(polls + 6, player.polls);
	}
}
