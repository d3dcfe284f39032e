package com.lantenex.videoplayer;

import static org.junit.Assert.assertEquals;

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
		for (int code : new int[] {0, 6, 7, 8, 9, -1, 42}) {
			player.statusCheckCB(code);
		}
		assertEquals(List.of("eof", "evaluation", "video", "audio", "network", "unknown", "unknown"), calls);
	}

	@Test
	public void cpuUsageIsTheBusyShareOfTheTicksBetweenTwoSamples() {
		String start = "cpu  1000 0 0 5000 0 0 0 0 0 0";
		assertEquals(30f, player.getSystemCpuUsage(start, "cpu  1200 0 100 5700 0 0 0 0 0 0"), 0.001f);
		assertEquals(-1f, player.getSystemCpuUsage(start, start), 0f);
		assertEquals(-1f, player.getSystemCpuUsage(start, "cpu  1200 x 100 5700 0 0 0 0 0 0"), 0f);
	}
}
