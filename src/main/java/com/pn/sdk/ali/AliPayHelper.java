package com.pn.sdk.ali;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.utils.PnLog;

import java.util.Map;

/**
 * @describe 支付宝支付工具类
 */
public class AliPayHelper {

    private final static String TAG = "PnSDK AliPayHelper";

    /** resultStatus Alipay returns for a paid order. */
    private static final String RESULT_STATUS_SUCCESS = "9000";

    /**
     * Runs the Alipay pay task for orderInfo (the signed order string from the server). The task
     * blocks, so it runs on a background thread; its result is handed back on the UI thread to
     * product.mAliListener: "9000" means paid, everything else is reported as onCancel.
     */
    public static void aliPay(final Activity activity, final String orderInfo, final PnProduct product) {
        PnLog.v(TAG, "**--aliPay()--**");
        PnLog.d(TAG, "aliPay productId: " + product.mProductID + " , orderId: " + product.mOrderId);

        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(activity);
                final Map<String, String> result = payTask.payV2(orderInfo, true);
                PnLog.d(TAG, "aliPay result: " + result);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult(result, product.mAliListener);
                    }
                });
            }
        }).start();
    }

    private static void notifyResult(Map<String, String> result, IAliPaymentListener listener) {
        if (listener == null) {
            PnLog.e(TAG, "aliPay listener is null , return!");
            return;
        }
        String resultStatus = result == null ? null : result.get("resultStatus");
        if (TextUtils.equals(resultStatus, RESULT_STATUS_SUCCESS)) {
            PnLog.d(TAG, "aliPay success");
            listener.onPaymentSuccess();
        } else {
            PnLog.e(TAG, "aliPay not paid, resultStatus: " + resultStatus);
            listener.onCancel();
        }
    }
}
