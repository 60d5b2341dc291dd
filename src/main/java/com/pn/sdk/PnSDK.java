/*
 * Static entry points a game calls for sign-in, account data, service pages, purchases, price
 * text, social sharing, runtime permissions and local notifications. Each call is forwarded to
 * Api, BillingManager, FacebookHelper, TwitterHelper, PnPermission or WorkManagerHelper. Several
 * entry points turn an optional extra map into a JSON string, and first record its "level" entry
 * and the server id through DataHelper. Apart from the throttle timestamps, the only shared state
 * is mRuntimePermissionsRequester: requestPermission sets it and onActivityResult reads it. The
 * host must pass its onActivityResult calls to this class so that Facebook results and permission
 * results reach their helpers.
 */
package com.pn.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnAccountInfo;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.permissions.PnPermission;
import com.pn.sdk.permissions.RequestInterceptor;
import com.pn.sdk.permissions.RuntimePermissionsRequester;
import com.pn.sdk.permissions.ui.PnLayer;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.TwitterHelper;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.workManagerPush.WorkManagerHelper;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * All state is static and shared by every caller. lastClick throttles payWithProductID,
 * instagramLastClick instagramFeedWithImage and signInlastClick signIn.
 */
public class PnSDK {
    // 过滤频繁点击（单位：秒）
    private static long lastClick = 0;
    /**
     * Truncated epoch seconds of the last accepted signIn. Because it starts at 0, the first call
     * always passes the check.
     */
    private static long signInlastClick = 0;
    /**
     * Truncated epoch seconds of the last instagramFeedWithImage that was let through. It works
     * like signInlastClick but with a 3 second window.
     */
    private static long instagramLastClick = 0;

    private static final String TAG = "PnSDK " + PnSDK.class.getSimpleName();

    public static final String ACTION_SDK_PASSPORT = "PnSDKPassportNotification";

    public static final String ACTION_PAYMENT = "PnSDKPaymentNotification";

    public static final String ACTION_REQUEST_PAYMENT = "PnSDKRequestPaymentNotification";

    /**
     * 设置SDK语言，删除运行时缓存
     */
    public static void setLanguage(String langID) {

        // The language id is stored under "langid" in PnSP. The translated-text cache is then
        // cleared so later lookups do not return text cached for the previous language.
        PnLog.v(TAG, "setLanguage: " + langID);
        PnSP.put("langid", langID);
        PnUtils.clearCacheTranslateText();

    }

    /**
     * SDK初始化
     *
     * @param appid appid
     */
    public static void startWithAppID(Activity activity, String appid, String appkey, String channel, String langID) {
        PnLog.v(TAG, "SDK_VER: " + Api.SDK_VER);
        PnLog.v(TAG, "startWithAppID,appid: " + appid + " channel: " + channel + " langID: " + langID);
        // All five arguments go to Api.init unchanged. The SDK version is logged first.
        Api.getInstance().init(activity, appid, appkey, channel, langID);

    }

    /**
     * 获取用户账号信息
     *
     * @return 未登录，返回null，否则返回 Map 对象, 包含 jwt, uid, age, idmd5, aa-status
     */
    public static Map<String, Object> getAccountInfo() {
        // The map stays null in two cases: no one is signed in, or the parsed account lacks a jwt
        // or a uid.
        Map<String, Object> accountInfoMap = null;

        if (!Api.isSigned()) {
            PnLog.d(TAG, "getAccountInfo()：用户没登录，返回null");
        } else {
            PnLog.v(TAG, "getAccountInfo");
            // The account fields come from PnJwtUtil.parseJwt, not from Api. Api is only asked
            // whether someone is signed in.
            PnAccountInfo accountInfo = PnJwtUtil.parseJwt();
            // Only jwt and uid are checked for emptiness. The age and idmd5 are copied as the
            // parsed info holds them.
            if (accountInfo == null || TextUtils.isEmpty(accountInfo.getJwt()) || TextUtils.isEmpty(accountInfo.getUid())) {
                // 账号信息不完整，返回null
            } else {
                accountInfoMap = new HashMap<>();
                accountInfoMap.put("jwt", accountInfo.getJwt());
                accountInfoMap.put("uid", accountInfo.getUid());
                accountInfoMap.put("age", accountInfo.getAge());
                accountInfoMap.put("idmd5", accountInfo.getIdmd5());
                String aaStatus;
                // Map.getOrDefault is available from API 24 (N). Older devices use get plus a null
                // check. Both branches give "" when the key is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    aaStatus = PnApplication.tempCache.getOrDefault("privateAntiAStatus", "");
                } else {
                    aaStatus = PnApplication.tempCache.get("privateAntiAStatus");
                    if (aaStatus == null) {
                        aaStatus = "";
                    }
                }
                // The key exposed to callers is "aa-status", not the cache key it is read from.
                accountInfoMap.put("aa-status", aaStatus);
            }
        }

        return accountInfoMap;
    }

    /**
     * 登录
     * 调用间隔小于1秒时忽略。
     *
     * @param activity 游戏的Activity
     */
    public static void signIn(Activity activity) {
        PnLog.v(TAG, "signIn");
        // The value is whole seconds, so the gap is measured on truncated
        // seconds. Calls at 5.2 s and 5.9 s give 0 and the second is ignored. Calls at 5.9 s and
        // 6.1 s give 1 and both run.
        long currentSeconds = System.currentTimeMillis() / 1000;
        if (currentSeconds - signInlastClick < 1) {
            PnLog.d(TAG, "调用signIn接口时间间距小于1秒，return");
            return;
        }

        // The timestamp is updated only when the call passes. A throttled call therefore does not
        // extend the window.
        signInlastClick = currentSeconds;

        // The game activity is kept in a static field and its local class name is persisted in
        // PnSP, both before PnMainActivity starts.
        PnApplication.gameActivity = activity;
        String activityName = activity.getLocalClassName();
        PnSP.put("gameActivityName", activityName);
        PnLog.d(TAG, "signIn activity name:" + activityName);

        // No "type" extra is set here. storeReview and showWebContent launch the same activity
        // with a "type" extra.
        Intent intent = new Intent(activity, PnMainActivity.class);
        activity.startActivity(intent);
    }


    /**
     * 注销（切换账号）
     *
     * @param activity Activity
     */
    public static void signOut(Activity activity) {
        PnLog.v(TAG, "signOut");
        // Sign-out is handled entirely by Api.signOut.
        Api.getInstance().signOut(activity);
    }


    /**
     * Opens the "userCenter" page through Api.navigate. Any "level" entry goes to DataHelper, the
     * whole map becomes the extra JSON string, and srvid is recorded as the server first.
     */
    public static void userCenter(Activity activity, String srvid, String nickname, String version, Map extraDataMap) {

        String extra = "";
        if (extraDataMap != null) {
            if (extraDataMap.containsKey("level")) {
                try {
                    // String.valueOf accepts any value type. An Integer 5 or the string "5" gives
                    // 5. Values such as "5.0", "abc" or null (which becomes "null") throw
                    // NumberFormatException. The exception is printed, setLevel is skipped, and
                    // the map is still serialized below.
                    int level = Integer.valueOf(String.valueOf(extraDataMap.get("level")));
                    DataHelper.setLevel(level);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // JSONObject copies every entry, the level included. When the map is null, extra stays
            // "".
            JSONObject jsonObject = new JSONObject(extraDataMap);
            extra = jsonObject.toString();
        }

        PnLog.v(TAG, "userCenter, srvid: " + srvid + " nickname: " + nickname + " version: " + version + " extra: " + extra);

        // The server id is recorded before navigation, even when srvid is null.
        DataHelper.setServer(srvid);
        Api.getInstance().navigate(activity, "userCenter", srvid, nickname, version, extra);
    }

    /**
     * Same flow as userCenter, but the target is "bugReport" and the extra is also logged at debug
     * level.
     */
    public static void bugReport(Activity activity, String srvid, String nickname, String version, Map extraDataMap) {

        String extra = "";
        if (extraDataMap != null) {
            if (extraDataMap.containsKey("level")) {
                try {
                    int level = Integer.valueOf(String.valueOf(extraDataMap.get("level")));
                    DataHelper.setLevel(level);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            JSONObject jsonObject = new JSONObject(extraDataMap);
            extra = jsonObject.toString();
            PnLog.d(TAG, "bugReport, extra: " + extra);
        }
        PnLog.v(TAG, "bugReport, srvid: " + srvid + " nickname: " + nickname + " version: " + version + " extra: " + extra);
        DataHelper.setServer(srvid);

        Api.getInstance().navigate(activity, "bugReport", srvid, nickname, version, extra);

    }

    /**
     * 客服系统细分功能
     *
     * @param activity 启动 Activity
     * @param name     客服系统中 细分功能名称
     * @param extraMap   扩展参数
     */
    public static void openService(Activity activity, @NonNull String name, Map extraMap) {

        // Unlike the other navigate callers, nothing is recorded in DataHelper. The service name
        // takes the place of srvid, and nickname and version are not passed.
        String extra = "";
        if (extraMap != null) {

            JSONObject jsonObject = new JSONObject(extraMap);
            extra = jsonObject.toString();
            PnLog.d(TAG, "openServiceWithName, extra: " + extra);
        }

        Api.getInstance().navigate(activity, "openService", name, extra);

    }

    /**
     * 自定义事件统计
     *
     * @param activity 启动 Activity
     * @param evtName 事件名称
     */
    public static void evtTrack(Activity activity, String evtName) {

        PnLog.v(TAG, "evtTrack, evtName: " + evtName);

        // The third argument is always true from this entry point.
        DataHelper.evtTrack(activity, evtName, true);

    }


    @Deprecated
    public static void storeReview(Activity activity) {
        // Launches PnMainActivity directly with type "storereview". appReview goes through
        // Api.navigate with "appreview" instead.
        PnLog.v(TAG, "storeReview");
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "storereview");
        activity.startActivity(intent);
    }

    /**
     * Same flow as userCenter, with the navigate target "appreview".
     */
    public static void appReview(Activity activity, String srvid, String nickname, String version, Map extraDataMap) {

        String extra = "";
        if (extraDataMap != null) {
            if (extraDataMap.containsKey("level")) {
                try {
                    int level = Integer.valueOf(String.valueOf(extraDataMap.get("level")));
                    DataHelper.setLevel(level);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            JSONObject jsonObject = new JSONObject(extraDataMap);
            extra = jsonObject.toString();
        }

        PnLog.v(TAG, "appReview, srvid: " + srvid + " nickname: " + nickname + " version: " + version + " extra: " + extra);

        DataHelper.setServer(srvid);
        Api.getInstance().navigate(activity, "appreview", srvid, nickname, version, extra);
    }


    /**
     * 查询商品信息
     *
     * @param skuList 产品ID列表
     */
    public static void queryWithProducts(Activity activity, List<String> skuList, ISkuDetailsResponseListener listener) {
        // Logging only; a null list is logged as an empty string and still passed on.
        PnLog.v(TAG, "queryWithProducts: skuList: " + (skuList != null ? skuList.toString() : ""));
        if (skuList != null && skuList.size() > 0) {
            for (String sku : skuList) {
                PnLog.d(TAG, "sku: " + sku);
            }
        }
        // A new BillingManager is created for each query, with null as its second argument.
        // Results reach the caller only through the listener; nothing is returned or kept.
        BillingManager mBillingManager = new BillingManager(activity, null);
        mBillingManager.queryWithProducts(skuList, listener);

    }

    /**
     * 道具购买
     * <p>
     * 调用间隔小于3秒时忽略。
     *
     * @param product 商品ID
     * @param srvid   服务器编号
     */
    public static void payWithProductID(Activity activity, String product, String srvid, String nonce, Map extraDataMap) {
        PnLog.d(TAG, "payWithProductID()");

        // Checked on truncated seconds. Calls at 10.0 s and 12.9 s give 12 - 10 = 2, so the second
        // call is ignored. Calls at 10.9 s and 13.0 s give 3, so both run.
        long currentSeconds = System.currentTimeMillis() / 1000;
        if (currentSeconds - lastClick < 3) {
            PnLog.d(TAG, "发起充值间距小于2秒，return");
            return;
        }
        // This timestamp is used only by payWithProductID, so purchases are not throttled by
        // sign-in or sharing calls.
        lastClick = currentSeconds;

        // The level and extra handling matches userCenter. It runs only after the throttle check
        // passes.
        String extra = "";
        if (extraDataMap != null) {
            if (extraDataMap.containsKey("level")) {
                try {
                    int level = Integer.valueOf(String.valueOf(extraDataMap.get("level")));
                    DataHelper.setLevel(level);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            JSONObject jsonObject = new JSONObject(extraDataMap);
            extra = jsonObject.toString();
        }
        PnLog.v(TAG, "payWithProductID, product: " + product + " srvid: " + srvid + " nonce: " + nonce + " extra: " + extra);

        DataHelper.setServer(srvid);
        // Server id, nonce and the extra JSON go to Api.payment. This method returns nothing, so
        // the outcome is not reported back through it.
        Api.getInstance().payment(activity, product, srvid, nonce, extra);

    }

    /**
     * 格式化商品价格 0.00
     * 获取 SkuDetails getPriceAmountMicros() 要除1000000
     *
     * @param skuDetails Sku详情数据
     * @return 返回例如 $0.99
     */
    public static String formatPrice(SkuDetails skuDetails) {

        // Returns "" for a null SkuDetails.
        String displayPrice = "";
        if (skuDetails == null) {
            return "";
        }
        PnLog.d(TAG, "formatPrice, SkuDetails: " + skuDetails.toString());
        // Price micros are divided by one million: 990000 gives 0.99 and 2000000 gives 2.0.
        double priceDouble = (double) skuDetails.getPriceAmountMicros() / 1000000;
        // The "0.00" pattern always prints two decimals, using the default locale's separator and
        // DecimalFormat's default half-even rounding.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String priceString = decimalFormat.format(priceDouble);
        String priceCurrencyCode = skuDetails.getPriceCurrencyCode();

        // Currency.getInstance throws IllegalArgumentException for a code that is not a known ISO
        // 4217 currency.
        Currency currency = Currency.getInstance(priceCurrencyCode);
        // Trace: "2.00" loses its zeros to give "2.", then loses the dot to give "2", and has no
        // dot left, so it stays "2". "1.50" becomes "1.5", still has a dot, and is reformatted
        // back to "1.50". "0.99" is unchanged. With a comma separator, no "." is found and the
        // two-decimal string is kept.
        if (priceString.indexOf(".") > 0) {
            // 去掉后面无用的零
            priceString = priceString.replaceAll("0+?$", "");
            // 如小数点后面全是零则去掉小数点
            priceString = priceString.replaceAll("[.]$", "");
            if (priceString.indexOf(".") > 0) {
                priceString = decimalFormat.format(Double.valueOf(priceString));
            }
        }

        // The symbol depends on the default locale. USD in a US locale gives "$", so 990000 micros
        // yields "$0.99" and 2000000 yields "$2".
        displayPrice = currency.getSymbol() + priceString;

        PnLog.d(TAG, "formatPrice result: " + displayPrice);

        return displayPrice;

    }

    /**
     * 打开facebook feed
     *
     * @param bitmap 分享图片
     */
    public static void facebookFeedWithImage(Activity activity, Bitmap bitmap, IFeedListener listener) {
        PnLog.v(TAG, "facebookFeedWithImage");
        // The share is handled by the FacebookHelper singleton, and results come back through the
        // listener.
        FacebookHelper.getInstance().facebookFeedWithImage(activity, bitmap, listener);
    }

    /**
     * The map is turned into JSON for the log line. The share itself goes through the
     * three-argument overload.
     */
    public static void facebookFeedWithImage(Activity activity, Bitmap bitmap, Map extraDataMap, IFeedListener listener) {
        String extra = "";
        if (extraDataMap != null) {
            JSONObject jsonObject = new JSONObject(extraDataMap);
            extra = jsonObject.toString();
        }
        PnLog.v(TAG, "facebookFeedWithImage() extra: " + extra);
        facebookFeedWithImage(activity, bitmap, listener);
    }

    public static void instagramFeedWithImage(Activity activity, Bitmap bitmap) {
        PnLog.v(TAG, "instagramFeedWithImage");
        // Truncated seconds, as in signIn. Calls at 20.0 s and 22.9 s give 2, so the second call
        // does nothing. Calls at 20.9 s and 23.0 s give 3, so both share.
        long currentSeconds = System.currentTimeMillis() / 1000;
        // A throttled call does nothing and gives the caller no feedback.
        if (currentSeconds - instagramLastClick >= 3) {
            instagramLastClick = currentSeconds;
            // Uses a static FacebookHelper method, unlike the Facebook feeds, which go through
            // getInstance.
            FacebookHelper.instagramFeed(activity, bitmap);
        }


    }


    /**
     * The map is logged as JSON, then the two-argument overload runs, including its throttle.
     */
    public static void instagramFeedWithImage(Activity activity, Bitmap bitmap, Map extraDataMap) {
        String extra = "";
        if (extraDataMap != null) {
            JSONObject jsonObject = new JSONObject(extraDataMap);
            extra = jsonObject.toString();
        }
        PnLog.v(TAG, "instagramFeedWithImage() extra: " + extra);
        instagramFeedWithImage(activity, bitmap);
    }

    /**
     * 打开twitter feed
     *
     * @param message twitter 的分享标题文案
     * @param url     twitter 的分享地址
     * @param bitmap  twitter 的分享大图
     */
    public static void twitterFeedWithImage(Activity activity, String message, URL url, Bitmap bitmap) {
        PnLog.v(TAG, "twitterFeedWithImage");
        // Message, URL and image go to TwitterHelper unchanged, with no throttle.
        TwitterHelper.feedWithImage(activity, message, url, bitmap);

    }

    /**
     * Logs the map as JSON, then delegates to the four-argument overload.
     */
    public static void twitterFeedWithImage(Activity activity, String message, URL url, Bitmap bitmap, Map extraDataMap) {
        String extra = "";
        if (extraDataMap != null) {
            JSONObject jsonObject = new JSONObject(extraDataMap);
            extra = jsonObject.toString();
        }
        PnLog.v(TAG, "twitterFeedWithImage() extra: " + extra);
        twitterFeedWithImage(activity, message, url, bitmap);
    }


    /**
     * 接收 OnActivityResult 分发 Android 权限申请结果，接收facebook登录回调
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.v(TAG, "onActivityResult , requestCode: " + requestCode + " resultCode: " + resultCode);
        // Facebook always sees the result first. The permission requester is called only after
        // requestPermission has created one.
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);

        // sdk 处理权限申请结果
        if (mRuntimePermissionsRequester != null) {
            // Only the request code is passed on. The result code and intent are not used for
            // permissions.
            mRuntimePermissionsRequester.onActivityResult(requestCode);
        }
    }


    /**
     * Holds the requester from the latest requestPermission. Each call replaces it, so
     * onActivityResult reaches only the most recent request.
     */
    private static RuntimePermissionsRequester mRuntimePermissionsRequester = null;

    /**
     * 申请权限
     *
     * @param activity 启动 Activity
     * @param permissions 权限数组
     */
    public static void requestPermission(Activity activity, IRequestPermissionsListener listener, String... permissions) {

        // The whole chain is built on the UI thread because it shows dialogs. The field is
        // therefore assigned only when this Runnable runs, not when requestPermission returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Orientation is read once per request. The chosen layout is reused by all three
                // dialogs below.
                int layoutId = R.layout.pn_permissions_dialog_before_request;
                boolean isLandscape = PnUtils.isLandscape(activity);
                if (isLandscape) {
                    layoutId = R.layout.pn_permissions_landscape_dialog_before_request;
                }
                // A one-element array lets the anonymous interceptor change the flag. Because of
                // it, the pre-request explanation is shown at most once per requestPermission
                // call, and later permissions go straight to executor.execute.
                final boolean[] showAlert = {false};
                final int finalContentViewId = layoutId;
                mRuntimePermissionsRequester = PnPermission.with(activity)
                        .runtime(1)
                        .permissions(permissions)
                        .onBeforeRequest(new RequestInterceptor<String>() {
                            @Override
                            public void intercept(@NonNull String data, @NonNull RequestInterceptor.Executor executor) {

                                if (showAlert[0]) {
                                    executor.execute();
                                } else {
                                    PnLayer.with(activity)
                                            .contentView(finalContentViewId) // 自定义需要展示的布局文件
                                            .backgroundColorRes(R.color.dialog_bg) // 内容布局周边背景遮罩颜色
                                            .cancelableOnTouchOutside(false) // 点击外部是否可以自动隐藏
                                            .cancelableOnClickKeyBack(false) // 点击手机返回按钮是否可以自动隐藏
                                            .bindData(new PnLayer.IDataBinder() { // 绑定数据
                                                @Override
                                                public void bind(PnLayer anyLayer) {
                                                    TextView tvTitle = (TextView) anyLayer.getView(R.id.tv_dialog_permission_title);
                                                    TextView tvDescription = (TextView) anyLayer.getView(R.id.tv_dialog_permission_description);
                                                    TextView tvNext = (TextView) anyLayer.getView(R.id.tv_dialog_permission_next);
                                                    tvNext.setText(PnUtils.getTextTranslate("PERMISSIONS_TO_REQUEST"));
                                                    tvTitle.setText(PnUtils.getTextTranslate("PERMISSIONS_TITLE"));
                                                    // MessageFormat puts the raw permission string into
                                                    // the translated template. The denied and settings
                                                    // dialogs use PnPermission's display name instead.
                                                    tvDescription.setText(MessageFormat.format(PnUtils.getTextTranslate("PERMISSIONS_ALERT"), data));
                                                }
                                            })
                                            // 点击后关闭弹窗
                                            .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                                @Override
                                                public void onClick(PnLayer anyLayer, View v) {
                                                    // The "next" button continues the request through
                                                    // the executor.
                                                    executor.execute();
                                                }
                                            }, R.id.tv_dialog_permission_next)
                                            .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                                @Override
                                                public void onClick(PnLayer anyLayer, View v) {

                                                    // The close button calls executor.cancel, so the
                                                    // user can stop the request from this dialog.
                                                    executor.cancel();
                                                }
                                            }, R.id.tv_dialog_permission_close)
                                            .show(); // 显示 Layer

                                    // The flag is set right after show() returns, not when the
                                    // user taps. A second permission reached before the tap skips
                                    // the dialog.
                                    showAlert[0] = true;
                                }

                            }
                        })
                        .onBeenDenied(new RequestInterceptor<String>() {
                            @Override
                            public void intercept(@NonNull String data, @NonNull RequestInterceptor.Executor executor) {
                                // The dialog for a denied permission has no flag. It appears each
                                // time a permission is reported as denied.
                                PnLayer.with(activity)
                                        .contentView(finalContentViewId) // 自定义需要展示的布局文件
                                        .backgroundColorRes(R.color.dialog_bg) // 内容布局周边背景遮罩颜色
                                        .cancelableOnTouchOutside(false) // 点击外部是否可以自动隐藏
                                        .cancelableOnClickKeyBack(false) // 点击手机返回按钮是否可以自动隐藏
                                        .bindData(new PnLayer.IDataBinder() { // 绑定数据
                                            @Override
                                            public void bind(PnLayer anyLayer) {
                                                TextView tvTitle = (TextView) anyLayer.getView(R.id.tv_dialog_permission_title);
                                                TextView tvDescription = (TextView) anyLayer.getView(R.id.tv_dialog_permission_description);
                                                TextView tvNext = (TextView) anyLayer.getView(R.id.tv_dialog_permission_next);
                                                // The retry label and the permission's display name
                                                // replace the pre-request texts; the layout is the
                                                // same.
                                                tvNext.setText(PnUtils.getTextTranslate("PERMISSIONS_RETRY_REQUEST"));
                                                tvTitle.setText(PnPermission.with(activity).name(data));
                                                tvDescription.setText(MessageFormat.format(PnUtils.getTextTranslate("PERMISSIONS_REFUSE_REQUEST"), PnPermission.with(activity).name(data)));
                                            }
                                        })
                                        // 点击后关闭弹窗
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                            @Override
                                            public void onClick(PnLayer anyLayer, View v) {
                                                executor.execute();
                                            }
                                        }, R.id.tv_dialog_permission_next)
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                            @Override
                                            public void onClick(PnLayer anyLayer, View v) {

                                                executor.cancel();
                                            }
                                        }, R.id.tv_dialog_permission_close)
                                        .show(); // 显示 Layer
                            }
                        })
                        .onGoSetting(new RequestInterceptor<String>() {
                            @Override
                            public void intercept(@NonNull String data, @NonNull RequestInterceptor.Executor executor) {
                                // The go-to-settings dialog reuses the same layout and buttons;
                                // execute and cancel are bound the same way.
                                PnLayer.with(activity)
                                        .contentView(finalContentViewId) // 自定义需要展示的布局文件
                                        .backgroundColorRes(R.color.dialog_bg) // 内容布局周边背景遮罩颜色
                                        .cancelableOnTouchOutside(false) // 点击外部是否可以自动隐藏
                                        .cancelableOnClickKeyBack(false) // 点击手机返回按钮是否可以自动隐藏
                                        .bindData(new PnLayer.IDataBinder() { // 绑定数据
                                            @Override
                                            public void bind(PnLayer anyLayer) {
                                                TextView tvTitle = (TextView) anyLayer.getView(R.id.tv_dialog_permission_title);
                                                TextView tvDescription = (TextView) anyLayer.getView(R.id.tv_dialog_permission_description);
                                                TextView tvNext = (TextView) anyLayer.getView(R.id.tv_dialog_permission_next);
                                                // Only the labels differ from the denied dialog. The
                                                // button text and message use the settings keys.
                                                tvNext.setText(PnUtils.getTextTranslate("PERMISSIONS_TO_SETTING"));
                                                tvTitle.setText(PnPermission.with(activity).name(data));
                                                tvDescription.setText(MessageFormat.format(PnUtils.getTextTranslate("PERMISSIONS_REFUSE_ALERT"), PnPermission.with(activity).name(data)));
                                            }
                                        })
                                        // 点击后关闭弹窗
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                            @Override
                                            public void onClick(PnLayer anyLayer, View v) {
                                                executor.execute();
                                            }
                                        }, R.id.tv_dialog_permission_next)
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                            @Override
                                            public void onClick(PnLayer anyLayer, View v) {

                                                executor.cancel();
                                            }
                                        }, R.id.tv_dialog_permission_close)
                                        .show(); // 显示 Layer
                            }
                        })
                        .request(listener);

            }
        });
    }

    public static void facebookFeedWithMessage(Activity activity, String message, String link, IFeedListener listener) {
        PnLog.v(TAG, "facebookFeedWithMessage, message: " + message + "  url: " + link);

        // The message and the link string go to the FacebookHelper singleton unchanged.
        FacebookHelper.getInstance().feedWithLink(activity, message, link, listener);
    }

    /**
     * Logs the map as JSON, then delegates to the four-argument overload.
     */
    public static void facebookFeedWithMessage(Activity activity, String message, String link, Map extraDataMap, IFeedListener listener) {
        String extra = "";
        if (extraDataMap != null) {
            JSONObject jsonObject = new JSONObject(extraDataMap);
            extra = jsonObject.toString();
        }
        PnLog.v(TAG, "facebookFeedWithMessage() extra: " + extra);
        facebookFeedWithMessage(activity, message, link, listener);
    }

    /**
     * 初始化SDK
     *
     * @param application Application
     */
    public static void onCreateApplication(Application application) {
        PnLog.v(TAG, "onCreatApplication");
        // Application-level setup is done by PnApplication.onCreate.
        PnApplication.onCreate(application);
    }


    public static void showWebContent(Activity activity, String value) {
        PnLog.v(TAG, "**--showWebContent()--** url : " + value);
        Intent intent = new Intent(activity, PnMainActivity.class);
        // The type "openUrl" selects URL mode, and the same name is used as the key for the URL
        // itself.
        intent.putExtra("type", "openUrl");
        intent.putExtra("openUrl", value);
        activity.startActivity(intent);
    }

    /**
     * Returns the signed-in account's UID when parseJwt yields a non-empty one. Otherwise it
     * returns the local id from PnUtils.getGuid.
     */
    public static String getDistinctID() {

        String distinctID = "";

        // 尝试获取登录账号信息中的 UID
        PnAccountInfo accountInfo = PnJwtUtil.parseJwt();
        distinctID = accountInfo.getUid();

        // 登录账号信息中没有 UID 时，获取本地设备唯一标识
        if (TextUtils.isEmpty(distinctID)) {
            PnLog.d(TAG, "getDistinctID() parseJwt no have guid，Obtain from self");
            distinctID = PnUtils.getGuid();
        }

        PnLog.v(TAG, "getDistinctID(),guid: " + distinctID);

        return distinctID;
    }

    /**
     * 设置消息推送
     *
     * @param workId           推送 ID
     * @param delayTimeSeconds 延迟推送的秒数
     * @param title            推送标题
     * @param message          推送内容
     */
    public static void setNotification(String workId, long delayTimeSeconds, String title, String message, Map extraDataMap) {
        PnLog.v(TAG, "**--setNotification()--** id : " + workId + " delayTimeSeconds:" + delayTimeSeconds + " title:" + title + " message:" + message);

        // Seconds are converted to milliseconds for WorkManagerHelper: a delay of 60 becomes
        // 60000.
        WorkManagerHelper.workEnqueue(workId, delayTimeSeconds * 1000, title, message, extraDataMap);
    }

    /**
     * 设置消息推送
     *
     * @param workId  推送 ID
     * @param date    推送的日期
     * @param title   推送标题
     * @param message 推送内容
     */
    public static void setNotification(String workId, Date date, String title, String message, Map extraDataMap) {
        // The Date overload passes the date unchanged. Turning it into a delay is left to
        // WorkManagerHelper.
        PnLog.v(TAG, "**--setNotification()--** id : " + workId + " date:" + date.toString() + " title:" + title + " message:" + message);

        WorkManagerHelper.workEnqueue(workId, date, title, message, extraDataMap);
    }

    /**
     * 删除对应的 id 列表消息推送
     *
     * @param notificationIds 对应的 id 列表
     */
    public static void deleteNotifications(List<String> notificationIds) {
        PnLog.v(TAG, "**--deleteNotifications()--**");

        // The whole id list is handed to WorkManagerHelper.deleteWork in one call.
        WorkManagerHelper.deleteWork(notificationIds);
    }

}
