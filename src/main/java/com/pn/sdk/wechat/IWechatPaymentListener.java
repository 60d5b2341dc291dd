package com.pn.sdk.wechat;

/**
 * Result of a WeChat payment (WechatHelper.sendPayReq / BaseWXPayEntryActivity).
 */
public interface IWechatPaymentListener {
    void onPaymentSuccess(String productId);

    void onError();

    void onCancel();

    /**
     * Told false when WeChat is not installed and no payment was started.
     */
    void onInstalled(boolean installed);
}
