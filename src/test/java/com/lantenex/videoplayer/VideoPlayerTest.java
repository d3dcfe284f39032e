/*
 * Robolectric tests of VideoPlayer's Java side, each run on a fresh player built from the
 * application context and null.
 */
package com.lantenex.videoplayer;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	private final VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication(), null);

	@Test
	public void statusCodesReachTheirErrorListenerCallbacks() {
		final List<String> calls = new ArrayList<String>();
		player.setErrorListener(new errorListener() {
			public void onNetworkError() { calls.add("network"); }
			public void onEOF() { calls.add("eof"); }
			public void onUnknownErr() { calls.add("unknown"); }
			public void onAudioDecodeFailed() { calls.add("audio"); }
			public void onVideoDecodeFailed() { calls.add("video"); }
			public void onEvaluationFailed() { calls.add("evaluation"); }
		});
		// Traced by the expected list: 0 gives eof, 6 evaluation, 7 video, 8 audio and 9 network.
		// Both -1 and 42 have no case of their own and give unknown.
		for (int code : new int[] {0, 6, 7, 8, 9, -1, 42}) {
			player.statusCheckCB(code);
		}
		assertEquals(List.of("eof", "evaluation", "video", "audio", "network", "unknown", "unknown"), calls);
	}

	@Test
	public void audioPlaysAtTheDeviceRateThatTheDecoderResamplesTo() {
		player.array[1] = 22050;
		player.array[2] = AudioFormat.CHANNEL_OUT_STEREO;
		player.array[3] = 1;
		player.player_init("http://media-server.example/movie.m3u8");
		// The 22050 Hz written to array[1] does not set the track, which plays at the native
		// output rate. DeviceOutputRate makes that rate 48000 where it is installed as a shadow.
		assertEquals(AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC), player.track.getSampleRate());
	}

	@Test
	public void aPlayingVideoKeepsRenderingContinuouslyAfterAPauseAndResume() throws Exception {
		player.init("http://media-server.example/movie.m3u8");
		player.thr2.join();
		player.onPause();
		player.onResume();
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, player.getRenderMode());
		player.close();
	}

	@Test
	public void cpuUsageIsTheBusyShareOfTheTicksBetweenTwoSamples() {
		String start = "cpu  1000 0 0 5000 0 0 0 0 0 0";
		// From start to end, user rises by 200, system by 100 and idle by 700, so 300 busy ticks
		// out of 1000 give 30. Equal samples (no ticks) and an unparseable field both give -1.
		assertEquals(30f, player.getSystemCpuUsage(start, "cpu  1200 0 100 5700 0 0 0 0 0 0"), 0.001f);
		assertEquals(-1f, player.getSystemCpuUsage(start, start), 0f);
		assertEquals(-1f, player.getSystemCpuUsage(start, "cpu  1200 x 100 5700 0 0 0 0 0 0"), 0f);
	}
}
