// Stand-in for the Umeng share SDK (com.umeng.socialize.media): an image to share, given as a
// URL/path or as a drawable resource id. It only holds what it was given.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String url;
    private final int resId;

    public UMImage(Context context, String url) {
        this.url = url;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        this.url = null;
        this.resId = resId;
    }

    /** Null when built from a resource. */
    public String getUrl() {
        return url;
    }

    /** 0 when built from a URL. */
    public int getResId() {
        return resId;
    }

    @Override
    public String toString() {
        return url != null ? url : "res:" + resId;
    }
}
