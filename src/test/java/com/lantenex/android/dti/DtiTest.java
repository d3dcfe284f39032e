/*
 * Checks Dti.getWsUri: with a Wi-Fi address set on the shadow WifiManager, the URI must be
 * PROD_WS_URI followed by that address in dotted form, an underscore and the current time in
 * milliseconds.
 */
package com.lantenex.android.dti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class DtiTest {

	@Test
	public void webSocketUriEndsWithTheWifiAddressLowestByteFirstAndTheTime() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// These four bytes must come back in the same order in the URI, although WifiInfo keeps
		// the address as an int read lowest byte first.
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 1, 2, 3}));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		long before = System.currentTimeMillis();
		String uri = Dti.getWsUri(app);
		long after = System.currentTimeMillis();
		String prefix = Dti.PROD_WS_URI + "10.1.2.3_";
		assertTrue(uri, uri.startsWith(prefix));
		long time = Long.parseLong(uri.substring(prefix.length()));
		// The time is bracketed by clock readings taken just before and just after the call.
		assertTrue(time >= before && time <= after);
	}
}
