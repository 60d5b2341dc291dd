/* Stand-in for Play Billing Library 2.x/3.0 BillingClient: a store that answers unpaid. Product details
 * come from the catalogue asset pnsdk/billing_catalogue.json; a purchase flow completes no purchase. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";
    private static final String CATALOGUE_ASSET = "pnsdk/billing_catalogue.json";

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** The listener purchase results go to; a test delivers a purchase to it to "pay". */
    public PurchasesUpdatedListener getListener() {
        return listener;
    }

    /** The listener of the last startConnection; a test tells it of a failed setup or a lost service. */
    public BillingClientStateListener getStateListener() {
        return stateListener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        Log.d(TAG, "startConnection");
        this.stateListener = stateListener;
        ready = true;
        // Unlike the library, which binds to the Play service and reports setup later on the main
        // thread, this client is ready at once and reports OK inside this call; setup never fails.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        Log.d(TAG, "endConnection");
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        Log.d(TAG, "querySkuDetailsAsync type=" + params.skuType + " skus=" + params.skusList);
        if (!ready) {
            responseListener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        if (TextUtils.isEmpty(params.skuType)) {
            responseListener.onSkuDetailsResponse(
                    result(BillingResponseCode.DEVELOPER_ERROR, "SKU type can't be empty."), null);
            return;
        }
        // Products come from the asset catalogue rather than the Play store, and the listener is
        // called before this method returns instead of later on the main thread.
        List<SkuDetails> found = new ArrayList<>();
        try {
            JSONArray catalogue = new JSONArray(readCatalogue());
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject product = catalogue.getJSONObject(i);
                if (params.skuType.equals(product.optString("type"))
                        && params.skusList != null
                        && params.skusList.contains(product.optString("productId"))) {
                    found.add(new SkuDetails(product.toString()));
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot read " + CATALOGUE_ASSET, e);
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, e.toString()), null);
            return;
        }
        Log.d(TAG, "querySkuDetailsAsync found " + found.size());
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    /** Opens no purchase screen: the flow ends as cancelled by the user, reported on the main thread. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult launched;
        final BillingResult outcome;
        if (!ready) {
            launched = disconnected();
            outcome = launched;
        } else if (params.skuDetails == null) {
            launched = result(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails must be set.");
            outcome = launched;
        } else {
            Log.d(TAG, "launchBillingFlow sku=" + params.skuDetails.getSku() + ": no purchase is made");
            launched = result(BillingResponseCode.OK, "");
            outcome = result(BillingResponseCode.USER_CANCELED, "No purchase was made.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(outcome, null);
            }
        });
        return launched;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Log.d(TAG, "consumeAsync token=" + params.purchaseToken);
        // Any token consumes with OK, even one never bought here, where the Play service would
        // answer ITEM_NOT_OWNED.
        BillingResult outcome = ready ? result(BillingResponseCode.OK, "") : disconnected();
        responseListener.onConsumeResponse(outcome, params.purchaseToken);
    }

    /** Nothing has been bought here, so the owned purchases are always none. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        Log.d(TAG, "queryPurchases type=" + skuType);
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
    }

    private String readCatalogue() throws IOException {
        StringBuilder text = new StringBuilder();
        try (InputStream in = context.getAssets().open(CATALOGUE_ASSET);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This build makes no checks; the library's build throws when enablePendingPurchases was
         * not called or no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Only INAPP is defined here; the library also defines SUBS.
     */
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }
}
