/*
 * Plays a media URL through a native decoder and renders it on this GL surface. init() starts a
 * worker thread that opens the stream (AVinit), sets up audio and the stream flags from the stream
 * info (player_init), and then runs play(). play() starts an audio thread that feeds an AudioTrack
 * and runs the native execute call on the worker. The static volatile isPlaying and
 * errorDuringInit flags carry the worker's outcome to pause(), resume() and close(), and each of
 * these polls them for up to total_time_init seconds before acting. Helper methods sample
 * /proc/stat to estimate CPU usage.
 */
package com.lantenex.videoplayer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that renders the video decoded by the native player and
 * plays its audio through an AudioTrack.
 */
public class VideoPlayer extends GLSurfaceView {
    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx=context;
        // setRenderer starts the GL render thread; the render mode is changed afterwards only by
        // onResume, onPause, play and close.
        setRenderer(new MyRenderer());
        requestFocus();
        setFocusableInTouchMode(true);
    }

    public AudioTrack track;
    static {
    	System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-test-jni");
    	}
    public int flag=0;
    public int value=1;
    public int vid_stream=0;
    public int aud_stream=0;
    public int stop_flag =1;

    public Context ctx;
    /**
     * Static, so every VideoPlayer instance shares these flags; the init worker thread writes them
     * and pause, resume and close read them from other threads, hence volatile.
     */
    public static volatile boolean isPlaying=false;
    public static volatile boolean errorDuringInit=false;
	public int init_ret =1;
	public int hwd_buf_sz =0;
	public static int SYNC_FLAG=0;
    public int screen_width =0;
    public int screen_height =0;
    public errorListener ErrorListnerObj;
    public Thread thr1,thr2;

    byte[] bytes;

    public int END_OF_FILE=0;
	/**
	 * Filled by AVinitializecntxt: index 1 is the stream's sample rate and index 2 the channel
	 * configuration handed to AudioTrack, index 3 is 1 when the stream has audio and index 4 is 1
	 * when it has video.
	 */
	public int[] array = new int[6];

	public String errorString;    
    public int total_time_init=10; //10 secs specifies the time we wait for init process to complete
    public int HOME_KEY_PRESS=0;
    
    

    @Override
    public void onResume() {
        // Ideally a game should implement onResume() and onPause()
        // to take appropriate action when the activity looses focus
        super.onResume();
        // continuous rendering is switched on by play(), and again here while a video plays
        setRenderMode(isPlaying ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
        requestRender();
    }
    
    
    @Override
    public void onPause() {
        // Ideally a game should implement onResume() and onPause()
        // to take appropriate action when the activity looses focus
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        // The 60 ms sleep runs with continuous rendering on, before super.onPause() pauses the
        // render thread.
        SystemClock.sleep(60);
        super.onPause();
    }

    public void playSound(byte[] buf, int size, int sample_rate) {
    	// Starts the track on the first write after it was stopped, for example by pause(), then
    	// queues size bytes of 16-bit PCM from buf; track exists only after player_init found
    	// audio.
    	if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
    		track.play();
    	}
    	track.write(buf, 0, size);
    }

    public native void goInbkgrnd();
    public native void pausealldigital(int homeKeyModifytheLoop);
    public native int waitThrd();
    public native int resumealldigital();
    public native int demo();
    public native int naClose();
    public native int backforward(double val);
    public native int fastforward(double val);
    public native int seek(double val);
    public native void stop();
    private static native int glrender();
    private native int execute(byte[] audbuf);
    private native int executeAudiothrd(byte[] audbuf);
	private native void initAudioFrequency(int freq);
	private native void initaudioHBSZ(int audbufsize);
	private static native void glresize(int width, int height);
	public native String bufferLevel();
    public native double getCurrentPositionInTime();
    public native double getDuration();
    public native void enableCallback(int val);
    public native void releaseGlrenderSem();
    public native void OrientationChangeNotification();
    public native void surfaceChanged(int f);
    public native int isaudioPlaying();
    private native String getErrorString();
    private static native int AVinitializecntxt(String val, int[] array);
    public native int getVideoWidth();
    public native int getVideoHeight();
    public native int getVideoBitrate();
    public native int getAudioBitrate();
    public native String getVideoCodecName();
    public native String getAudioCodecName();
    public native int isPlayingState();
    public native int pauseForHomeKeyPressBeforeInit(int val);
     public native int resetHomekeyflg();
    
    /**
     * Casts data to errorListener, so any other type throws ClassCastException; the listener must
     * be set before statusCheckCB runs, which calls it without a null check.
     */
    public errorListener setErrorListener(Object data)
    {
    
    	ErrorListnerObj = ((errorListener)data);
    	
    	return ErrorListnerObj;
    	
    }
    
    
    public void statusCheckCB(int errorCode)
	{
	      // Maps status codes to listener calls: 0 to onEOF, 6 to onEvaluationFailed, 7 and 8 to
	      // the video and audio decode failures, 9 to onNetworkError, and -1 or any other code to
	      // onUnknownErr.
	      switch(errorCode)
       	{
       		case -1:
       			{
                  	ErrorListnerObj.onUnknownErr();
                  	Log.i("ERROR","Unkown error");
       			break;
       			}
       		case 0://End OF file
       			{
                  	Log.i("ERROR","End of file");
                  	ErrorListnerObj.onEOF();
                  	
       	      		break;
       			}
       		case 6:
       			{
                  	
                  	ErrorListnerObj.onEvaluationFailed();
                  	Log.i("ERROR","Its a Demo Version, player stopped");
		 break;	
       			}
       		case 7://video frame is not decoded fully
       		{
                  	ErrorListnerObj.onVideoDecodeFailed();
                  	Log.i("ERROR","Failed in video decode");
       				break;
       			
       		}
       		case 8://audio frame is not decoded fully
       		{
                  	ErrorListnerObj.onAudioDecodeFailed();
                  	Log.i("ERROR","Failed in audio decode");
       			break;
       			}
       		case 9:
       			{
                  	ErrorListnerObj.onNetworkError();
                  	Log.i("ERROR","Network Error");
       			break;
       			}
       		default:
       			{
                  	Log.i("ERROR","Unkown error");
                  	ErrorListnerObj.onUnknownErr();
       			break;
       			}
       		
       	}


	}


    
    public int getFramerate() {
        return fps;
    }
    
    private int fps = 0;
    class MyRenderer implements GLSurfaceView.Renderer 
    {
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Do nothing.
        }
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            glresize(w, h);
            screen_width =w;
            screen_height =h;
        	
        }
        public void onDrawFrame(GL10 gl) {

            // The frame rate comes from the gap since the previous frame: a 20 ms gap gives
            // 1000/20 = 50, while a 0 ms gap divides to Infinity and the cast yields
            // Integer.MAX_VALUE.
            fps = (int) (1000.0 / (SystemClock.elapsedRealtime() - time));
            time = SystemClock.elapsedRealtime();
            if(flag==1){                // here flag is set to 1 if video is present
              // glrender's return value replaces flag, so a return of 0 switches later frames to
              // the clear branch; any value other than 0 or 1 skips both branches.
              flag = glrender();
            }
                   
            else if(flag==0){               // set flag to zero if glrender() is not required
            	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            }   
         }

        public long time = SystemClock.elapsedRealtime();
        public short framerate = 0;
        public long fpsTime = 0;
        public long frameTime = 0;
        public float avgFPS = 0.0f;
    }
    
    
    public int AVinit(String url){
    	// AVinitializecntxt fills array with the stream info that player_init reads; on -1 the
    	// native error text is kept in errorString and 0 is returned, otherwise 1.
    	if(-1 == AVinitializecntxt(url, array)){
    		errorString =getErrorString();
    		Log.i("Error","Errors is"+errorString);
    		
    		
    		return 0;
    		}
    	
    	return 1;
    	
    }

    public void setHomekeyflg(){
    	HOME_KEY_PRESS=1;
    }
    
    public int player_init(String url){
 
    	
    	END_OF_FILE=0;
    	aud_stream = 0;
    	vid_stream = 0;
    
    if (array[3] == 1) {//audio present in stream
	int rate,bufsize=0;
	rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
	// The native side resamples to the device output rate, and the AudioTrack below is opened at
	// that rate too.
	initAudioFrequency(rate);

	bufsize = AudioTrack.getMinBufferSize(rate, array[2], AudioFormat.ENCODING_PCM_16BIT);
    // The buffer is twice the AudioTrack minimum, e.g. a minimum of 3840 bytes gives 7680; that
    // one size goes to the native side, hwd_buf_sz, the track and the bytes array the decode calls
    // fill.
    bufsize = 2*bufsize;
    initaudioHBSZ(bufsize);
    hwd_buf_sz = bufsize;
	Log.i("ADPlayer", "bufsize : "+bufsize);
	Log.i("ADPLayer", "target_freq : "+rate);
	
	track = new AudioTrack(AudioManager.STREAM_MUSIC,
			rate,
			array[2], AudioFormat.ENCODING_PCM_16BIT,
			bufsize, AudioTrack.MODE_STREAM);




	bytes  = new byte[bufsize];
	// value = 1 arms the audio loop in play(), which runs while it stays 1.
	value=1;
	aud_stream=1;
} else{
	Log.i("AUDIO","No audio");
	
}	
    	
		// flag = 1 makes onDrawFrame call glrender; with no video, flag keeps whatever value it
		// already had.
		if (array[4] == 1) {
			flag = 1; // here flag is set to 1 if video is present
			vid_stream = 1;
		} else {
			Log.i("Video", "No video");
			
		}
		

  		return 1;
    	}
    
    
	public int init(final String url)
    {

   
    	 // Resetting the flags first lets pause, resume and close wait on this run's outcome
    	 // rather than a previous one.
    	 isPlaying=false;
    	 errorDuringInit=false;
    	 HOME_KEY_PRESS=0;
    	 
    	 final Runnable r1 = new Runnable()
		{  @Override
		   public void run()
		   {

		 		// Runs on thr2 in this order: open, configure, play; isPlaying becomes true only
		 		// after play() returns, so it depends on when the native execute() call returns.
		 		init_ret = AVinit( url);
			
		 	   if(init_ret ==1){
		 		   init_ret=	  player_init(url);
		 	   if(init_ret ==1){
			 		  init_ret =  play();
			 		  isPlaying=true;
		 	   }
		 	   else{
		 		  init_ret=0;
		 		  errorDuringInit=true;
		 	   }
		 	   
		   }
		   else{
			   init_ret=0;
			   errorDuringInit=true;
		   }
		   
		   
		   }
		};
    	
		 
		thr2 = new Thread(r1);
		thr2.start();
		
		
		
		// Returns init_ret as it stands when thr2 starts, before the worker writes it (1 on the
		// first call); the outcome is reported through isPlaying and errorDuringInit.
		return init_ret;
      }
    
    
    
    public int start(){
    	return 1;
    }
    
    
    public int play(){
    
    	setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        requestRender();
    	
        // The audio thread and execute() below are both handed the same bytes array.
        if(aud_stream==1){
        	Runnable r = new Runnable()
    		{  @Override
    		   public void run()
    		   {
		
 	   		
    			while(1==value){
    				  	   		
    		   			// Each native call fills bytes; a return of 0 flushes, stops and releases
    		   			// the track, while any value other than 0 or 1 ends the loop with the
    		   			// track left open.
    		   			value = executeAudiothrd(bytes);
    		   			if(value==0){ 
    		   				track.flush();
    		   				track.stop();
    		   				track.release(); 
    		   				break;
    		   				}
    			}	
    		
    		
    		   }
    		};
        	
        		 
    		thr1 = new Thread(r);
    		thr1.start();
        }
    
    	// Runs on the calling thread, normally thr2 from init(); only a status of 0 makes play
    	// return 0.
    	int stat = execute(bytes);
 	   	if(stat ==1)
   			{
   			 	return 1;
   			}
   		 else
   			{
   				if(stat ==0){ 
					return 0;
   				}
  	}
   		     
   		 return 1;
    }

    
    
     
    public int pause() {
        

    	// Seconds are truncated, so the timeout is a whole-second difference: starting at 100.9 s
    	// (secs 100), the check secs_wait - secs > 10 first passes at 111.0 s, about 10.1 s later.
    	long time= System.currentTimeMillis();
    	long secs = TimeUnit.MILLISECONDS.toSeconds(time);
    	
        
    	// Busy-waits without sleeping until init succeeds, fails or times out.
    	while(true) {
    		time= System.currentTimeMillis();
        	long secs_wait = TimeUnit.MILLISECONDS.toSeconds(time);
    		if(true==isPlaying){
    			// Audio state is read before pausealldigital changes it, and the track is stopped
    			// only if native audio was playing and the stream has audio; HOME_KEY_PRESS is
    			// passed once, then cleared.
    			int isaudio = isaudioPlaying();
    			pausealldigital(HOME_KEY_PRESS);
    			HOME_KEY_PRESS=0; //reset to its initial value
    			if((isaudio==1) && (aud_stream==1))
    				track.stop();
    		
    		return 1;
    		}
    		
    		if(errorDuringInit)
    			return 0;
    		
    	
    	 if(secs_wait-secs>total_time_init){
    		return 0;
    	
    		}
    		
    	}	
    	
    	
    	
    }
    
    public int resume(){
    	
    	long time= System.currentTimeMillis();
    	long secs = TimeUnit.MILLISECONDS.toSeconds(time);
    	int retval=0;
    	while(true) {
    		time= System.currentTimeMillis();
        	long secs_wait = TimeUnit.MILLISECONDS.toSeconds(time);
    		
    		if(true==isPlaying){
    			// Returns 1 whatever resumealldigital returns; a track stopped by pause() is
    			// started again only by playSound.
    			resumealldigital();	
    			
    			return 1;
    			}
    		
    		else if(errorDuringInit)
        			    return retval;
        		
    	
    	 else if(secs_wait-secs>total_time_init){
    			return retval;
    		 
    			}
    	}	
    	
     }

    
    public int close() {
    	
    	long time= System.currentTimeMillis();
    	long secs = TimeUnit.MILLISECONDS.toSeconds(time);
    	int retval=0;
    	

    	
    	while(true){

    		time= System.currentTimeMillis();
        	long secs_wait = TimeUnit.MILLISECONDS.toSeconds(time);
    	
    	
    		
    		if(true==isPlaying){
    	
    			// stop() runs before naClose(), and the result is 1 unless naClose reports -1;
    			// isPlaying is cleared either way, so a second close() spins until the timeout and
    			// returns 0.
    			stop();
    			int stat = naClose();
    			setRenderMode(RENDERMODE_WHEN_DIRTY);
    			isPlaying=false;
    			HOME_KEY_PRESS=0; //reset to its initial value
    			
    			if(stat !=-1){
    				return 1;
    			}
    			
    			return retval;
    		}
    	
    		
    		else if(errorDuringInit){
    			isPlaying=false;
    			return retval;
    		}
    	
    	
    		else if(secs_wait-secs>total_time_init){
    			return retval;
    		}
    		
    	}
    	
        

    }
    
    
    public int canFfwd(){
    	return 0;
    }
    
    public int canRewind(){
    	return 0;
    }
    
    public float getMaxVolume(){
    	// Volume bounds come from AudioTrack only when player_init found audio; otherwise 0.
    	if(aud_stream == 1){
    		return AudioTrack.getMaxVolume();
    	}
    	else    
    		return 0;
    }
    
    public float getMinVolume(){
    	if(aud_stream == 1){
    		return AudioTrack.getMinVolume();
    	}
    	else    
    		return 0;
    }
 


public String readSystemStat() {

    RandomAccessFile reader = null;
    String load = null;

    try {
        // Only the first line is read, the aggregate cpu line; null is returned if the file can't
        // be read.
        reader = new RandomAccessFile("/proc/stat", "r");
        load = reader.readLine();
    } catch (IOException ex) {
        ex.printStackTrace();
    } finally {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    return load;
}

/**
 * Busy time is the sum of non-idle counters and total is busy plus idle: busy 1000→1300 and idle
 * 3000→3700 give 300 / 1000 * 100 = 30. Returns -1 on a parse failure, if the total did not grow,
 * or if busy time fell.
 */
public float getSystemCpuUsage(String statstart, String statend) {

    String[] toksstart = statstart.split(" ");
    long idlestart = getSystemIdleTime(toksstart);
    long cpustart = getSystemUptime(toksstart);

    String[] toksend = statend.split(" ");
    long idleend = getSystemIdleTime(toksend);
    long cpuend = getSystemUptime(toksend);

    if (idlestart >= 0 && cpustart >= 0 && idleend>=0 && cpuend >= 0) {
    	if(cpuend+idleend > cpustart + idlestart) {
    		if(cpuend >= cpustart)
    			return (cpuend-cpustart) / (float)((cpuend+idleend) - (cpustart+idlestart)) * 100;
    	}
    }
    return -1;
}

/**
 * The aggregate line starts with "cpu" and two spaces, so split(" ") leaves an empty token at
 * index 1 and the first counter at index 2.
 */
public long getSystemUptime(String[] st) {

    long cpu = 0;
    // sum of all cpu time fields except the idle one (index 5)
    for (int i = 2; i < st.length; i++) {
        if(i!=5) {
        	try {
        		cpu += Long.parseLong(st[i]);
        	}
        	catch (NumberFormatException ex) {
        		ex.printStackTrace();
        		return -1;
        	}
        }
    }
    return cpu;
}

/**
 * Only NumberFormatException is caught; a line with fewer than six tokens throws
 * ArrayIndexOutOfBoundsException.
 */
public long getSystemIdleTime(String[] st) {

    try {
    	return Long.parseLong(st[5]);
    }
    catch (NumberFormatException ex) {
    	ex.printStackTrace();
    	return -1;
    }
}

    
/**
 * Returns the one-line stat record of process pid, or null when it can't be read, for example once
 * the process has exited.
 */
public String readProcessStat(int pid) {

    RandomAccessFile reader = null;
    String line = null;

    try {
        reader = new RandomAccessFile("/proc/"+pid+"/stat", "r");
        line = reader.readLine();
    } catch (IOException ex) {
        ex.printStackTrace();
    } finally {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    return line;
}


    
/**
 * Blocks the caller for sleeptime ms between two samples; an interrupt only cuts the wait short,
 * and -1 means a sample could not be read or parsed.
 */
public float syncGetSystemCpuUsage(long sleeptime) {
	String statstart,statend;
	if((statstart=readSystemStat()) != null)
	{
	    try {
	        Thread.sleep(sleeptime);
	    } catch (Exception ex) {
	    }
	    
	    if((statend=readSystemStat()) != null) {
	    	return getSystemCpuUsage(statstart,statend);
	    }
	}
    return -1;
}

}
