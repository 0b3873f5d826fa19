// Stand-in for the Umeng share SDK (com.umeng.socialize.ShareAction): no WeChat here. share()
// records the action (activity, platform, media) in ShareAction.shared and answers the
// callback: onStart then onResult, or, when ShareAction.appInstalled is false, onStart then
// onError with an error whose message carries Umeng's "not installed" code 2008.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareAction {
    /** Every shared action, oldest first. */
    public static final List<ShareAction> shared = Collections.synchronizedList(new ArrayList<ShareAction>());
    /** Whether the target app counts as installed (tests may set it false). */
    public static volatile boolean appInstalled = true;

    public final Activity activity;
    /** The UMWeb or UMMin given to withMedia. */
    public Object media;
    public SHARE_MEDIA platform;
    public UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        media = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        callback = listener;
        return this;
    }

    public void share() {
        shared.add(this);
        if (callback == null) return;
        callback.onStart(platform);
        if (appInstalled) {
            callback.onResult(platform);
        } else {
            callback.onError(platform, new Throwable("错误码：2008 错误信息：没有安装应用"));
        }
    }

    /** For tests: the last shared action, or null. */
    public static ShareAction last() {
        synchronized (shared) {
            return shared.isEmpty() ? null : shared.get(shared.size() - 1);
        }
    }

    /** For tests: forgets the recorded shares and marks the app installed again. */
    public static void reset() {
        shared.clear();
        appInstalled = true;
    }
}
