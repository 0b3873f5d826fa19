package com.welvario.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.igexin.sdk.PushManager;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.tencent.mmkv.MMKV;

import app.config.DiamondConfig;
import app.util.ActivityStack;
import app.util.TheiaStorage;

/**
 * The application: sets up the key-value store, the environment and the activity stack that the
 * rest of the app reads.
 */
public class App extends Application {
    public static App instance;

    // 个推 clientId, set when the push service reports it
    private String cid = "";

    public static App getInstance() {
        return instance;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MMKV.initialize(this);
        // the header every SmartRefreshLayout shows as it is pulled down (no layout sets one)
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> new ClassicsHeader(context));
        DiamondConfig.INSTANCE.setEnvironment(TheiaStorage.INSTANCE.getEnvironment());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityStack.getInstance().push(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().removeActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
        // 个推: the client id it reports goes to GetuiIntentService
        PushManager.getInstance().initialize(this);
    }
}
