package com.pn.sdk.ali;

/**
 * 支付宝支付结果回调
 */
public interface IAliPaymentListener {

    /**
     * Alipay reported the order as paid (resultStatus "9000").
     */
    void onPaymentSuccess();

    /**
     * Any other outcome: cancelled, failed or still pending.
     */
    void onCancel();
}
