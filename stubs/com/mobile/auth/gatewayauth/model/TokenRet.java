// Stand-in for the Aliyun one-key phone login SDK (com.mobile.auth.gatewayauth.model): the token
// result the app parses from the listener's JSON with fastjson (code and token).
package com.mobile.auth.gatewayauth.model;

public class TokenRet {
    private String code;
    private String token;

    public TokenRet() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
