// Stand-in for the Aliyun one-key phone login SDK (com.mobile.auth.gatewayauth): receives the
// result of getLoginToken as a JSON string ({"code":..,"token":..} or {"code":..,"msg":..}).
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
