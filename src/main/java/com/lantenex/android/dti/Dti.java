/*
 * Holds the app-wide constants: logging and build switches, server hosts and ports, intent-extra
 * and fragment keys, message codes and process names. It also has one helper that builds the
 * websocket address. PRODUCTION chooses between the PROD_ and DEV_ endpoint sets, both when the
 * static fields are initialised and inside getWsUri. getWsUri combines the device's Wi-Fi IPv4
 * address with the current time to form a per-connection user id.
 */
package com.lantenex.android.dti;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

public class Dti {
    public static final boolean LOG_ERROR = true;
    public static final boolean LOG_DEBUG = false;
    public static final boolean DEBUG = false;
    public static final boolean LOG_METHODS = false;
    public static final boolean RELEASE = true;

    /**
     * Switching this changes WS_INIT_URI, IO_URI, IO_NS and getWsUri; the non-final WISE_ and
     * VCAS_ fields below do not depend on it.
     */
    public static final boolean PRODUCTION = true; //selects production or development endpoints

    public static String DEV_WISE_HOST = "203.0.113.10";
    public static int DEV_WISE_PORT = 8080;
    /**
     * Built once during class initialisation, so assigning DEV_WISE_HOST or DEV_WISE_PORT later
     * does not update this URL; the same holds for the other derived server strings.
     */
    public static String DEV_WISE_URL = "http://" + Dti.DEV_WISE_HOST + ":" + Dti.DEV_WISE_PORT + "/test.html";

    public static String DEV_VCAS_HOST = "203.0.113.10";
    public static int DEV_VCAS_PORT = 8181;
    public static String DEV_VCAS_SERVER = Dti.DEV_VCAS_HOST + ":" + Dti.DEV_VCAS_PORT;

    public static String WISE_HOST = "media-server.example";
    public static int WISE_PORT = 80;
    public static String WISE_URL = "http://" + Dti.WISE_HOST;

    public static String VCAS_HOST = "license-server.example";
    public static int VCAS_PORT = 80;
    public static String VCAS_SERVER = Dti.VCAS_HOST + ":" + Dti.VCAS_PORT;

    public static final int VCAS_PROVISIONING_RETRIES = 5;
    public static final int PLAYER_CONTROLLS_TIMEOUT_MILLIS = 5 * 1000; //ms

    /**
     * These refer to constants declared further down. That works only because those are
     * compile-time constants; if they stopped being constants, these fields would be null after
     * class initialisation.
     */
    public static String WS_INIT_URI = Dti.PRODUCTION ? Dti.PROD_WS_INIT_URI : Dti.DEV_WS_INIT_URI;
    public static String IO_URI = Dti.PRODUCTION ? Dti.PROD_IO_URI : Dti.DEV_IO_URI;
    public static String IO_NS = Dti.PRODUCTION ? Dti.PROD_IO_NS : Dti.DEV_IO_NS;

    public static final String DTI_URI_SCHEME = "dtihls";

    public static final int SPLASH_MIN_TIME_MILLIS = 2 * 1000; //ms

    /**
     * ControllerActivity shows a message for any code above MESSAGE_NONE, so new message codes
     * must be zero or greater.
     */
    public static final int MESSAGE_NONE            = -1;
    public static final int MESSAGE_OTHER_ERROR     = 0;
    public static final int MESSAGE_PROVISIONING_ERROR  = 1;
    public static final int MESSAGE_VIDEO_COMPLETE = 2;

    /**
     * Fragments are looked up again by these tags, so each tag must stay distinct.
     */
    public static final String     FRAGMENT_SPLASH_TAG = "com.lantenex.android.dti.FRAGMENT_SPLASH_TAG";
    public static final String   FRAGMENT_WELCOME_TAG = "com.lantenex.android.dti.FRAGMENT_WELCOME_TAG";
    public static final String   FRAGMENT_MESSAGE_TAG = "com.lantenex.android.dti.FRAGMENT_MESSAGE_TAG";
    public static final String   FRAGMENT_NETWORK_TAG = "com.lantenex.android.dti.FRAGMENT_NETWORK_TAG";
    public static final String FRAGMENT_NOTIFICATION_TAG = "com.lantenex.android.dti.FRAGMENT_NOTIFICATION_TAG";
    public static final String           URL_STATE_KEY = "com.lantenex.android.dti.URL_STATE_KEY";
    public static final String        PLAYER_STATE_KEY = "com.lantenex.android.dti.PLAYER_STATE_KEY";

    /**
     * ControllerActivity puts the URL and position under these keys when it starts the player, and
     * reads message, notification and position from the player's result. The position and message
     * keys also name its saved-state entries.
     */
    public static final String INTENT_URL_EXTRA = "com.lantenex.android.dti.INTENT_URL_EXTRA";
    public static final String INTENT_POSITION_EXTRA = "com.lantenex.android.dti.INTENT_POSITION_EXTRA";
    public static final String INTENT_MESSAGE_EXTRA = "com.lantenex.android.dti.INTENT_MESSAGE_EXTRA";
    public static final String INTENT_NOTIFICATION_EXTRA = "com.lantenex.android.dti.INTENT_NOTIFICATION_EXTRA";
    private static final String TAG = "Dti";
    public static final int DEFAULT_CONNECTION_TIMEOUT = 2000;

    public static String getWsUri(Context context) {
        WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Example: an int whose bytes from lowest to highest are 1, 2, 3 and 4 prints as 1.2.3.4.
        // Each byte is masked with 0xff, which drops the sign bits that the arithmetic shift
        // carries into a negative int.
        int ipAddr = wifiMan.getConnectionInfo().getIpAddress();
        // The address is stored little-endian, so print the lowest byte first
        String ip = String.format(
                "%d.%d.%d.%d",
                (ipAddr & 0xff),
                (ipAddr >> 8 & 0xff),
                (ipAddr >> 16 & 0xff),
                (ipAddr >> 24 & 0xff)
        );
        // The millisecond timestamp makes ids from the same device differ between calls.
        String uid = ip + "_" + System.currentTimeMillis();

        Log.d(TAG, "UID: " + uid);

        // Both URIs end in user=, so the id becomes the value of that query parameter.
        return Dti.PRODUCTION ?
                Dti.PROD_WS_URI + uid :
                Dti.DEV_WS_URI + uid;
    }

    public static final String DEV_IO_URI = "http://push-dev.example:1339";
    public static final String DEV_IO_NS = "/ns";
    public static final String DEV_WS_INIT_URI = "http://" + "192.168.1.77" + "/dti/init";
    public static final String DEV_WS_URI = "ws://push-dev.example:1340/ws?group=pax&subgroup=all&user=";
    public static final String PROCESS_NAME_CONTROLLER = "com.lantenex.android.dti:Controller";
    /**
     * ControllerActivity finds the running player process by this name, ignoring case, in order to
     * kill it.
     */
    public static final String PROCESS_NAME_PLAYER = "com.lantenex.android.dti:Player";
    public static final String PROCESS_NAME_MAIN = "com.lantenex.android.dti";

    //wise constants
    public static final String PROD_WISE_HOST = "media-server.example";
    public static final int PROD_WISE_PORT = 80;
    public static final String PROD_WISE_URL = "http://" + Dti.PROD_WISE_HOST;

    //vcas constants
    public static final String PROD_VCAS_HOST = "license-server.example";
    public static final int PROD_VCAS_PORT = 80;
    public static final String PROD_VCAS_SERVER = Dti.PROD_VCAS_HOST + ":" + Dti.PROD_VCAS_PORT;

    //wss and web server constants
    public static final String PROD_WS_INIT_URI = Dti.PROD_WISE_URL + "/common/xhr/getServerStatus.php";
    public static final String PROD_IO_URI = Dti.PROD_WISE_URL + ":1337";
    public static final String PROD_IO_NS = "/ns";
    public static final String PROD_WS_URI = "ws://" + Dti.PROD_WISE_HOST + ":1337/ws?group=pax&subgroup=all&user=";
}
