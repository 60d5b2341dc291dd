/*
 * Wraps the Google Play Billing client for in-app products: it queries product details and owned
 * purchases, launches the purchase dialog and consumes purchase tokens. Every request is wrapped
 * in a Runnable and passed to executeServiceRequest, which runs it at once when the client is
 * ready and otherwise connects first and runs it only if setup returns OK. Purchase results,
 * whether delivered by the client after launchBillingFlow or replayed from queryPurchases, meet in
 * onPurchasesUpdated. From there the last purchase goes to the updates listener, or the failure
 * code goes to onBillingStates. The static mIsPurchasing flag decides whether failures also show
 * an on-screen message.
 */
package com.pn.sdk.billing;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in the constructor, so the outcome of every
 * launchBillingFlow call arrives in onPurchasesUpdated on this instance.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "PnSDK BillingManager";
    private static final int REMEDY_TIMES = 10;
    /**
     * Static, so it is shared by every instance. It is set to true by initiatePurchaseFlow and
     * overwritten by onQueryPurchasesFinished after a successful query. While it is false,
     * showFail and showFailResetGame show nothing, and its value is passed to onPurchaseUpdate.
     */
    private static boolean mIsPurchasing = false;
    private static BillingManager mBillingManager = null;
    private final int WHAT_REMEDY_ONCE = 0x02;
    private final int WHAT_REMEDY = 0x03;
    private Activity mActivity;
    private BillingClient mBillingClient;
    private IBillingUpdatesListener mBillingUpdatesListener;
    /**
     * Stays -1 until onBillingSetupFinished first completes. The SERVICE_DISCONNECTED branch there
     * returns early, so after that code it keeps its previous value.
     */
    private int mBillingClientResponseCode = -1;

    /**
     * Keyed by SKU and filled by initiatePurchaseFlow, so it holds the details of products a
     * purchase was started for; a second purchase of the same SKU replaces the entry.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Only builds the client and does not connect it; the first request routed through
     * executeServiceRequest starts the connection.
     */
    public BillingManager(Activity activity, IBillingUpdatesListener updatesListener) {
        PnLog.v(TAG, "*** BillingManager() *** >>  初始化BillingManager 创建BillingClient");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        PnLog.v(TAG, "*** onPurchasesUpdated() *** >>start-- 执行完查询, billingResult responseCode: " + billingResult.getResponseCode());
        PnLog.d(TAG, "BillingManager toString: " + this.toString());
        String head = "onPurchasesUpdated()>> ";
        BillingUtils.OutputBillingResponseCodeLog(billingResult.getResponseCode());
        // ITEM_ALREADY_OWNED takes the same path as OK, so an item bought earlier but not yet
        // consumed is handed to the listener like a fresh purchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK //执行完查询的API:launchBillingFlow后调用
            || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            PnLog.d(TAG, head + "开始执行补单或者正常购买");
            // A missing or empty list still reaches the listener as handlePurchase(null), so the
            // caller learns the query finished with nothing to deliver.
            if (purchases == null || purchases.size() == 0) {
                PnLog.d(TAG, head + "no hava purchase");
                handlePurchase(null);
                return;
            }
            // only the last purchase in the list is handled
            Purchase purchaseExcuted = null;
            // For a list [A, B], A is only logged and B is the one passed on below.
            for (Purchase purchase : purchases) {
                PnLog.d(TAG, head + "purchase.toString(): " + purchase.toString());
                purchaseExcuted = purchase;
            }
            if (purchaseExcuted != null) {
                PnLog.d(TAG, head + "有效负载：" + purchaseExcuted.getDeveloperPayload() + "  购买的商品信息：" + purchaseExcuted.toString());
            } else {
                PnLog.d(TAG, head + "purchase is null!不应该看到该日志！");
            }
            // The state is only logged; handlePurchase runs for PENDING, PURCHASED and
            // UNSPECIFIED_STATE alike, so the listener has to check the state itself.
            int purchaseState = purchaseExcuted.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PENDING) {
                PnLog.i(TAG, head + "待处理的购买（应用外）");
            }
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                PnLog.i(TAG, head + "已经完成Google Play购买");
            }
            if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                PnLog.i(TAG, head + "未指明状态");
            }
            PnLog.d(TAG, head + "handlePurchase start");
            handlePurchase(purchaseExcuted);
            PnLog.d(TAG, head + "handlePurchase end");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            PnLog.e(TAG, head + "user cancelled the purchase flow , skipping");
            invokeCancle(BillingClient.BillingResponseCode.USER_CANCELED);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            // This branch and the unknown-code branch use showFailResetGame, whose message key
            // differs from the retry message used by the ERROR, DEVELOPER_ERROR and
            // SERVICE_TIMEOUT branches.
            PnLog.e(TAG, "打开购买页面时发生异常，检查账号配置。也有可能绑定Google服务失败,billingclient没准备好,重启游戏");
            showFailResetGame("05");
            invokeCancle(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            PnLog.e(TAG, head + "resultCode: ERROR ");
            showFail("13");
            invokeCancle(BillingClient.BillingResponseCode.ERROR);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            PnLog.d(TAG, head + "resultCode: DEVELOPER_ERROR , 传入的SkuDetail is nll. ");
            showFail("06");
            invokeCancle(BillingClient.BillingResponseCode.DEVELOPER_ERROR);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            PnLog.d(TAG, head + "resultCode: SERVICE_TIMEOUT , 请求超时。 ");
            showFail("07");
            invokeCancle(BillingClient.BillingResponseCode.SERVICE_TIMEOUT);
        } else {
            PnLog.d(TAG, head + " get unknow resultCode: " + billingResult.getResponseCode());
            showFailResetGame("15");
            invokeCancle(billingResult.getResponseCode());
        }
        // After a non-OK result, finding a non-null purchase whose SKU is not
        // android.test.purchased only logs the debug message and leaves before the end log; no
        // listener is called here.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
            && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase != null && purchase.getSku() != null && !purchase.getSku().equals("android.test.purchased") ) {
                    PnLog.d(TAG, head + "失败：" + "error02:" + billingResult.getDebugMessage()
                            + "---" + billingResult.getResponseCode());
                    return;
                }
            }
        }
        PnLog.d(TAG, head + "--end--");
    }

    public void initiatePurchaseFlow(final SkuDetails skuDetails) {
        PnLog.v(TAG, "**** initiatePurchaseFlow() ****  开始执行购买流");
        // The flag is set before the null check, so even a call with null details turns on error
        // messages for later failures.
        mIsPurchasing = true;
        if (skuDetails == null) {
            PnLog.d(TAG, "initiatePurchaseFlow()>> skuDetails is null , return!");
            return;
        } else {
            PnLog.d(TAG, "initiatePurchaseFlow()>> skuDetails.toString:" + skuDetails.toString());
            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
        }
        // The dialog result comes back asynchronously through onPurchasesUpdated; the listener's
        // launchBillingFlow is called as soon as the launch has been requested, not when the user
        // finishes.
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                // A signed-out user is only logged here; the purchase dialog is still launched.
                if (!Api.isSigned()) {
                    PnLog.e(TAG, "initiatePurchaseFlow()>> uid 是0！用户没登录！不应该看到此日志！");
                }
                PnLog.i(TAG, "initiatePurchaseFlow()>> 执行购买弹框 start");
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build(); //构建其他参数
                mBillingClient.launchBillingFlow(BillingManager.this.mActivity, purchaseParams); //弹出购买对话框
                if (mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.launchBillingFlow();
                }
                PnLog.i(TAG, "initiatePurchaseFlow(object , string)>> end");
            }
        };
        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * The client is ended and cleared only when it reports ready; a client that is not ready is
     * left in place.
     */
    public void destroy() {
        PnLog.v(TAG, "*** destroy() *** >> BillingManager destroy. 销毁购买功能");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Query Google Play Billing for existing products. Query products using the appropriate type
     * constant from{@link BillingClient.SkuType}, pass the products into the appropriate list of product
     * IDs, and then call {@link BillingClient#querySkuDetailsAsync}.
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        PnLog.v(TAG, "*** querySkuDetailsAsync() *** 查询skuDetail");
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                PnLog.d(TAG, "querySkuDetailsAsync()>> 查询skuDetail结束");
                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                            }
                        });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Always queries INAPP products. A non-OK result reaches the listener as null, so a null list
     * means failure and a list means success.
     */
    public void queryWithProducts(final List<String> products, final ISkuDetailsResponseListener listener) {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Checked inside the Runnable because it may run later, from the setup callback,
                // rather than at the time of the call.
                if (mBillingClient == null) {
                    showFailResetGame("11");
                    PnLog.d(TAG, "queryWithProducts(): billingClient was null  -quitting ! showFail(11) ");
                    return;
                }

                final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(products).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    PnLog.e(TAG, "queryWithProducts failed!");
                                    listener.onSkuDetailsResponse(null);
                                    return;
                                } else {
                                    listener.onSkuDetailsResponse(skuDetailsList);
                                }
                            }
                        });
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * transactionid must be non-null, because isEmpty is called on it directly. An empty value
     * returns before any request, so the listener gets no onConsumeFinished for it.
     */
    public void consumeAsync(final String purchasetoken, final String transactionid, final String price, final String currency) {
        PnLog.v(TAG, "*** consumeAsync() *** 执行消费");
        if (transactionid.isEmpty()) {
            PnLog.d(TAG, "transactionid isEmpty 执行消费失败！");
            return;
        }
        PnLog.d(TAG, "执行消费 purchaseToken: " + purchasetoken);
        PnLog.d(TAG, "执行消费 transactionid: " + transactionid);

        // Success and failure both end in onConsumeFinished with the token and response code, so
        // the caller tells them apart only by the code.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                PnLog.v(TAG, "consumeAsync()>> onConsumeResponse");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    // Handle the success of the consume operation.
                    PnLog.d(TAG, "consumeAsync()>> onConsumeResponse完成消费");
                }
                else
                {
                    PnLog.d(TAG, "consumeAsync()>> onConsumeResponse消费失败");
                }
                if (BillingManager.this.mBillingUpdatesListener != null) {
                    BillingManager.this.mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                }

            }
        };

        Runnable consumeRequest;
        // TextUtils.isEmpty treats null and "" alike, so a missing price selects this branch.
        if (TextUtils.isEmpty(price)) {
            consumeRequest = new Runnable() {
                @Override
                public void run() {
                    ConsumeParams.Builder params = ConsumeParams.newBuilder().setPurchaseToken(purchasetoken);
                    PnLog.d(TAG, "执行消费 没有负载");
                    mBillingClient.consumeAsync(params.build(), onConsumeListener);
                }
            };
        } else {
            // Builds an object with three string fields from the arguments. For example, price
            // "0.99" and currency "USD" give text containing "price":"0.99" and "currency":"USD"
            // next to the transaction id.
            JSONObject json = new JSONObject();
            try {
                json.put("transactionid", transactionid);
                json.put("price", price);
                json.put("currency", currency);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String developerPayload = json.toString();
            PnLog.d(TAG, "consumeAsync()>> 负载的内容串：developerPayload: "+ developerPayload);
            consumeRequest = new Runnable() {
                @Override
                public void run() {
                    ConsumeParams.Builder params = ConsumeParams.newBuilder().setPurchaseToken(purchasetoken);
                    PnLog.d(TAG, "执行有负载的消费 ");
                    mBillingClient.consumeAsync(params.build(), onConsumeListener);
                }
            };

        }
        PnLog.i(TAG, "consumeAsync()>> 执行消费：BillingClient.consumeAsync");
        executeServiceRequest(consumeRequest);
    }

    /**
     * Returns null in three cases: a null purchase, an empty cache, or a SKU that was never passed
     * to initiatePurchaseFlow. Otherwise it returns the details cached for the purchase's SKU.
     */
    private SkuDetails getSkuDetailsFromMap(Purchase purchase) {
        PnLog.v(TAG, "*** getSkuDetailsFromMap() ***");
        String head = "getSkuDetailsFromMap()>> ";
        if (purchase == null) {
            PnLog.d(TAG, head + "purchase is null , return null!! 购买为null");
            return null;
        }
        if (skuDetailsMap == null || skuDetailsMap.size() == 0) {
            PnLog.d(TAG, head + "skuDetailsMap is null or empty , return null!! 商品详情null");
            return null;
        }
        String sku = purchase.getSku();
        if (skuDetailsMap.containsKey(sku)) {
            PnLog.d(TAG, head + "skuDetailsMap containsKey , sku:" + sku);
            return skuDetailsMap.get(sku);
        }
        return null;
    }

    // Returns the billing client setup response code, or -1 if the
    // client connection response was not received yet.
    public int getBillingClientResponseCode() {
        // The value is written only by onBillingSetupFinished, so it reflects the most recent
        // setup attempt that did not return early.
        return mBillingClientResponseCode;
    }

    /**
     * Pass a purchase (or null) on to the updates listener.
     *
     * @param purchase Purchase to handle.
     */
    private void handlePurchase(Purchase purchase) {
        // The mIsPurchasing value sent along tells the listener whether the purchase came from an
        // active purchase flow or from a background query.
        PnLog.v(TAG, "*** handlePurchase() *** 验证购买 callback");
        if (purchase != null) {
            PnLog.d(TAG, "handlePurchase()>> purchase.getOrderId():" + purchase.getOrderId());
        }
        PnLog.d(TAG, "mIsPurchasing: " + mIsPurchasing);
        if (mBillingUpdatesListener != null) {
            mBillingUpdatesListener.onPurchaseUpdate(purchase, mIsPurchasing);
        }
    }

    /**
     * Handle a result from querying of purchases.
     *
     * @param result       PurchasesResult containing info about successful purchases and errors.
     * @param isPurchasing whether a purchase was started; failure messages are only shown then.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result, boolean isPurchasing) {
        PnLog.v(TAG, "*** onQueryPurchasesFinished() ***  查询购买结束");
        String head = "onQueryPurchasesFinished()>>  ";
        // A message needs both isPurchasing and the static mIsPurchasing to be true, because
        // showFail checks the static flag and the flag is updated only on success below. For
        // example, isPurchasing true, code ERROR and flag true show reset code "13".
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            PnLog.d(TAG, head + "esult code (" + result.getResponseCode() + ") was bad -quitting");
            if (isPurchasing) { // 之前执行了购买
                if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    PnLog.e(TAG, head + "billingClient isReady == false! showFail(12)  ");
                    showFail("12");
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                    PnLog.d(TAG, head + "PurchasesResult>>  resultCode: SERVICE_TIMEOUT , 请求超时。showFail(07)");
                    showFail("07");
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    PnLog.d(TAG, head + "PurchasesResult>>  resultCode: INTERNAL_ERROR , Google 内部未知错误，重启游戏。showFail(13)");
                    showFailResetGame("13");
                }
                PnLog.d(TAG, head + "result code (" + result.getResponseCode() + ") was bad -quitting ! ");
            }
            // The failure is reported to onBillingStates whether or not a message was shown.
            invokeCancle(result.getResponseCode());
            return;
        }
        PnLog.d(TAG, "onQueryPurchasesFinished()>>  Query inventory was successful");
        // Storing the caller's flag here means that a restore query made with false silences later
        // error messages until initiatePurchaseFlow sets the flag again.
        mIsPurchasing = isPurchasing;
        // Replays the owned purchases through the same handler used for purchase-dialog results.
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList()); //相当于执行拉取一次
    }

    /**
     * Query the in-app purchases owned by the user.
     *
     * @param isPurchasing whether a purchase was started
     */
    public void queryPurchases(boolean isPurchasing) {
        PnLog.v(TAG, "**** queryPurchases() **** 开始查询购买  isPurchasing: " + isPurchasing);
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    showFailResetGame("11");
                    PnLog.d(TAG, "queryPurchases()>>  billingClient was null  -quitting ! showFail(11) ");
                    return;
                }
                PnLog.i(TAG, "queryPurchases()>>  Querying purchases start");
                // This is the client's synchronous query. The result is handled on the same
                // thread, either the caller's or the setup callback's.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (purchasesResult != null) {
                    PnLog.d(TAG, "queryPurchases()>>  purchasesResult: " + purchasesResult.toString() + "  response code: " + purchasesResult.getResponseCode());
                    onQueryPurchasesFinished(purchasesResult, isPurchasing);
                } else {
                    PnLog.d(TAG, "queryPurchases()>>  purchasesResult is null! ");
                    invokeCancle(purchasesResult.getResponseCode());
                }
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * executeOnSuccess runs only when setup returns OK. On other codes the request is dropped
     * instead of being queued for a later retry.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        PnLog.v(TAG, "**** startServiceConnection() **** 开始连接Google play");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                PnLog.d(TAG, "startServiceConnection()>>  onBillingSetupFinished()>> billing 设置完毕，返回code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PnLog.i(TAG, "startServiceConnection()>>  Service connection is valid ");
                    if (executeOnSuccess != null) {
                        PnLog.i("startServiceConnection()>>  Service connection is valid,Action.");
                        executeOnSuccess.run();
                    }
                } else {
                    // DEVELOPER_ERROR shows retry code "08". BILLING_UNAVAILABLE is only logged
                    // and shows no message. Both, like any other non-OK code except
                    // SERVICE_DISCONNECTED, fall through to invokeCancle.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                        PnLog.e("startServiceConnection()>>  Client is already in the process of connecting to billing service , 稍后再试!");
                        showFail("08");
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        PnLog.e("startServiceConnection()>>  Client was already closed and can't be reused. Please create another instance ,billingClent失效");
                        // Ends and clears the client, then shows "09"; if that throws, it shows
                        // reset code "11". Both paths return without invokeCancle and without
                        // updating mBillingClientResponseCode.
                        try {
                            destroy();
                            PnLog.e(TAG, "startServiceConnection()>>  已经销毁client,重新执行购买时会重新实例client。");
                            showFail("09");
                            return;
                        } catch (Exception e) {
                            if (e != null) {
                                PnLog.e(TAG, e.toString());
                            }
                            PnLog.e("startServiceConnection()>>  发生严重错误，需要重启游戏才能继续充值");
                            showFailResetGame("11");
                            return;
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        PnLog.e(TAG, "Client UNAVAILABLE! ， 检查Google play 服务、是否设置Google账户、国家地区...");
                    }
                    invokeCancle(billingResult.getResponseCode());
                }
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                PnLog.e("startServiceConnection()>>  onBillingServiceDisconnected()");
                if (mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onBillingClientSetupFinished(false);
                }
            }
        });
    }

    /**
     * A ready client runs the request synchronously on the calling thread. Otherwise each call
     * starts its own connection attempt, and the request runs inside onBillingSetupFinished.
     */
    private void executeServiceRequest(Runnable runnable) {
        PnLog.v(TAG, "*** executeServiceRequest() *** 执行任务");
        PnLog.d(TAG, "executeServiceRequest()>>  mBillingClient.isReady(): " + mBillingClient.isReady());
        if (mBillingClient.isReady()) {
            PnLog.d(TAG, "executeServiceRequest()>>   serviceConnected!");
            runnable.run();
        } else {
            PnLog.e(TAG, "executeServiceRequest()>>  billing Client setup failed,retry!");
            // If billing service was disconnected, try to reconnect
            startServiceConnection(runnable);
        }
    }

    /**
     * Shows the retry message key "ERROR_INFO_RETRY" with the code appended, but only while a
     * purchase has been started.
     */
    private void showFail(String code) {
        //查询时 只有执行了购买 showFailMessage
        if (!mIsPurchasing) {
            return;
        }
        PnLog.v(TAG, "*** showFail() *** " + code);
        PnMessage.showMessageTranslate("ERROR_INFO_RETRY", code);
    }

    /**
     * Uses the same gate as showFail, but shows the "ERROR_INFO" key, which the failure branches
     * choose for errors they treat as needing a game restart.
     */
    private void showFailResetGame(String code) {
        //查询时 只有执行了购买 showFailMessage
        if (!mIsPurchasing) {
            return;
        }
        PnLog.v(TAG, "*** showFail() *** " + code);
        PnMessage.showMessageTranslate("ERROR_INFO", code);
    }

    /**
     * Handle the result of a purchase failure.
     */
    private void invokeCancle(int resultCode) {
        // Every failure path sends its code to onBillingStates, then calls invoke(false, null).
        PnLog.v(TAG, "*** invokeCancle() ***");
        if (mBillingUpdatesListener!=null){
            mBillingUpdatesListener.onBillingStates(resultCode);
        }
        invoke(false, null);
    }

    /**
     * Handle the result of a purchase.
     *
     * @param isSuccess true for a successful purchase,
     *                  false for a failure.
     */
    private void invoke(boolean isSuccess, SkuDetails mDetails) {
        // Only writes a log line chosen by isSuccess; no listener is called from here.
        PnLog.v(TAG, "*** invoke() ***");
        String head = "invoke()>>  ";
        if (isSuccess) {
            PnLog.d(TAG, head + "onPayment start");
        } else {
            PnLog.d(TAG, head + "onCancel end");
        }
    }

    public interface OnVerifyListener {
        // true if the purchase was successfully processed, false otherwise
        void onVerifyFinished(boolean success, String purchaseToken);
    }


}
