package com.pn.sdk.bean;

import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.wechat.IWechatPaymentListener;

/**
 * A product being paid through WeChat or Alipay: product id, order id, amount and the listener
 * told about the payment's result.
 */
public class PnProduct {
    public String mProductID;
    public String mOrderId;
    public int mAmount;
    public IWechatPaymentListener mWeixinListener;
    public IAliPaymentListener mAliListener;

    /**
     * WeChat payment.
     */
    public PnProduct(String productId, String orderId, int amount, IWechatPaymentListener listener) {
        this.mProductID = productId;
        this.mOrderId = orderId;
        this.mAmount = amount;
        this.mWeixinListener = listener;
    }

    /**
     * Alipay payment; the amount is not known here and stays 0.
     */
    public PnProduct(String productId, String orderId, IAliPaymentListener listener) {
        this.mProductID = productId;
        this.mOrderId = orderId;
        this.mAliListener = listener;
    }
}
