// Stand-in for the Umeng share SDK (com.umeng.socialize.media): a WeChat mini-program card to
// share: a web page (fallback URL, title, description, thumbnail) with a page path and the
// mini-program's user name. It only holds what it was given.
package com.umeng.socialize.media;

public class UMMin extends UMWeb {
    private String path;
    private String userName;

    public UMMin(String url) {
        super(url);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
