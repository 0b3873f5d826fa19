// Stand-in for the Umeng share SDK (com.umeng.socialize.bean): the share targets the app uses.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    WXWORK
}
