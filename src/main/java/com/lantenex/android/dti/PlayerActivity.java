/*
 * Plays a video stream full screen with screenshots blocked, then returns to its caller with a
 * result holding a playback position, a message code and a notification code. onCreate reads the
 * URL and resume position from the intent and starts InitTask, which provisions the device with
 * retries and then initialises the player. Background threads wait for the player to start playing
 * and for a positive stream start offset before any resume seek. The controller drives play, pause
 * and seek through the LanteNexPlayerControl methods. Player errors, audio focus loss, onStop and
 * valid notification broadcasts all end in setResultParamsAndExit, which finishes the activity and
 * kills the process.
 */
package com.lantenex.android.dti;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.lantenex.android.dti.notif.NotificationService;
import com.lantenex.android.dti.notif.NotificationTypes;
import com.lantenex.rogers.streamb.android.services.IVCASServiceCallback;
import com.lantenex.rogers.streamb.android.services.VCASService;
import com.lantenex.videoplayer.VideoPlayer;
import com.lantenex.videoplayer.errorListener;

public class PlayerActivity extends FragmentActivity implements
        LanteNexPlayerController.LanteNexPlayerControl {

    public static final String TAG = "PlayerActivity";
    public static final boolean LOG = true;

    /**
     * Gates the controls: playerPause acts only from PLAYING, playerResume only from PAUSED, and
     * play() starts the player only from STOPPED.
     */
    private static enum State {
        STOPPED,
        PAUSED,
        PLAYING,
    }

    private ProgressBar mVideoProgress;
    private View mBlackOverlay;
    private VideoPlayer mVideoPlayer;
    private LanteNexPlayerController mVideoController;
    private PlayerErrorListener mVideoErrorListener;
    /**
     * Duration in seconds as reported by the player; seek bounds use it directly, and getDuration
     * returns it in milliseconds.
     */
    private double mVideoDuration;
    private State mVideoState;
    /**
     * Stream start offset in seconds; reported positions subtract it and seeks add it back.
     */
    private double mVideoStart;

    /**
     * Resume position in milliseconds, since seekTo divides it by 1000; zero or less means play
     * from the start.
     */
    private int resumePosition;	
    private static Handler handler = new Handler();
    private static final int SEEK_DELAY = 10; //milliseconds

    private String url;
    /**
     * Guards setResultParamsAndExit, so the receiver is unregistered, the service unbound and the
     * result set at most once, even though onStop, errors and focus loss can each trigger an exit.
     */
    private boolean exiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.player_layout);   
        mVideoPlayer = (VideoPlayer) findViewById(R.id.player_vidoeplayer_id);
        mVideoProgress = (ProgressBar) findViewById(R.id.player_progressbar_id);
        mBlackOverlay = findViewById(R.id.player_black_overlay);
        mBlackOverlay.setVisibility(View.GONE);
        // mVideoController is still null here, so only the progress bar changes.
        showLoadingIndicator(true);

        // getExtras() must return non-null, so the activity must be launched with extras; a
        // missing position extra reads as 0, which means no resume seek.
        url = getIntent().getExtras().getString(
                Dti.INTENT_URL_EXTRA);
        
        this.resumePosition = getIntent().getExtras().getInt(Dti.INTENT_POSITION_EXTRA);

        mVideoErrorListener = new PlayerErrorListener();
        mVideoPlayer.setErrorListener(mVideoErrorListener);

        mVideoController = new LanteNexPlayerController(this, false);
        mVideoState = State.STOPPED;
        // Must be set before InitTask finishes, because playerPlay requests audio focus through
        // it.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        new InitTask().execute();
    }
    
    @Override
    protected void onSaveInstanceState (Bundle state) { 
    	super.onSaveInstanceState(state);
    }
  

    private class InitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Registers the VCASService callback on the main thread before provisioning starts, so
            // an external display change can disable the player.
            setVcasCallback();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            // Tries up to Dti.VCAS_PROVISIONING_RETRIES times with 10 ms between attempts; if that
            // count is zero or less, success stays false and the provisioning error path runs.
            for (int i = 0; i < Dti.VCAS_PROVISIONING_RETRIES; i++) {
                success = provisionDevice();
                if (success) {
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // play
                playerPlay();
            } else {
                // display provisioning error
                onProvisioningError();
            }
        }
    }

    private void setVcasCallback() {
        VCASService.InitVCASService(new IVCASServiceCallback() {
            @Override
            public void VCASError(int errorCode) {
            }

            @Override
            public void ExternalDisplayStateChanged(boolean isExternalDisplay) {
                // An external display disables the controls, pauses playback and covers the video
                // with the black overlay; losing it uncovers the video and shows the controls but
                // does not resume playback.
                playerSetEnabled(!isExternalDisplay);
            }
        });
    }

    private boolean provisionDevice() {
        // A return code of 0 counts as provisioned; any other value leads to another attempt.
        int ret = VCASService.InitAndProvisionDeviceIfNeeded(Dti.VCAS_SERVER, this);
        return ret == 0;
    }

    private void playerSetEnabled(boolean isEnabled) {
        if (mVideoController != null) {
            mVideoController.setEnabled(isEnabled);
        }
        // The pause only has effect while PLAYING, but the overlay is shown either way.
        if (!isEnabled) {
            playerPause();
            if (mBlackOverlay != null) {
                mBlackOverlay.setVisibility(View.VISIBLE);
            }
        } else {
            if (mBlackOverlay != null) {
                mBlackOverlay.setVisibility(View.GONE);
            }
            if (mVideoController != null) {
                mVideoController.show(Dti.PLAYER_CONTROLLS_TIMEOUT_MILLIS);
            }
        }
    }

    private void showLoadingIndicator(boolean enabled) {
        if (enabled) {
            mVideoProgress.setVisibility(View.VISIBLE);
        } else {
            mVideoProgress.setVisibility(View.GONE);
        }
        if (mVideoController != null) {
            // The controller is enabled exactly when the loading indicator is hidden.
            mVideoController.setEnabled(!enabled);
        }
    }

    private int getVideoPlayerDuration() {
        // The cast comes before the multiply and drops fractional seconds, so a duration of 125.7
        // gives 125000 ms.
        return ((int) mVideoDuration) * 1000;
    }

    // Positions are reported relative to the stream start
    private double adjustCurrentPosition(double currentPosition) {
        // With mVideoStart at 30.0, a player position of 95.5 gives 65.5, and any position before
        // the start gives 0.
        return Math.max(currentPosition - mVideoStart, 0);
    }
    
    private void onProvisioningError() {
        setResultMessageAndExit(Dti.MESSAGE_PROVISIONING_ERROR);
    }

    private void onOtherError() {
        setResultMessageAndExit(Dti.MESSAGE_OTHER_ERROR);
    }

    private void onVideoComplete() {
        setResultMessageAndExit(Dti.MESSAGE_VIDEO_COMPLETE);
    }

    private void playerPlay() {
        requestAudioFocus();
        mVideoPlayer.enableCallback(1);
        mVideoPlayer.init(url);

        // Waits off the main thread, polling without pause, until the player reports it is playing
        // or flags an init error, then reports the outcome on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mVideoPlayer.isPlaying) {
                    if (mVideoPlayer.errorDuringInit) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onInitComplete(false);
                            }
                        });
                        return;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onInitComplete(true);
                    }
                });
            }
        }).start();
    }

    private void onInitComplete(boolean success) {
        if (success) {
            mVideoState = State.PLAYING;
            // The controller is wired to this activity only once playback has started, and it
            // stays disabled until isLoading(false) enables it.
            mVideoController.setMediaPlayer(this);
            mVideoController.setAnchorView(findViewById(R.id.player_vidoeplayer_id));
            mVideoController.setEnabled(false);
            mVideoDuration = mVideoPlayer.getDuration();
            // Busy-waits until the player reports a positive position, which becomes the stream
            // start offset. The resume seek waits for it because seekToPosition adds mVideoStart.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        mVideoStart = mVideoPlayer.getCurrentPositionInTime();
                        if (mVideoStart > 0) { break; }
                    }
                    
                    if (resumePosition > 0) {
                        resumeVideoHack(resumePosition);
                    }
                }
            }).start();
        } else {
            // On init failure the player is stopped and closed before the error result ends the
            // activity.
            playerStop();
            onOtherError();
        }
    }
    
    // Seeks to the resume position after a short delay
    private void resumeVideoHack(final int pos) {
        // The posted Runnable calls seekTo, which converts milliseconds to seconds, so a resume
        // position of 90000 seeks to 90.0 s past mVideoStart.
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                seekTo(pos);
            }
        }, SEEK_DELAY);
    }

    private void playerPause() {
        if (mVideoState == State.PLAYING) {
            // Abandoning focus on pause removes the focus listener, so focus changes while paused
            // do not end playback; playerResume requests focus again.
            releaseAudioFocus();
            if (mVideoPlayer != null) {
                mVideoPlayer.pause();
            }
            mVideoState = State.PAUSED;
        }
    }

    private void playerResume() {
        if (mVideoState == State.PAUSED) {
            requestAudioFocus();
            if (mVideoPlayer != null) {
                mVideoPlayer.resume();
            }
            mVideoState = State.PLAYING;
        }
    }

    private void playerStop() {
        // Runs in any state and closes the player; after this, play() starts over through
        // playerPlay.
        releaseAudioFocus();
        mVideoState = State.STOPPED;
        if (mVideoPlayer != null) {
            mVideoPlayer.stop();
            mVideoPlayer.close();
        }
    }

    //////////////////////
    // AUDIO
    //////////////////////

    private AudioManager mAudioManager;

    /**
     * Both permanent and transient focus loss end the activity and return the current position;
     * focus gain and ducking are ignored.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus: leave the player
                setResultAndExit();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: leave the player as well
                setResultAndExit();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            }
        }
    };

    private boolean requestAudioFocus() {
        int result = mAudioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void releaseAudioFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }


    /////////////////////////
    // ACTIVITY LIFECYCLE
    /////////////////////////

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, NotificationService.class);
        // Binding and registering here are undone only in setResultParamsAndExit, which runs once
        // because of the exiting flag.
        bindService(intent, notificationServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(notificationReceiver, new IntentFilter(NotificationService.ACTION));

        if (mVideoPlayer != null) {
            mVideoPlayer.resetHomekeyflg();
            // The controls are shown each time the activity resumes with a player present.
            mVideoController.show(Dti.PLAYER_CONTROLLS_TIMEOUT_MILLIS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground always ends playback: the position goes back to the caller and
        // the process is killed.
        setResultAndExit();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Kills the process even when no exit path ran before destruction.
        suicide();
    }

    @Override
    protected void onUserLeaveHint()
    {
    	super.onUserLeaveHint();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVideoController != null) {
            // Only ACTION_DOWN toggles the controls, and the event is still passed on to the
            // default handling.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mVideoController.isShowing()) {
                    mVideoController.hide();
                } else {
                    mVideoController.show(Dti.PLAYER_CONTROLLS_TIMEOUT_MILLIS);
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //////////////
    // EXIT
    //////////////

    private void setResultAndExit() {
        setResultParamsAndExit(Dti.MESSAGE_NONE, NotificationTypes.NOTIFICATION_NONE);
    }

    private void setResultMessageAndExit(int message) {
        setResultParamsAndExit(message, NotificationTypes.NOTIFICATION_NONE);
    }

    private void setResultNotificationAndExit(int notification) {
        setResultParamsAndExit(Dti.MESSAGE_NONE, notification);
    }
   
    private void setResultParamsAndExit(int message, int notification) {
        if (!exiting) {
            exiting = true;
            unregisterReceiver(notificationReceiver);
            unbindService(notificationServiceConnection);

            Intent returnIntent = new Intent();
            // Only an exit without a message reports the controller's current position; errors and
            // completion report -1.
            int position = -1;
            if (message == Dti.MESSAGE_NONE && mVideoController != null) {
                position = mVideoController.getCurrentPosition();
            }
            returnIntent.putExtra(Dti.INTENT_POSITION_EXTRA, position);
            returnIntent.putExtra(Dti.INTENT_MESSAGE_EXTRA, message);
            returnIntent.putExtra(Dti.INTENT_NOTIFICATION_EXTRA, notification);
            // setResult comes before finish so the result is attached when the activity finishes.
            setResult(RESULT_OK, returnIntent);
            finish();
            suicide();
        }
    }

    private void suicide() {
        // Ends the app process by signalling its own pid, so nothing after an exit call runs for
        // long.
        int pid = android.os.Process.myPid();
        android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
        android.os.Process.killProcess(pid);
    }

    /////////////////////////////////////
    // PLAYER CONTROLLER INTERFACE
    /////////////////////////////////////

    @Override
    public double getCurrentPosition() {
        // Returns seconds relative to the stream start.
        return adjustCurrentPosition(mVideoPlayer.getCurrentPositionInTime());
    }

    @Override
    public int getDuration() {
        return getVideoPlayerDuration();
    }

    @Override
    public boolean isPlaying() {
        return mVideoState == State.PLAYING;
    }

    @Override
    public void pause() {
        playerPause();
    }

    @Override
    public void seekTo(int position) {
        // Controller positions are in milliseconds and the player seeks in seconds, so 45500
        // becomes 45.5.
        double pos = ((double)position) / 1000;
        seekToPosition(pos);
    }

    private void seekToPosition(double position) {
        // Shows the controls for 10 seconds; a successful seek hides them again.
        mVideoController.show(10000);
        // Clamps the target, relative to the stream start, into [0, mVideoDuration] and seeks to it
        // past mVideoStart. A target less than 1 s from the end counts as completion, so with a
        // duration of 600 a seek to 599.5 ends the video.
        // Status 1 resumes playing, -1 exits with an error, and any other status changes nothing.
        double boundedPosition = Math.max(0, Math.min(position, mVideoDuration));
        if (mVideoDuration - boundedPosition < 1.0) { // within 1 second from end
            onVideoComplete();
        } else {
            int status = mVideoPlayer.seek(mVideoStart + boundedPosition);
            if (status == 1) {
                // seek successful
                mVideoState = State.PLAYING;
                mVideoController.onResume();
                mVideoController.hide();
            } else if (status == -1) {
                // error
                onOtherError();
            }
        }
    }

    @Override
    public void play() {
        // A PLAYING state matches no case, so play() does nothing then.
        switch (mVideoState) {
        case STOPPED:
            playerPlay();
            break;
        case PAUSED:
            playerResume();
            break;
        }
    }

    @Override
    public void isLoading(final boolean loading) {
        // Posts to the main thread because views may only be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingIndicator(loading);
            }
        });
    }

    @Override
    public void onComplete() {
        onVideoComplete();
    }

    @Override
    public void onError() {
        onOtherError();
    }

    /////////////////////////////////////
    // PLAYER ERROR LISTENER
    /////////////////////////////////////

    class PlayerErrorListener extends errorListener {
        private final static String TAG = "PlayerErrorListener";

        @Override
        public void onNetworkError() {
            if (LOG) Log.d(TAG, "onNetworkError");
            onOtherError();
        }
        @Override
        public void onEOF() {
            if (LOG) Log.d(TAG, "onEOF");
            onVideoComplete();
        }
        @Override
        public void onUnknownErr() {
            if (LOG) Log.d(TAG, "onUnknownErr");
            onOtherError();
        }
        @Override
        public void onAudioDecodeFailed() {
            if (LOG) Log.d(TAG, "onAudioDecodeFailed");
            onOtherError();
        }
        @Override
        public void onVideoDecodeFailed() {
            if (LOG) Log.d(TAG, "onVideoDecodeFailed");
            onOtherError();
        }
        @Override
        public void onEvaluationFailed() {
            if (LOG) Log.d(TAG, "onEvaluationFailed");
            onOtherError();
        }
    }

    /////////////////////////////
    // NOTIFICATION HANDLING
    /////////////////////////////

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a valid notification code is ignored; a valid one ends playback
            // and passes the code back to the caller.
            int notification = intent.getIntExtra("notification", NotificationTypes.NOTIFICATION_NONE);
            if (NotificationTypes.isValid(notification)) {
                setResultNotificationAndExit(notification);
            }
        }
    };

    /**
     * The callbacks do nothing; with BIND_AUTO_CREATE, the binding keeps NotificationService
     * created while the activity stays bound.
     */
    private ServiceConnection notificationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

}
