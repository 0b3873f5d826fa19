// Stand-in for the Alipay payment SDK (com.alipay.sdk.app.PayTask): no Alipay here. payV2
// records the order info and answers as if the user cancelled (resultStatus "6001"); only test
// code may set PayTask.paid to make it answer paid ("9000"). The app never sets it.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayTask {
    /** Test switch: when true payV2 answers paid. */
    public static volatile boolean paid;
    /** Order info strings passed to payV2, oldest first. */
    public static final List<String> orders = Collections.synchronizedList(new ArrayList<String>());

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        orders.add(orderInfo);
        Map<String, String> result = new HashMap<>();
        if (paid) {
            result.put("resultStatus", "9000");
            result.put("result", "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\"}}");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
