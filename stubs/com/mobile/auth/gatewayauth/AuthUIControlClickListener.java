// Stand-in for the Aliyun one-key phone login SDK (com.mobile.auth.gatewayauth): told about
// clicks on the auth page's own controls ("700002" login button, "700000" back).
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
