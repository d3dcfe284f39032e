/*
 * Acts as its own MediaPlayerControl. It forwards play, pause, duration and playing state to a
 * LanteNexPlayerControl supplied through setMediaPlayer, and converts that player's position from
 * seconds to milliseconds. Seeks from the bar are only recorded and are applied when the touch
 * ends; until the player reports a positive position, the seek target is reported instead. A
 * self-rescheduling Handler message polls the position. start and onResume begin the loop, while
 * pause, onPause, or a final onComplete or onError end it.
 */
package com.lantenex.android.dti;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MediaController;

/**
 * Wraps an LanteNexPlayerControl so the stock MediaController can drive it. A Handler polls the
 * position to detect buffering, stalls, end of video and connection loss.
 */
public class LanteNexPlayerController extends MediaController implements
		MediaController.MediaPlayerControl {
	private static final String TAG = "LanteNexPlayerController";

	/**
	 * Polling delays in milliseconds: RES_SHORT while the position is zero, RES_NORMAL otherwise.
	 */
	private static final int RES_SHORT = 100;
	private static final int RES_NORMAL = 1000;
	private static final int RES_LONG = RES_NORMAL * 10;

	public static interface LanteNexPlayerControl {
		int getDuration();
		/**
		 * Seconds as a fraction, which getRealPosition scales to milliseconds. getDuration, by
		 * contrast, is compared directly with millisecond positions.
		 */
		double getCurrentPosition();
		boolean isPlaying();
		void play();
		void pause();
		void seekTo(int pos);
		void isLoading(boolean isLoading);
		void onComplete();
		void onError();
	}

	private LanteNexPlayerControl mLanteNexPlayerControl;
	/**
	 * mLastPos is the position from the last advancing poll, and mLastPosCount counts the
	 * consecutive polls without change.
	 */
	private int mLastPos;
	private int mLastPosCount;
	/**
	 * True while the player has been told it is loading, so isLoading is sent once per change
	 * rather than on every poll.
	 */
	private boolean mLoadingHandled;
	/**
	 * When mSeekHandled is false, a target in mSeekPos waits for the touch to end. mSeeking stays
	 * true from the seek until a positive position is read.
	 */
	private boolean mSeekHandled;
	private boolean mSeeking;
	private int mSeekPos;

	public LanteNexPlayerController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LanteNexPlayerController(Context context, boolean useFastForward) {
		super(context, useFastForward);
		init();
	}

	public LanteNexPlayerController(Context context) {
		super(context);
		init();
	}

	private void init() {
		mSeekPos = 0;
		mSeekHandled = true;
		mSeeking = false;
		// Registers this object with the stock controller; the LanteNexPlayerControl overload of
		// setMediaPlayer only stores the real player.
		super.setMediaPlayer(this);
		mLastPos = 0;
		mLastPosCount = 0;
		mLoadingHandled = false;
		// mHandler is already set here because field initialisers run after super() and before the
		// constructor body calls init. Polling can start before any player is attached; it then
		// reads position 0, which is handled as buffering.
		mHandler.sendEmptyMessage(0);
	}

	public void onResume() {
		// Dropping queued polls first keeps just one loop running when this is called while
		// polling is already active.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessage(0);
	}

	public void onPause() {
		mHandler.removeMessages(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only the last recorded target is applied, once per touch gesture.
			if (!mSeekHandled) {
				seek(mSeekPos);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void seek(int pos) {
		mSeekHandled = true;
		mSeeking = true;
		if (mLanteNexPlayerControl != null) {
			mLanteNexPlayerControl.seekTo(pos);
		}
	}

	private void seekComplete() {
		mSeeking = false;
	}

	public void setMediaPlayer(LanteNexPlayerControl player) {
		mLanteNexPlayerControl = player;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		int pos = getRealPosition();
		// Example: after a seek to 60000, a player reading of 0 returns 60000; a later reading of
		// 61000 is returned as is and ends the seek state.
		if (mSeeking) {
			if (pos <= 0) {
				pos = mSeekPos;
			} else {
				seekComplete();
			}
		}
		return pos;
	}

	private int getRealPosition() {
		int pos = 0;
		if (mLanteNexPlayerControl != null) {
			// Example: 12.3456 seconds becomes 12345 ms, since the fraction is truncated.
			pos = (int) (mLanteNexPlayerControl.getCurrentPosition()*1000.0);
		}
		return pos;
	}

	@Override
	public int getDuration() {
		if (mLanteNexPlayerControl != null) {
			return mLanteNexPlayerControl.getDuration();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isPlaying() {
		if (mLanteNexPlayerControl != null) {
			return mLanteNexPlayerControl.isPlaying();
		} else {
			return false;
		}
	}

	@Override
	public void pause() {
		if (mLanteNexPlayerControl != null) {
			mLanteNexPlayerControl.pause();
		}
		// Stopping the poll while paused keeps an unchanging position from being counted as a
		// stall.
		onPause();
	}

	@Override
	public void seekTo(int pos) {
		// Only recorded here; dispatchTouchEvent applies it on ACTION_UP or ACTION_CANCEL.
		mSeekHandled = false;
		mSeekPos = pos;
	}

	@Override
	public void start() {
		if (mLanteNexPlayerControl != null) {
			mLanteNexPlayerControl.play();
		}
		// Polling restarts without resetting mLastPosCount, so the count carries over from before
		// the pause.
		onResume();
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that builds this view.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int pos = getRealPosition();

			// A zero position is handled as buffering. Loading is raised once, the stall counter
			// is reset, and polling speeds up to RES_SHORT.
			if (pos == 0) {
				//buffering
				if (!mLoadingHandled) {
					if (mLanteNexPlayerControl != null) {
						mLanteNexPlayerControl.isLoading(true);
					}
					mLoadingHandled = true;
				}
				sendEmptyMessageDelayed(0, RES_SHORT);
				mLastPosCount = 0;
			} else if (pos == mLastPos) {
				//position not advancing
				//possible end or connection problem
				boolean maybe_error = pos < getDuration();

				//wait with loading logo for end of video detection
				if (maybe_error && !mLoadingHandled) {
					// show loading
					if (mLanteNexPlayerControl != null) {
						mLanteNexPlayerControl.isLoading(true);
					}
					mLoadingHandled = true;
				}

				// With one-second polls, the 21st consecutive unchanged reading (about 21 seconds)
				// ends the loop. A position below the duration counts as a connection error, and
				// one at or past it as the end of the video; no further poll is scheduled.
				if (++mLastPosCount > 20) {
					if (mLanteNexPlayerControl != null) {
						if (maybe_error) {
							//connection problems
							mLanteNexPlayerControl.onError();
						} else {
							// end
							mLanteNexPlayerControl.onComplete();
						}
					}
				} else {
					sendEmptyMessageDelayed(0, RES_NORMAL);
				}
			} else {
				//playing
				if (mLoadingHandled) {
					// The loading indicator is cleared only if it had been raised, and the
					// position then becomes the new baseline for stall detection.
					if (mLanteNexPlayerControl != null) {
						mLanteNexPlayerControl.isLoading(false);
					}
					mLoadingHandled = false;
				}
				mLastPos = pos;
				mLastPosCount = 0;
				sendEmptyMessageDelayed(0, RES_NORMAL);
			}
		}
	};
}
