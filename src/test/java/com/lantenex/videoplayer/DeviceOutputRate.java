/*
 * Robolectric shadow that replaces AudioTrack's static native output-rate query; it applies
 * wherever the test configuration lists it as a shadow.
 */
package com.lantenex.videoplayer;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** A device whose audio output runs at 48 kHz: Robolectric's AudioTrack reports no output rate. */
@Implements(AudioTrack.class)
public class DeviceOutputRate extends ShadowAudioTrack {

	@Implementation
	protected static int native_get_output_sample_rate(int streamType) {
		// streamType is ignored, so every stream reports this rate.
		return 48000;
	}
}
