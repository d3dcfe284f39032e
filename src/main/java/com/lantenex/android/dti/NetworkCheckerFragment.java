/*
 * Tests in the background whether a fixed host and port accept a TCP connection, and reports the
 * boolean outcome to a registered listener on the main thread. startConnectionTest cancels any
 * running test before starting a new AsyncTask. That task marks the status in progress and tries
 * the connection with a timeout. On completion it clears the task, marks the status complete and
 * notifies the listener if one is set. The fragment retains its instance, so a running test and
 * its status survive activity recreation.
 */
package com.lantenex.android.dti;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NetworkCheckerFragment extends Fragment {
	private static final String TAG = "NetworkCheckerFragment";

	/**
	 * COMPLETE means the last test finished, not that it succeeded; the success flag goes only to
	 * the listener.
	 */
	public static final int CONNECTION_STATUS_NOT_STARTED = -1;
	public static final int CONNECTION_STATUS_IN_PROGRESS = 1;
	public static final int CONNECTION_STATUS_COMPLETE    = 0;
	
	private ConnectionTestTask mConnectionTestTask;
	private OnCompletionListener mOnCompletionListener;
	private int mConnectionStatus = CONNECTION_STATUS_NOT_STARTED;

	public interface OnCompletionListener {
		void onComplete(boolean success);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setRetainInstance(true);
	}
	
	public void removeCompletionListener() {
		mOnCompletionListener = null;
	}

	public void setCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void startConnectionTest() {
		if (mConnectionTestTask != null) {
			// A test that is still running is cancelled so that only the newest task owns
			// mConnectionTestTask.
			mConnectionTestTask.cancel(true);
		}
		mConnectionTestTask = new ConnectionTestTask();
		mConnectionTestTask.execute();
	}
	
	public int getConnectionTestStatus() {
		return mConnectionStatus;
	}

	private static boolean isHostReachable(String host, int port, int timeoutMillis) {
        Socket socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(host, port);
        // Starts true and turns false only if connect throws, for example on timeout or refusal;
        // the socket is closed only when the connect went through.
        boolean reachable = true;
        try {
        	socket.connect(socketAddress, timeoutMillis);
        } catch (IOException e) {
        	e.printStackTrace();
        	reachable = false;
        	Log.e(TAG, "connection to server timeout");
        } finally {
        	if (socket.isConnected()) {
        		try {
					socket.close();
				} catch (IOException ignore) {
				}
        	}
		}
		return reachable;
	}
	

	private class ConnectionTestTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "ConnectionTestTask";

		@Override
		protected Boolean doInBackground(Void... params) {
			mConnectionStatus = CONNECTION_STATUS_IN_PROGRESS;
			return isHostReachable(Dti.WISE_HOST, Dti.WISE_PORT, Dti.DEFAULT_CONNECTION_TIMEOUT);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Clearing the task leaves nothing for the next startConnectionTest to cancel.
			mConnectionTestTask = null;
			mConnectionStatus = CONNECTION_STATUS_COMPLETE;
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onComplete(result);
			}
		}
	}
}
