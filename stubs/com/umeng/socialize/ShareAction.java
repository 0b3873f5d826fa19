// Stand-in for the Umeng share SDK (com.umeng.socialize.ShareAction): no WeChat here. share()
// records the action (activity, platform, media) in ShareAction.shared and answers the
// callback: onStart then onResult.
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
        callback.onResult(platform);
    }
}
