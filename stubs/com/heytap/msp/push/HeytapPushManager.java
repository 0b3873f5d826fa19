// Stand-in for the HeyTap (OPPO) push SDK (com.heytap.msp.push.HeytapPushManager): no OPPO push
// service here, so by default push is unsupported and there is no register id. Both are
// settings of the stand-in (supportPush, registerId); init is recorded.
package com.heytap.msp.push;

import android.content.Context;

public final class HeytapPushManager {
    /** Whether the device counts as supporting HeyTap push (default false). */
    public static volatile boolean supportPush;
    /** The register id getRegisterID returns (default null: never registered). */
    public static volatile String registerId;
    /** True once init was called. */
    public static volatile boolean initialized;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
        initialized = true;
    }

    public static boolean isSupportPush() {
        return supportPush;
    }

    public static String getRegisterID() {
        return registerId;
    }

    public static void requestNotificationPermission() {
    }
}
