package com.pn.sdk.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Receives the product details of a query; the list is null when the query failed.
 */
public interface ISkuDetailsResponseListener {
    void onSkuDetailsResponse(List<SkuDetails> skuDetailsList);
}
