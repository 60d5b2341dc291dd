/*
 * Extends the Play Billing Purchase with an item type supplied by the caller. The constructor
 * passes the JSON and signature to the superclass, so a JSONException there aborts construction.
 * Most accessors delegate unchanged, and toString prefixes the original JSON with the stored type.
 */
package com.pn.sdk.billing.util;

import org.json.JSONException;

public class Purchase extends com.android.billingclient.api.Purchase {
    String mItemType;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        super(jsonPurchaseInfo, signature);
        mItemType = itemType;
    }

    public String getItemType() {
        return mItemType;
    }

    @Override
    public String getOrderId() {
        return super.getOrderId();
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    @Override
    public String getSku() {
        return super.getSku();
    }

    @Override
    public long getPurchaseTime() {
        return super.getPurchaseTime();
    }

    @Override
    public int getPurchaseState() {
        return super.getPurchaseState();
    }

    @Override
    public String getDeveloperPayload() {
        return super.getDeveloperPayload();
    }

    /**
     * Exposes the superclass purchase token under a shorter name.
     */
    public String getToken() {
        return super.getPurchaseToken();
    }

    @Override
    public String getOriginalJson() {
        return super.getOriginalJson();
    }

    @Override
    public String getSignature() {
        return super.getSignature();
    }

    @Override
    public boolean isAutoRenewing() {
        return super.isAutoRenewing();
    }

    @Override
    public String toString() {
        // For example, type "inapp" gives "PurchaseInfo(type:inapp):" followed by the raw JSON.
        return "PurchaseInfo(type:" + mItemType + "):" + getOriginalJson();
    }
}
