/*
 * Both helpers move real time and the main looper's clock together. until checks its condition,
 * then calls sleep(10) and checks again, for up to 15 s. sleep alternates 5 ms of looper clock
 * with 5 ms of real sleep, then idles once to run whatever is due.
 */
package com.lantenex.android.dti;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits in real time for the app's threads, running the main looper and its clock as it goes. */
public final class Idle {

	private Idle() {
	}

	/**
	 * After 15 s of real time it throws AssertionError, so the test fails instead of hanging.
	 */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(10);
		}
	}

	public static void sleep(long millis) {
		long end = System.currentTimeMillis() + millis;
		// A do-while, so even sleep(0) takes one 5 ms step before the final idle.
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
