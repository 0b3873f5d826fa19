// Stand-in for the HeyTap (OPPO) push SDK (com.heytap.msp.push.HeytapPushManager): no OPPO push
// service here, so by default push is unsupported and there is no register id. Both are
// settings of the stand-in (supportPush, registerId); init and permission requests are recorded.
package com.heytap.msp.push;

import android.content.Context;

public final class HeytapPushManager {
    /** Whether the device counts as supporting HeyTap push (default false). */
    public static volatile boolean supportPush;
    /** The register id getRegisterID returns (default null: never registered). */
    public static volatile String registerId;
    /** True once init was called; debugMode as given. */
    public static volatile boolean initialized;
    public static volatile boolean debugMode;
    /** How many times the notification permission was requested. */
    public static volatile int permissionRequests;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
        initialized = true;
        debugMode = debug;
    }

    public static boolean isSupportPush() {
        return supportPush;
    }

    public static String getRegisterID() {
        return registerId;
    }

    public static void requestNotificationPermission() {
        permissionRequests++;
    }
}
