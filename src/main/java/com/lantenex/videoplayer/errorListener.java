/*
 * Listener base class whose callbacks only log; VideoPlayer.statusCheckCB calls them, so
 * subclasses can override the ones they act on.
 */
package com.lantenex.videoplayer;

import android.util.Log;

public class errorListener {
	
	 public void onNetworkError(){
		 
		 Log.v("Network_Error","OnErrorListener");
	}
	 public void onEOF(){
		 Log.v("onEOF","End of file");
	}
	 public void onUnknownErr(){
		 Log.v("onUnknownErr","Unknown");
	}
	 public void onAudioDecodeFailed(){
		 Log.v("onAudioDecodeFailed","Unknown");
	}
	 public void onVideoDecodeFailed(){
		 Log.v("onVideoDecodeFailed","Unknown");
	}
	 public void onEvaluationFailed(){
		 Log.v("onEvaluationFailed","Unknown");
	}
	 
}
