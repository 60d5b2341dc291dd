package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

/**
 * Told by BillingManager about the billing client's set-up, purchases, consumption and errors.
 */
public interface IBillingUpdatesListener {
    void onBillingClientSetupFinished(boolean isSetup);

    void onConsumeFinished(String purchaseToken, int responseCode);

    /**
     * @param purchase the purchase, or null when there is none
     */
    void onPurchaseUpdate(Purchase purchase, boolean isPurchasing);

    void onBillingStates(int responseCode);

    void launchBillingFlow();
}
