/*
 * Bridges Play Billing library objects into the SDK's own types and logs billing response codes.
 * The two converters rebuild their result from the library object's original JSON. Each returns
 * null both for null input and when that JSON fails to parse, so callers must null-check either
 * way.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.billing.util.Purchase;
import com.pn.sdk.utils.PnLog;

import org.json.JSONException;

public class BillingUtils {
    private static final String TAG = "SDK BillingUtils";

    /**
     * Builds a new SkuDetails from the argument's original JSON rather than returning the argument
     * itself. A JSONException is printed and yields null.
     */
    public static SkuDetails conversionSku(SkuDetails skuDetail) {
        SkuDetails skuDetails = null;
        if (skuDetail == null) {
            return null;
        }

        try {
            skuDetails = new SkuDetails(skuDetail.getOriginalJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return skuDetails;
    }

    /**
     * Wraps the library purchase in the SDK Purchase subclass by re-parsing its original JSON with
     * its signature, adding the caller's itemType. It returns null when purchase is null or
     * parsing throws.
     */
    public static Purchase conversionPurchase(com.android.billingclient.api.Purchase purchase, String itemType) {
        if (purchase == null) {
            return null;
        }

        Purchase pnPurchase = null;
        try {
            pnPurchase = new Purchase(itemType, purchase.getOriginalJson(), purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pnPurchase;
    }

    /**
     * Logs the raw code first, then a description for each BillingResponseCode constant listed.
     * Because there is no default case, any other value logs only the raw code line.
     */
    public static void OutputBillingResponseCodeLog(int responseCode) {
        String logHead = "OutputBillingResponseCodeLog>>  ";
        PnLog.d(TAG, logHead + "BillingResponseCode: " + responseCode);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                PnLog.d(TAG, logHead + "Success");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                PnLog.d(TAG, logHead + "用户取消");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                PnLog.d(TAG, logHead + "网络不可用");
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                PnLog.d(TAG, logHead + "请求的类型不支持结算API版本");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                PnLog.d(TAG, logHead + "请求的产品无法购买");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                PnLog.d(TAG, logHead + "是否签名错误，是否正确设置，是否缺少权限！！");
                break;
            case BillingClient.BillingResponseCode.ERROR:
                PnLog.d(TAG, logHead + "API操作期间发生致命错误");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                PnLog.d(TAG, logHead + "存在已经购买的商品，需要消费掉");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                PnLog.d(TAG, logHead + "不存在该商品");
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                PnLog.d(TAG, logHead + "Play Store服务现在没有连接");
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                PnLog.d(TAG, logHead + "当前设备上的Play商店不支持请求的功能");
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                PnLog.d(TAG, logHead + "Google play 超时");
                break;
        }
    }


}
