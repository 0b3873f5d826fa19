// Stand-in for the Umeng share SDK settings (com.umeng.socialize.Config): records whether
// mini-program shares target the preview version.
package com.umeng.socialize;

public final class Config {
    /** True once setMiniPreView() was called. */
    public static volatile boolean miniPreView;

    private Config() {
    }

    public static void setMiniPreView() {
        miniPreView = true;
    }
}
