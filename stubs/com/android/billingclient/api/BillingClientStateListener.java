/* Stand-in for Play Billing Library's BillingClientStateListener: setup and disconnect callbacks. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
