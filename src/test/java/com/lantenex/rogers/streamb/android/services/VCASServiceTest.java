/*
 * Robolectric tests of VCASService's static API. setUp points the system property hdmi.state.file
 * at a fresh temp file holding "0", which is the file the HDMIObserver stub reads. It also starts
 * the service with a callback that appends each reported error code to errors, so tests check both
 * the return values and the codes reported, in order. tearDown also runs after a test that has
 * already shut the service down, so a second shutdown must be harmless.
 */
package com.lantenex.rogers.streamb.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class VCASServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Integer> errors = new ArrayList<Integer>();
	private File hdmiState;

	@Before
	public void setUp() throws Exception {
		hdmiState = File.createTempFile("hdmi", "state");
		System.setProperty("hdmi.state.file", hdmiState.getPath());
		externalDisplay("0");
		VCASService.InitVCASService(new IVCASServiceCallback() {
			public void VCASError(int errorCode) {
				errors.add(errorCode);
			}

			public void ExternalDisplayStateChanged(boolean isExternalConnected) {
			}
		});
	}

	@After
	public void tearDown() {
		VCASService.ShutdownVCASService();
		System.clearProperty("hdmi.state.file");
	}

	private void externalDisplay(String state) throws Exception {
		Files.write(hdmiState.toPath(), state.getBytes());
	}

	private void androidId(String id) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	/**
	 * Each step removes the failure before it: first no ANDROID_ID, then a connected display, then
	 * a refusal at the server. Each failed call reports one code, giving 97, 98 and 10.
	 */
	@Test
	public void provisioningFailsWithoutADeviceIdOnAnExternalDisplayAndAtTheLicenceServer() throws Exception {
		assertEquals(VCASService.VRWebClientError_BadDeviceID, VCASService.InitAndProvisionDeviceIfNeeded("license-server.example:80", app));
		androidId("4f2a9c81d3e6b705");
		externalDisplay("1");
		assertEquals(VCASService.VRWebClientError_ExternalDisplayConnected, VCASService.InitAndProvisionDeviceIfNeeded("license-server.example:80", app));
		externalDisplay("0");
		assertEquals(VCASService.VRWebClientError_NotEntitled, VCASService.InitAndProvisionDeviceIfNeeded("license-server.example:80", app));
		assertEquals(Arrays.asList(97, 98, 10), errors);
	}

	/**
	 * A null URL and a 15-byte buffer each report 96, and the refused well-formed request reports
	 * 32. The key is compared with a second array of sevens because a refusal must leave all 16
	 * bytes unchanged.
	 */
	@Test
	public void keyFileIsRejectedForABadRequestAndRefusedWithoutTouchingTheBuffer() {
		assertFalse(VCASService.GetKeyFile(null, new byte[16]));
		assertFalse(VCASService.GetKeyFile("http://license-server.example/key", new byte[15]));
		byte[] key = new byte[16];
		Arrays.fill(key, (byte) 7);
		assertFalse(VCASService.GetKeyFile("http://license-server.example/key", key));
		byte[] untouched = new byte[16];
		Arrays.fill(untouched, (byte) 7);
		assertArrayEquals(untouched, key);
		assertEquals(Arrays.asList(96, 96, 32), errors);
	}

	@Test
	public void serviceIsUnavailableAndReportsWhy() {
		assertFalse(VCASService.IsVCASServiceAvailable());
		assertEquals(Arrays.asList(10), errors);
	}

	@Test
	public void deviceIdFollowsTheAndroidIdAndTheEmulatorsIdTakesTheTelephonyId() {
		assertEquals("", VCASService.GetDeviceUniqueID(app));
		androidId("4f2a9c81d3e6b705");
		String id = VCASService.GetDeviceUniqueID(app);
		assertEquals(id, VCASService.GetDeviceUniqueID(app));
		androidId("0123456789abcdef");
		assertNotEquals(id, VCASService.GetDeviceUniqueID(app));

		androidId("9774d56d682e549c");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes()).toString(), VCASService.GetDeviceUniqueID(app));
	}

	@Test
	public void errorDescriptionNamesKnownCodes() {
		assertEquals("VRWebClientError_NotEntitled", VCASService.getErrorDescription(10));
		assertEquals("VRWebClientError_DeviceRooted", VCASService.getErrorDescription(99));
		assertEquals("Unknown error code", VCASService.getErrorDescription(50));
	}

	@Test
	public void theClassLoadsWhenItsNativeLibrariesFailTo() throws Exception {
		// a second copy of the class can't load the libraries that the first one holds
		final String name = VCASService.class.getName();
		// Only VCASService is defined anew from the parent's class bytes. Every other class is
		// delegated, so the copy still shares the parent's dependencies.
		ClassLoader copy = new ClassLoader(VCASService.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
				if (!className.equals(name)) {
					return super.loadClass(className, resolve);
				}
				try (InputStream in = getParent().getResourceAsStream(className.replace('.', '/') + ".class")) {
					byte[] bytes = in.readAllBytes();
					return defineClass(className, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(className, e);
				}
			}
		};
		Class.forName(name, true, copy);
	}

	@Test
	public void afterShutdownNoExternalScreenIsSeenAndNoErrorIsReported() throws Exception {
		externalDisplay("1");
		assertTrue(VCASService.IsExternalScreenConnected());
		VCASService.ShutdownVCASService();
		assertFalse(VCASService.IsExternalScreenConnected());
		assertFalse(VCASService.IsVCASServiceAvailable());
		assertEquals(Arrays.asList(), errors);
	}
}
