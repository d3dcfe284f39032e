/*
 * Plays a video from the URI in the launch intent. It rewrites the custom scheme to http, kills
 * any running player process, and starts PlayerActivity for a result that carries the URL and the
 * resume position. The result's message, notification and position are kept in fields, and
 * onResume turns those fields into info fragments inside the info_content container. A tap on that
 * container restarts the player only when neither a message nor a notification is pending. While
 * resumed, the activity binds NotificationService and listens for its broadcasts, which show or
 * hide the notification fragment; onPause undoes both, and position and message survive recreation
 * through the saved-state bundle.
 */
package com.lantenex.android.dti;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.lantenex.android.dti.notif.NotificationService;
import com.lantenex.android.dti.notif.NotificationTypes;

import java.util.List;

public class ControllerActivity extends FragmentActivity implements View.OnClickListener {
	public static final boolean LOG = true;
	public static final String TAG = ControllerActivity.class.getSimpleName();

	private String videoUrl;
	private Uri uri;
	/**
	 * -1 is sent to the player on first launch, and only a positive position returned by the
	 * player replaces it.
	 */
	private int position = -1;
	/**
	 * Holds a Dti.MESSAGE_* code from the last player result; any value above MESSAGE_NONE keeps
	 * the message fragment shown and blocks a restart on tap.
	 */
	private int message = Dti.MESSAGE_NONE;
	/**
	 * Last notification code, taken from the player result or a NotificationService broadcast; it
	 * is cleared on pause and when the user closes a SERVICE_CLOSING notice.
	 */
	private int notification = NotificationTypes.NOTIFICATION_NONE;
	
	/**
	 * Registered only between onResume and onPause. It stores the broadcast code so that onClick
	 * stays blocked while a notification shows, and an invalid code hides the notification
	 * fragment.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive: " + intent.getStringExtra("message"));
			notification = intent.getIntExtra("notification", NotificationTypes.NOTIFICATION_NONE);
			if (NotificationTypes.isValid(notification)) {
				showNotification(notification);
			} else {
				hideNotification();
			}
		}
	};

	/**
	 * Binding keeps NotificationService created while this activity is resumed; the callbacks here
	 * only log and do not use the binder.
	 */
	private ServiceConnection notificationServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "notificationServiceConnection.onServiceConnected");
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "notificationServiceConnection.onServiceDisconnected");
		}
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.controller_layout);

		uri = getIntent().getData();

		videoUrl = uri.toString();
		if (videoUrl.startsWith(Dti.DTI_URI_SCHEME + ":")) {
			videoUrl = videoUrl.replaceFirst(Dti.DTI_URI_SCHEME, "http");
		}

		findViewById(R.id.info_content).setOnClickListener(this);
		// On recreation the player is not launched again; position and message come back through
		// onRestoreInstanceState instead.
		if (savedInstanceState == null) {
			startPlayer(videoUrl, position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the player closes this screen too. Any other result code is treated as
		// carrying extras, so data must then be non-null.
		if(resultCode == RESULT_CANCELED) {
			finish();
		} else {
			message = data.getExtras().getInt(Dti.INTENT_MESSAGE_EXTRA, Dti.MESSAGE_NONE);
			notification = data.getExtras().getInt(Dti.INTENT_NOTIFICATION_EXTRA, Dti.MESSAGE_NONE);
			// A missing position reads as 0. Only positive values replace the stored one, so a
			// result without a position resumes from the last known point.
			int pos = data.getExtras().getInt(Dti.INTENT_POSITION_EXTRA);
			if (pos > 0) {
				position = pos;
			}
		}
	}

	@Override
	public void onClick(View view) {
		// A restart is allowed only when no message or notification is pending; both fields are
		// compared against MESSAGE_NONE.
		if (message == Dti.MESSAGE_NONE && notification == Dti.MESSAGE_NONE) {
			startPlayer(videoUrl, position);
		}
	}
	
	private void startPlayer(String videoUrl, int position) {
		// Any leftover player process is killed first, so the new launch never runs alongside the
		// old player process.
		killPlayerIfNeeded();
		
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra(Dti.INTENT_URL_EXTRA, videoUrl);
		intent.putExtra(Dti.INTENT_POSITION_EXTRA, position);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Request code 0 is not checked. Whatever the player returns arrives in onActivityResult,
		// and onResume then shows it.
		startActivityForResult(intent, 0);
	}

	private void killPlayerIfNeeded() {
		int pid = getPlayerPid();
		if (pid > 0) {
			// pid is -1 when no process matched, and nothing is killed in that case.
			android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
			android.os.Process.killProcess(pid);
		}
	}
	
	private int getPlayerPid() {
		int res = -1;
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();
		for (int i = 0; i < pids.size(); i++) {
			ActivityManager.RunningAppProcessInfo info = pids.get(i);
			// Process names are compared case-insensitively, and the first match wins.
			if (info.processName.equalsIgnoreCase(Dti.PROCESS_NAME_PLAYER)) {
				res = info.pid;
				break;
			}
		}

		return res;
	}
	
	private void showMessage(int message) {
		int resId = R.string.player_error_other_text;
		// Unknown codes, including MESSAGE_OTHER_ERROR, fall back to the generic error text.
		switch (message) {
			case Dti.MESSAGE_PROVISIONING_ERROR:
				resId = R.string.player_error_provisioning_text;
				break;
			case Dti.MESSAGE_VIDEO_COMPLETE:
				resId = R.string.player_finished_message_text;
				break;
			case Dti.MESSAGE_OTHER_ERROR:
			default:
				break;
		}

		InfoScreenFragment fragment = (InfoScreenFragment)getSupportFragmentManager().findFragmentByTag(Dti.FRAGMENT_MESSAGE_TAG);
		// The fragment is reused by its tag. Pending transactions run at once so that a second
		// lookup in the same pass finds it instead of adding a duplicate.
		if (fragment == null) {
			fragment = new InfoScreenFragment();
			fragment.setTitleVisible(false);
			fragment.setButtonVisible(false);
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.info_content, fragment, Dti.FRAGMENT_MESSAGE_TAG)
				.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		fragment.setTextRes(resId);
	}

	private void hideMessage() {
		InfoScreenFragment fragment = (InfoScreenFragment)getSupportFragmentManager().findFragmentByTag(Dti.FRAGMENT_MESSAGE_TAG);
		if (fragment != null) {
			getSupportFragmentManager()
				.beginTransaction()
				.remove(fragment)
				.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	private void showNotification(int notif) {
		InfoScreenFragment fragment = (InfoScreenFragment)getSupportFragmentManager().findFragmentByTag(Dti.FRAGMENT_NOTIFICATION_TAG);
		if (fragment == null) {
			fragment = new InfoScreenFragment();
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.info_content, fragment, Dti.FRAGMENT_NOTIFICATION_TAG)
				.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		// Title and button are set on every call because a reused fragment may still carry the
		// settings of an earlier notification.
		fragment.setTitleVisible(false);
		// this notification type can be dismissed by the user
		if (notif == NotificationTypes.SERVICE_CLOSING) {
			fragment.setButtonRes(R.string.close);
			fragment.setOnActionListener(new InfoScreenFragment.OnActionListener() {
				@Override
				public void onAction() {
					hideNotification();
					// Clearing the field lets onClick restart the player and keeps onResume from
					// showing this notice again.
					notification = Dti.MESSAGE_NONE;
				}
			});
			fragment.setButtonVisible(true);
		} else {
			fragment.setButtonVisible(false);
		}
		int messageId = NotificationTypes.getNotificationMessageId(notif);
		fragment.setTextRes(messageId);
	}

	private void hideNotification() {
		InfoScreenFragment fragment = (InfoScreenFragment)getSupportFragmentManager().findFragmentByTag(Dti.FRAGMENT_NOTIFICATION_TAG);
		if (fragment != null) {
			getSupportFragmentManager()
				.beginTransaction()
				.remove(fragment)
				.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fields set by onActivityResult or by restored state are turned into fragments here,
		// because this runs after both.
		if (message > Dti.MESSAGE_NONE) {
			showMessage(message);
		} else {
			hideMessage();
		}
		
		if (NotificationTypes.isValid(notification)) {
			showNotification(notification);
		} else {
			hideNotification();
		}

		// Binding and receiver registration must stay paired with the matching release calls in
		// onPause.
		Intent intent = new Intent(this, NotificationService.class);
		bindService(intent, notificationServiceConnection, Context.BIND_AUTO_CREATE);
		
		registerReceiver(notificationReceiver, new IntentFilter(NotificationService.ACTION));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(notificationReceiver);
		unbindService(notificationServiceConnection);
		// After the next resume, only a notification delivered by a new player result or broadcast
		// is shown.
		notification = Dti.MESSAGE_NONE;

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// notification is not saved, and in onRestoreInstanceState getInt yields 0 for any absent
		// key.
		outState.putInt(Dti.INTENT_POSITION_EXTRA, position);
		outState.putInt(Dti.INTENT_MESSAGE_EXTRA, message);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		position = savedInstanceState.getInt(Dti.INTENT_POSITION_EXTRA);
		message = savedInstanceState.getInt(Dti.INTENT_MESSAGE_EXTRA);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}
}
