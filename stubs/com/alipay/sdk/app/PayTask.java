// Stand-in for the Alipay payment SDK (com.alipay.sdk.app.PayTask): no Alipay here. payV2
// records the order info and answers as if the user cancelled (resultStatus "6001"); only test
// code may set PayTask.paid to make it answer paid ("9000"). The app never sets it.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PayTask {
    /** Test switch: when true payV2 answers paid. */
    public static volatile boolean paid;
    /** Order info strings passed to payV2, oldest first. */
    public static final List<String> orders = Collections.synchronizedList(new ArrayList<String>());

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        orders.add(orderInfo);
        return Collections.singletonMap("resultStatus", paid ? "9000" : "6001");
    }
}
