// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api): the user profile handed to
// Unicorn.setUserInfo (user id and a JSON array of profile items).
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String data;
}
