/*
 * Wraps two native libraries through static JNI methods to reach a VCAS server: checking the
 * connection, provisioning the device and fetching 16-byte key files, with results as integer
 * codes. The class keeps shared static state, a volatile callback and an HDMI observer, which
 * InitVCASService sets and ShutdownVCASService clears. InitAndProvisionDeviceIfNeeded gates
 * provisioning on a device ID, the root checks in IsDeviceSupported and the absence of an external
 * display. It then runs InitializeSSL, SetUniqueIdentifier, SetVCASCommunicationHandlerSettings
 * and ConnectAndProvisionDevice in that order. Provisioning, availability and key-file calls pass
 * any failure code to the callback when one is set.
 */
package com.lantenex.rogers.streamb.android.services;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.nkahoang.kernelswitchobserver.HDMIObserver;
import com.nkahoang.kernelswitchobserver.UEventStateChangeHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class VCASService {
	private static final String TAG = "VCASService";
	/**
	 * volatile so that a value set or cleared by InitVCASService or ShutdownVCASService is seen by
	 * the observer's change handler, which copies it into a local before the null check.
	 */
	private static volatile IVCASServiceCallback serviceCallback = null;
	/**
	 * Set by InitVCASService and cleared by ShutdownVCASService. IsExternalScreenConnected reports
	 * false while it is null.
	 */
	private static HDMIObserver hdmiObserver;

    /**
     * Codes 0 to 38 are compared with native return values. Codes 96 to 99 are assigned by Java
     * checks in this class before or instead of any native call.
     */
    public static final int VRWebClientError_VR_Success = 0;
    public static final int VRWebClientError_NoConnect = 1;
    public static final int VRWebClientError_GeneralError = 2;
    public static final int VRWebClientError_BadMemoryAlloc = 3;
    public static final int VRWebClientError_BadRandNumGen = 4;
    public static final int VRWebClientError_BadURL = 5;
    public static final int VRWebClientError_BadReply = 6;
    public static final int VRWebClientError_BadReplyMoved = 7;
    public static final int VRWebClientError_BadVerifyCertificateChain = 8;
    public static final int VRWebClientError_BadCreateKeyPair = 9;
    public static final int VRWebClientError_NotEntitled = 10;
    public static final int VRWebClientError_BadCreateStore = 11;
    public static final int VRWebClientError_BadWriteStore = 12;
    public static final int VRWebClientError_BadReadStore = 13;
    public static final int VRWebClientError_BadStoreIntegrity = 14;
    public static final int VRWebClientError_BadStoreFileNoExist = 15;
    public static final int VRWebClientError_BadCert = 16;
    public static final int VRWebClientError_BadINI = 17;
    public static final int VRWebClientError_BadPrivateKey = 18;
    public static final int VRWebClientError_BadConvertPEMToX509 = 19;
    public static final int VRWebClientError_BadPublicEncrypt = 20;
    public static final int VRWebClientError_BadAddX509Entry = 21;
    public static final int VRWebClientError_BadAddX509Subject = 22;
    public static final int VRWebClientError_BadX509Sign = 23;
    public static final int VRWebClientError_CantRetrieveBoot = 24;
    public static final int VRWebClientError_CantProvision = 25;
    public static final int VRWebClientError_BadArguments = 26;
    public static final int VRWebClientError_BadKeyGeneration = 27;
    public static final int VRWebClientError_NotProvisioned = 28;
    public static final int VRWebClientError_CommunicationObjectNotInitialized = 29;
    public static final int VRWebClientError_NoOTTSignature = 30;
    public static final int VRWebClientError_BadOTTSignature = 31;
    public static final int VRWebClientError_KeyFileNotEntitled = 32;
    public static final int VRWebClientError_CertificateExpired = 33;
    public static final int VRWebClientError_IntegrityCheckFailed = 34;
    public static final int VRWebClientError_SecurityError = 35;
    public static final int VRWebClientError_FeatureUnavailable = 36;
    public static final int VRWebClientError_NoUniqueIdentifier = 37;
    public static final int VRWebClientError_VCAS_LAST_ERROR_CODE = 38;
    public static final int VRWebClientError_BadDeviceID = 97;
    public static final int VRWebClientError_ExternalDisplayConnected = 98;
    public static final int VRWebClientError_DeviceRooted = 99;
    
    public static final int VRWebClientError_BadPlayerIntegrationRequest = 96;


	static {
		// Each library load is attempted separately, and a failure is only printed, so the class
		// still initializes. A native method from a library that did not load throws
		// UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("ViewRightWebClient");
			System.out.print("ViewRightWebClient loaded...");
		} catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		try {
			System.loadLibrary("VCASBridge");
			System.out.print("VCASBridge loaded...");
		} catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a DES key from this class's canonical name, decrypts the embedded Base64 value and
	 * returns it as UTF-8 text. Any exception leaves the empty string. The result is passed as
	 * vendor data to SetUniqueIdentifier.
	 */
	private static String GetValidation() {
		String rslt = "";

		VCASService cls = new VCASService();
		System.out.println("My class key: " + cls.getClass().getCanonicalName());

		try {
			// DESKeySpec takes only the first 8 bytes of the name as key material.
			DESKeySpec keySpec = new DESKeySpec(cls.getClass().getCanonicalName().getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);
			byte[] encrypedPwdBytes = Base64.decode("sgBdFHiJvFNxu6BdtQotMpAUoIbcn0xT",
					Base64.DEFAULT);
			// cipher is not thread safe
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plainTextPwdBytes = (cipher.doFinal(encrypedPwdBytes));
			rslt = new String(plainTextPwdBytes, "UTF8");
		} catch (Exception e) {
		}

		return rslt;
	}
	
	/**
	 * Replaces any earlier callback and stops any earlier HDMI observer. HDMI monitoring is best
	 * effort: failures here are ignored and provisioning still works without it.
	 */
	public static void InitVCASService(IVCASServiceCallback cb) {
		ShutdownVCASService();
		serviceCallback = cb;

		try {
			hdmiObserver = new HDMIObserver();
			hdmiObserver.setOnUEventChangeHandler(new UEventStateChangeHandler() {
				@Override
				public void OnUEventStateChange(String newState) {
					Log.i(TAG, "HDMI state changed :" + newState);

					// Copying into a local means a concurrent ShutdownVCASService cannot null the
					// field between the check and the call.
					IVCASServiceCallback cb = serviceCallback;
					if (cb != null) {
						// Reports the hardware state read fresh from the observer rather than
						// parsing newState, so the callback gets the same boolean that
						// IsExternalScreenConnected returns.
						cb.ExternalDisplayStateChanged(IsExternalScreenConnected());
					}
				}
			});
			hdmiObserver.start();
		} catch (Exception e1) {
		}
	}

	/**
	 * Stops the HDMI observer and drops the references. Afterwards errors are no longer reported
	 * through a callback, and IsExternalScreenConnected returns false.
	 */
	public static void ShutdownVCASService() {
		serviceCallback = null;
		if (hdmiObserver != null) {
			hdmiObserver.interrupt();
		}
		hdmiObserver = null;
	}

	public static String VCASVersion() {
		return GetVersion();
	}
	
	/**
	 * True only when native CheckVCASConnection returns 0; any other code is first sent to the
	 * callback, if set.
	 */
	public static boolean IsVCASServiceAvailable() {
		int callRslt = CheckVCASConnection();
		
		if ((callRslt != VRWebClientError_VR_Success) && (serviceCallback != null)) {
			serviceCallback.VCASError(callRslt);
		}
		
		return (callRslt == VRWebClientError_VR_Success);
	}
	
	public static int InitAndProvisionDeviceIfNeeded(String VCASHost, Context ctx) {
		// Each gate stores the code it would fail with before testing, so the first failing
		// check's code is returned. An empty device ID leaves 97, a failed device check 99 and a
		// connected display 98.
		int callRslt = VRWebClientError_BadDeviceID;
		int innerCallRslt = VRWebClientError_VR_Success;
		String deviceID = GetDeviceUniqueID(ctx);

		if ( deviceID != "") {
			callRslt = VRWebClientError_DeviceRooted;
			if (IsDeviceSupported()) {

				callRslt = VRWebClientError_ExternalDisplayConnected;
				if (!IsExternalScreenConnected()) {

					// From here on, each native step runs only if the previous one returned 0, and
					// its own code replaces callRslt.
					callRslt = InitializeSSL();
					if (callRslt == VRWebClientError_VR_Success) {
						// Pairs the hashed device ID with the text from GetValidation.
						innerCallRslt = SetUniqueIdentifier(deviceID, GetValidation());
						callRslt = innerCallRslt;
						if (callRslt == VRWebClientError_VR_Success) {
							// Storage goes to the app's private data directory, and the
							// certificate name is empty.
							innerCallRslt = SetVCASCommunicationHandlerSettings(VCASHost,
									ctx.getApplicationInfo().dataDir, "");
							callRslt = innerCallRslt;
							if (callRslt == VRWebClientError_VR_Success) {
								callRslt = ConnectAndProvisionDevice();
							}
						}
					}
				}
			}
		}

		// Reports any non-zero result, including the Java-side codes 97 to 99, and also logs the
		// code with its name.
		if((callRslt != VRWebClientError_VR_Success) && (serviceCallback != null)) {
			serviceCallback.VCASError(callRslt);
		}
		Log.i(TAG, "VCAS result: " + callRslt + " " + getErrorDescription(callRslt));
		
		return callRslt;
	}
	
	/**
	 * Needs a non-null URL and a buffer of at least 16 bytes; otherwise it reports 96 and returns
	 * false. The native call writes into a separate 16-byte buffer, which is copied into the first
	 * 16 slots of keyContents only on success, so a failed call leaves the caller's array
	 * untouched. Returns true only on success.
	 */
	public static boolean GetKeyFile(String keyURL, byte [] keyContents) {
		boolean rslt = false;
		int callRslt = VRWebClientError_BadPlayerIntegrationRequest;
		
		if ((keyURL != null) && (keyContents != null) && (keyContents.length >=16)) {
			byte [] tmpKeyContents = new byte[16];
			// Any non-zero native code is passed to the callback unchanged.
			callRslt = RetrieveKeyFile(keyURL, tmpKeyContents);
			if (callRslt == VRWebClientError_VR_Success) {
				for (int iCntr = 0; iCntr < tmpKeyContents.length; iCntr++) {
					if (iCntr < keyContents.length) {
						keyContents[iCntr] = tmpKeyContents[iCntr];
					}
				}
				rslt = true;
			} else {
				if (serviceCallback != null) {
					Log.e(TAG, "VCASError GetKeyFile");
					serviceCallback.VCASError(callRslt);
				}
			}
		} else {
			if (serviceCallback != null) {
				Log.e(TAG, "VCASError GetKeyFile VRWebClientError_BadPlayerIntegrationRequest");
				serviceCallback.VCASError(VRWebClientError_BadPlayerIntegrationRequest );
			}
		}
		
		return rslt;
	}
	
	/**
	 * A null state or "0" counts as disconnected, and any other string, for example "1", as
	 * connected. Returns false when no observer exists.
	 */
	public static boolean IsExternalScreenConnected() {
		boolean rslt = false;
		
		if (hdmiObserver != null) {
			String currentState = hdmiObserver.getCurrentHardwareState();
			if ((currentState == null) || (currentState.equalsIgnoreCase("0"))) {
				rslt = false;
			} else {
				rslt = true;
			}
		}
		
		return rslt;
	}
	
	/**
	 * Starts as supported and becomes false on any of three signs: build tags containing
	 * "test-keys", a file at /system/app/Superuser.apk, or any output from running which on su.
	 * The checks are independent, so all three run even after one has already failed.
	 */
	public static boolean IsDeviceSupported() {
        boolean rslt = true;

        String buildTags = Build.TAGS;
        if(buildTags != null && buildTags.contains("test-keys")) {
        	rslt = false;
		}

        try {
            // A security or I/O exception here is ignored and leaves the result as the earlier
            // checks set it.
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
            	rslt = false;
            }
        }
        catch (Exception e) {
        }

		// Runs the command and collects its standard output lines. It returns null if the process
		// cannot start, and otherwise the lines read so far, possibly none if reading fails.
		class ExecShell {
			public ArrayList<String> executeCommand(SHELL_CMD shellCmd){
				String line = null;
				ArrayList<String> fullResponse = new ArrayList<String>();
				Process localProcess = null;
				try {
					localProcess = Runtime.getRuntime().exec(shellCmd.command);
				} catch (Exception e) { return null; }

				BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
				try{
					while ((line = in.readLine()) != null) {
						fullResponse.add(line);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				// The process is destroyed only after its output stream reached end of input or
				// reading failed.
				localProcess.destroy();
				return fullResponse;
			}
		}

        // Root detected if "which su" prints a path
        ArrayList<String> su = new ExecShell().executeCommand(SHELL_CMD.check_su_binary);
        // A null result, meaning the command could not be started, counts as no su found.
        if (su != null && !su.isEmpty()) {
			rslt = false;
        }
		return rslt;
	}
	
	/**
	 * Hashes ANDROID_ID into a name-based (MD5, version 3) UUID string. When ANDROID_ID equals the
	 * fixed value tested here, the telephony device ID is hashed instead. Returns "" when that ID
	 * is null or on any exception; a null ANDROID_ID, for example, throws in getBytes and ends
	 * here.
	 */
	public static String GetDeviceUniqueID(Context context) {
		String rslt = "";
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    try {
		    if(!"9774d56d682e549c".equals(androidId))
		    {
		        rslt = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
		    }
		    else
		    {
		        // getDeviceId can throw SecurityException without the phone-state permission; the
		        // catch then leaves the result as "".
		        String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		        if(deviceId != null){
		            rslt = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
		        } else {
			        rslt = "";
		        }
		    }

	    }catch(Exception e){
	    }
	
		return rslt;
	}
	
	/**
	 * Returns the constant's own name for each code defined above and "Unknown error code" for
	 * anything else. For example, 98 gives "VRWebClientError_ExternalDisplayConnected" and 50 the
	 * default.
	 */
	public static String getErrorDescription(int errorCode) {
		String errorDesc = "Unknown error code"; 
		switch(errorCode) {
		case VCASService.VRWebClientError_VR_Success:
			errorDesc = "VRWebClientError_VR_Success"; 
			break;
		case VCASService.VRWebClientError_NoConnect:
			errorDesc = "VRWebClientError_NoConnect"; 
			break;
		case VCASService.VRWebClientError_GeneralError:
			errorDesc = "VRWebClientError_GeneralError"; 
			break;
		case VCASService.VRWebClientError_BadMemoryAlloc:
			errorDesc = "VRWebClientError_BadMemoryAlloc"; 
			break;
		case VCASService.VRWebClientError_BadRandNumGen:
			errorDesc = "VRWebClientError_BadRandNumGen"; 
			break;
		case VCASService.VRWebClientError_BadURL:
			errorDesc = "VRWebClientError_BadURL"; 
			break;
		case VCASService.VRWebClientError_BadReply:
			errorDesc = "VRWebClientError_BadReply"; 
			break;
		case VCASService.VRWebClientError_BadReplyMoved:
			errorDesc = "VRWebClientError_BadReplyMoved"; 
			break;
		case VCASService.VRWebClientError_BadVerifyCertificateChain:
			errorDesc = "VRWebClientError_BadVerifyCertificateChain"; 
			break;
		case VCASService.VRWebClientError_BadCreateKeyPair:
			errorDesc = "VRWebClientError_BadCreateKeyPair"; 
			break;
		case VCASService.VRWebClientError_NotEntitled:
			errorDesc = "VRWebClientError_NotEntitled"; 
			break;
		case VCASService.VRWebClientError_BadCreateStore:
			errorDesc = "VRWebClientError_BadCreateStore"; 
			break;
		case VCASService.VRWebClientError_BadWriteStore:
			errorDesc = "VRWebClientError_BadWriteStore"; 
			break;
		case VCASService.VRWebClientError_BadReadStore:
			errorDesc = "VRWebClientError_BadReadStore"; 
			break;
		case VCASService.VRWebClientError_BadStoreIntegrity:
			errorDesc = "VRWebClientError_BadStoreIntegrity"; 
			break;
		case VCASService.VRWebClientError_BadStoreFileNoExist:
			errorDesc = "VRWebClientError_BadStoreFileNoExist"; 
			break;
		case VCASService.VRWebClientError_BadCert:
			errorDesc = "VRWebClientError_BadCert"; 
			break;
		case VCASService.VRWebClientError_BadINI:
			errorDesc = "VRWebClientError_BadINI"; 
			break;
		case VCASService.VRWebClientError_BadPrivateKey:
			errorDesc = "VRWebClientError_BadPrivateKey"; 
			break;
		case VCASService.VRWebClientError_BadConvertPEMToX509:
			errorDesc = "VRWebClientError_BadConvertPEMToX509"; 
			break;
		case VCASService.VRWebClientError_BadPublicEncrypt:
			errorDesc = "VRWebClientError_BadPublicEncrypt"; 
			break;
		case VCASService.VRWebClientError_BadAddX509Entry:
			errorDesc = "VRWebClientError_BadAddX509Entry"; 
			break;
		case VCASService.VRWebClientError_BadAddX509Subject:
			errorDesc = "VRWebClientError_BadAddX509Subject"; 
			break;
		case VCASService.VRWebClientError_BadX509Sign:
			errorDesc = "VRWebClientError_BadX509Sign"; 
			break;
		case VCASService.VRWebClientError_CantRetrieveBoot:
			errorDesc = "VRWebClientError_CantRetrieveBoot"; 
			break;
		case VCASService.VRWebClientError_CantProvision:
			errorDesc = "VRWebClientError_CantProvision"; 
			break;
		case VCASService.VRWebClientError_BadArguments:
			errorDesc = "VRWebClientError_BadArguments"; 
			break;
		case VCASService.VRWebClientError_BadKeyGeneration:
			errorDesc = "VRWebClientError_BadKeyGeneration"; 
			break;
		case VCASService.VRWebClientError_NotProvisioned:
			errorDesc = "VRWebClientError_NotProvisioned"; 
			break;
		case VCASService.VRWebClientError_CommunicationObjectNotInitialized:
			errorDesc = "VRWebClientError_CommunicationObjectNotInitialized"; 
			break;
		case VCASService.VRWebClientError_NoOTTSignature:
			errorDesc = "VRWebClientError_NoOTTSignature"; 
			break;
		case VCASService.VRWebClientError_BadOTTSignature:
			errorDesc = "VRWebClientError_BadOTTSignature"; 
			break;
		case VCASService.VRWebClientError_KeyFileNotEntitled:
			errorDesc = "VRWebClientError_KeyFileNotEntitled"; 
			break;
		case VCASService.VRWebClientError_CertificateExpired:
			errorDesc = "VRWebClientError_CertificateExpired"; 
			break;
		case VCASService.VRWebClientError_IntegrityCheckFailed:
			errorDesc = "VRWebClientError_IntegrityCheckFailed"; 
			break;
		case VCASService.VRWebClientError_SecurityError:
			errorDesc = "VRWebClientError_SecurityError"; 
			break;
		case VCASService.VRWebClientError_FeatureUnavailable:
			errorDesc = "VRWebClientError_FeatureUnavailable"; 
			break;
		case VCASService.VRWebClientError_NoUniqueIdentifier:
			errorDesc = "VRWebClientError_NoUniqueIdentifier";
			break;
		case VCASService.VRWebClientError_VCAS_LAST_ERROR_CODE:
			errorDesc = "VRWebClientError_VCAS_LAST_ERROR_CODE";
			break;
		case VCASService.VRWebClientError_ExternalDisplayConnected:
			errorDesc = "VRWebClientError_ExternalDisplayConnected";
			break;
		case VCASService.VRWebClientError_BadDeviceID:
			errorDesc = "VRWebClientError_BadDeviceID";
			break;
		case VCASService.VRWebClientError_BadPlayerIntegrationRequest:
			errorDesc = "VRWebClientError_BadPlayerIntegrationRequest";
			break;
		case VCASService.VRWebClientError_DeviceRooted:
			errorDesc = "VRWebClientError_DeviceRooted";
			break;
		}
		
		return errorDesc; 
	}

	// JNI functions
	private static native int CheckVCASConnection();
	private static native String GetVersion();
	private static native void SetLogging(boolean enabled);
	private static native int InitializeSSL();

	private static native int SetUniqueIdentifier(String androidId, String vendorData);
	/**
	 * Fills the given array with key bytes; GetKeyFile always passes a fresh 16-byte buffer.
	 */
	private static native int RetrieveKeyFile(String keyURL, byte [] keyContents);
	private static native String GetUniqueIdentifier();	
	private static native void SetKeyRetrievalStatusCallback();
	/**
	 * InitAndProvisionDeviceIfNeeded passes the server host, the app data directory and an empty
	 * certificate name.
	 */
	private static native int SetVCASCommunicationHandlerSettings(String bl, String storageDirectory, String cert_name);
	private static native int IsDeviceProvisioned();
	private static native boolean StatusIsProvisioned();
	private static native String StatusCompanyName();
	private static native boolean StatusIsCertExpired();
	private static native long StatusCertExpirationTime();
	private static native int ConnectAndProvisionDevice();


	/**
	 * Holds fixed argument arrays for Runtime.exec, which runs them directly without a shell;
	 * check_su_binary asks which for the path of su.
	 */
	private enum SHELL_CMD {
		check_su_binary(new String[] {"/system/xbin/which","su"});
		String[] command;

		SHELL_CMD(String[] command){
			this.command = command;
		}
	}

}
