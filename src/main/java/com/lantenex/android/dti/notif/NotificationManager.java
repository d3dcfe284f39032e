/*
 * Serves as the base for notification sources. It holds one boolean flag per notification type,
 * indexed by the NotificationTypes values, plus the two listeners that subclasses call directly
 * through package access. setNotification ignores any type that fails NotificationTypes.isValid.
 * getActiveNotification returns the lowest set index, so lower types take priority: with flags 1
 * and 3 set it returns 1, and with none set it returns NOTIFICATION_NONE.
 */
package com.lantenex.android.dti.notif;

public abstract class NotificationManager {

	// one flag per notification type, indexed by type
	boolean[] notifications = new boolean[NotificationTypes.NOTIFICATION_SIZE];
	
	OnConnectionStatusListener statusListener;
	OnNotificationChangeListener changeListener;

	public abstract void connect();
	public abstract void disconnect();
	public abstract boolean isConnected();
	
	public void setNotification(int type, boolean active) {
		if (NotificationTypes.isValid(type)) {
			notifications[type] = active;
		}
	}

	public int getActiveNotification() {
		for (int i = 0; i < notifications.length; i++) {
			if (notifications[i]) {
				return i;
			}
		}
		return NotificationTypes.NOTIFICATION_NONE;
	}
	
	public void clearNotifications() {
		for (int i = 0; i < notifications.length; i++) {
			notifications[i] = false;
		}
	}
	
	public void setOnConnectionStatusListener(OnConnectionStatusListener l) {
		statusListener = l;
	}
	
	public void setOnNotificationChangeListener(OnNotificationChangeListener l) {
		changeListener = l;
	}
	
	public interface OnConnectionStatusListener {
		void onConnect(NotificationManager nm);
		void onDisconnect(NotificationManager nm);
		void onError(NotificationManager nm);
	}
	
	public interface OnNotificationChangeListener {
		void onNotificationChange(NotificationManager nm);
	}
	
}
