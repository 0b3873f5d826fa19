// Stand-in for the Getui push SDK (com.igexin.sdk.PushService): the long-running push service
// the app extends. No push connection here; it only counts its start commands.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    /** How many start commands push services have received. */
    public static volatile int startCount;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startCount++;
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
