// Stand-in for the Getui push SDK (com.igexin.sdk.GTIntentService): the service whose callbacks
// the app overrides to receive push events. PushManager.initialize creates the app's subclass
// (declared in the manifest) and delivers the client id through deliverClientId.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage message);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage message);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage message);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage message);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Gives a service created outside the framework the application as its base context, then
     * reports the service as online and hands it the client id, as the push SDK does after
     * registering.
     */
    final void deliverClientId(Context context, String clientId) {
        if (getBaseContext() == null) {
            attachBaseContext(context.getApplicationContext());
        }
        onReceiveClientId(context, clientId);
        onReceiveOnlineState(context, true);
    }
}
