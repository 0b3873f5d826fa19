// Stand-in for the Getui push SDK entry point (com.igexin.sdk.PushManager). initialize(context)
// registers "as the SDK would": it starts the manifest's PushService subclass, makes up a client
// id (kept for the process), and on the main looper creates the GTIntentService subclass
// declared in the manifest and calls
// its onReceiveClientId(context, clientId).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private volatile String clientId;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Class<?> push = findManifestService(app, PushService.class);
        if (push != null) {
            try {
                app.startService(new Intent(app, push));
            } catch (RuntimeException ignored) {
                // background start not allowed: the client id is still delivered below
            }
        }
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        final String cid = clientId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Class<?> target = findManifestService(app, GTIntentService.class);
                if (target == null) return;
                try {
                    GTIntentService service = (GTIntentService) target.getDeclaredConstructor().newInstance();
                    service.deliverClientId(app, cid);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + target.getName(), e);
                }
            }
        });
    }

    /** The first service in the manifest whose class extends base, or null. */
    private static Class<?> findManifestService(Context context, Class<?> base) {
        try {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services == null) return null;
            for (ServiceInfo s : info.services) {
                try {
                    Class<?> c = Class.forName(s.name, false, context.getClassLoader());
                    if (base.isAssignableFrom(c)) return c;
                } catch (ClassNotFoundException ignored) {
                    // not loadable in this process
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // no package info
        }
        return null;
    }
}
