/*
 * Defines the integer notification codes 0 to 3 and the out-of-range NOTIFICATION_NONE (-1), and
 * maps any code to a log name or to a string resource id. isValid accepts only the contiguous
 * range FIRST..LAST, so NONE and every other value outside it are rejected.
 */
package com.lantenex.android.dti.notif;

import android.util.Log;

import com.lantenex.android.dti.R;

/**
 * DTI notification types. Extended with NONE and 
 * INVALID.
 */
public class NotificationTypes {
	public static final String TAG = NotificationTypes.class.getSimpleName();

	public final static int NOTIFICATION_FIRST = 0;
	public final static int SERVICE_DISABLED = 0;
	public final static int DECOMPRESSION = 1;
	public final static int SERVICE_CLOSING = 2;
	public final static int PASSENGER_ANNOUNCEMENT = 3;
	public final static int NOTIFICATION_LAST = 3;
	/**
	 * 3 - 0 + 1 = 4 codes.
	 */
	public final static int NOTIFICATION_SIZE = NOTIFICATION_LAST - NOTIFICATION_FIRST + 1;
	/**
	 * 0 - 1 = -1. It lies outside the valid range, and NotificationService broadcasts it when
	 * disconnected.
	 */
	public final static int NOTIFICATION_NONE = NOTIFICATION_FIRST - 1;
	
	public static boolean isValid(int notificationType) {
		return ( (notificationType >= NOTIFICATION_FIRST) && 
				(notificationType <= NOTIFICATION_LAST));
	}
	
	public static String getNotificationName(int notificationId) {
		String notificationName;
		switch (notificationId) {
		// NONE gets its own name even though isValid rejects it. Any other value outside 0..3 is
		// named "INVALID".
		case NOTIFICATION_NONE:
			notificationName = "NOTIFICATION_NONE";
			break;
		case SERVICE_DISABLED:
			notificationName = "SERVICE_DISABLED";
			break;
		case DECOMPRESSION:
			notificationName = "DECOMPRESSION";
			break;
		case SERVICE_CLOSING:
			notificationName = "SERVICE_CLOSING";
			break;
		case PASSENGER_ANNOUNCEMENT:
			notificationName = "PASSENGER_ANNOUNCEMENT";
			break;
		default:
			notificationName = "INVALID";
			break;
		}
		return notificationName;
	}
	
	/**
	 * Returns -1 for NONE or any unknown id, after logging an error, so callers must check the
	 * result before using it as a resource id.
	 */
	public static int getNotificationMessageId(int notificationId) {
		int resourceId;
		switch (notificationId) {
		case SERVICE_DISABLED:
			resourceId = R.string.notification_service_disabled;
			break;
		case DECOMPRESSION:
			resourceId = R.string.notification_decompression;
			break;
		case SERVICE_CLOSING:
			resourceId = R.string.notification_service_closing;
			break;
		case PASSENGER_ANNOUNCEMENT:
			resourceId = R.string.notification_passenger_announcement;
			break;
		default:
			Log.e(TAG, "Error getNotificationMessageId: " + notificationId +
				" is invalid");
			resourceId = -1;
			break;
		}
		return resourceId;
	}
}
