/*
 * Device stand-in for the kernel switch observer's HDMI observer (a device library that no registry
 * serves). It reads the HDMI switch's state file, whose path the system property hdmi.state.file
 * gives (default: the kernel's hdmi switch state file), and reports each change of its content to
 * the handler on the main thread. It polls as its own thread, from start() until interrupted.
 */
package com.nkahoang.kernelswitchobserver;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HDMIObserver extends Thread {

	private static final long POLL_MILLIS = 200;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile UEventStateChangeHandler changeHandler;

	public HDMIObserver() {
		super("HDMIObserver");
		setDaemon(true);
	}

	public void setOnUEventChangeHandler(UEventStateChangeHandler handler) {
		changeHandler = handler;
	}

	/** The switch's state ("0" unplugged, "1" plugged), or null where there is no switch. */
	public String getCurrentHardwareState() {
		String path = System.getProperty("hdmi.state.file", "/sys/class/switch/hdmi/state");
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void run() {
		String last = getCurrentHardwareState();
		while (true) {
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			final String state = getCurrentHardwareState();
			if (state != null && !state.equals(last)) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (changeHandler != null) {
							changeHandler.OnUEventStateChange(state);
						}
					}
				});
			}
			last = state;
		}
	}
}
