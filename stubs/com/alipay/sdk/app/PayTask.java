/* Stand-in for the Alipay SDK's PayTask: there is no Alipay cashier here, so every payment comes back
   unpaid, as if the user had cancelled (resultStatus "6001"). */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static final String TAG = "Alipay";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.d(TAG, "PayTask.payV2: orderInfo=" + orderInfo + ", showLoading=" + showLoading
                + ", env=" + (EnvUtils.getEnv() == null ? "ONLINE" : EnvUtils.getEnv())
                + ", activity=" + (activity == null ? null : activity.getClass().getName()));
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "cancel");
        result.put("result", "");
        Log.d(TAG, "PayTask.payV2 -> " + result);
        return result;
    }
}
