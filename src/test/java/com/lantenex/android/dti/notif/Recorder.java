/*
 * Test double that registers itself as both listeners of a NotificationManager. Connection
 * callbacks append connect, disconnect or error to a synchronized list in arrival order, and each
 * change only increments a counter.
 */
package com.lantenex.android.dti.notif;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records what a notification manager reports. */
class Recorder implements NotificationManager.OnConnectionStatusListener,
		NotificationManager.OnNotificationChangeListener {

	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	volatile int changes;

	Recorder(NotificationManager manager) {
		manager.setOnConnectionStatusListener(this);
		manager.setOnNotificationChangeListener(this);
	}

	public void onConnect(NotificationManager nm) { events.add("connect"); }
	public void onDisconnect(NotificationManager nm) { events.add("disconnect"); }
	public void onError(NotificationManager nm) { events.add("error"); }
	public void onNotificationChange(NotificationManager nm) { changes++; }
}
