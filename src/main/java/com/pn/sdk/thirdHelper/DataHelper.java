/*
 * Sends analytics events to several tracking SDKs. initialThirdParty reads each platform's config
 * key, initializes the platforms that are configured, and records which ones are enabled in static
 * flags. Later methods check those flags before calling TapDB, AppsFlyer, the Toutiao AppLog SDK
 * or Kochava, while Firebase and, outside paymentSuccess, FacebookHelper are called with no flag
 * check. Custom events go through evtTrack, which can skip repeats via PnEventHelper. A fixed set
 * of event names is passed to eventTrackTransferred, which sends them under per-platform names
 * instead of their own. initialThirdParty has to run first, because the flags start false and
 * platforms that were never enabled are skipped.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.Tracker;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.tapdb.sdk.TapDB;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DataHelper {

    private static final String TAG = "PnSDK DataHelper";
    /**
     * Cached Firebase instance set by initialThirdParty; methods that read it fall back to
     * FirebaseAnalytics.getInstance with their own context while it is still null.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Per-platform enable flags, all false until initialThirdParty sets them; they are static, so
     * one setting holds for the whole process and every method below reads the same values.
     */
    private static boolean hasTapDB = false;
    private static boolean hasAppflyer = false;
    private static boolean hasToutiao = false;
    private static boolean hasKochava = false;

    /**
     * Enables a platform only when its config value is non-empty. The channel argument reaches
     * only TapDB, and PnApplication.mPnApplication must already be set because every SDK here is
     * initialized with it.
     */
    public static void initialThirdParty(String channel) {

        PnLog.d(TAG, "initialThirdParty");

        String tapdb = PnConfigParameterUtil.getConfig("tapdb");
        // A missing or empty "tapdb" value disables TapDB; the optional tapdb_host is applied only
        // when non-empty, and before TapDB.init.
        if (!TextUtils.isEmpty(tapdb)) {
            String tapdbDomain = PnConfigParameterUtil.getConfig("tapdb_host");
            PnLog.d(TAG, "tapdbDomain: " + tapdbDomain);
            if (!TextUtils.isEmpty(tapdbDomain)) {
                PnLog.d(TAG, "tapdb setHost: " + tapdbDomain);
                TapDB.setHost(tapdbDomain);
            }
            PnLog.d(TAG, "tapdb init...");
            hasTapDB = true;
            TapDB.init(PnApplication.mPnApplication, tapdb, channel, null);
        } else {
            PnLog.e(TAG, "tapdb not config...");
            hasTapDB = false;
        }

        String appflyer = PnConfigParameterUtil.getConfig("appflyer");
        // AppsFlyer is only flagged here, not initialized; the config value is used for nothing
        // beyond this empty check.
        if (!TextUtils.isEmpty(appflyer)) {
            PnLog.d(TAG, "appflyer 可用...");
            hasAppflyer = true;
        } else {
            PnLog.e(TAG, "appflyer not config...");
            hasAppflyer = false;
        }

        //获取FirebaseAnalytics实例
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);

        /////////////////////////////begin 头条SDK初始化///////////////////////////////////////
        String appidForToutiao = PnConfigParameterUtil.getConfig("toutiao_appid");
        if (!TextUtils.isEmpty(appidForToutiao)) {
            hasToutiao = true;
            // Toutiao takes its channel from its own "channel" config key rather than the method
            // argument; without that key AppLog.init is not reached.
            String channelForToutiao = PnConfigParameterUtil.getConfig("channel");
            if (TextUtils.isEmpty(channelForToutiao)) {
                PnLog.e(TAG, "toutiao_channel not config...");
            } else {
                // 头条 SDK 初始化
                PnLog.d(TAG, "初始化头条");
                InitConfig config = new InitConfig(appidForToutiao, channelForToutiao);
                config.setUriConfig(0);
                config.setEnablePlay(true);
                // AppLog's own log output follows PnUtils.isPrivateTrackLog and is switched before
                // AppLog.init runs.
                if (PnUtils.isPrivateTrackLog()) {
                    AppLog.setEnableLog(true);
                } else {
                    AppLog.setEnableLog(false);
                }
                AppLog.init(PnApplication.mPnApplication, config);
                PnLog.d(TAG, "初始化头条结束");
            }
        } else {
            PnLog.e(TAG, "toutiao_appid not config...");
            hasToutiao = false;
        }
        /////////////////////////////end 头条SDK初始化////////////////////////////////////////

        PnLog.d(TAG, "facebook >> Version：" + FacebookSdk.getSdkVersion());


        String kochava_guid = PnConfigParameterUtil.getConfig("kochava_android");
        // Kochava is configured only when kochava_android is set; with no key, hasKochava keeps
        // its current value.
        if (!TextUtils.isEmpty(kochava_guid)) {
            PnLog.d(TAG, "初始化Kochava");
            hasKochava = true;
            Tracker.configure(new Tracker.Configuration(PnApplication.mPnApplication)
                    .setAppGuid(kochava_guid));
        }

    }

    /**
     * Reports a sign-in to each enabled platform using fields from the current JWT;
     * PnJwtUtil.parseJwt is called again for each field it needs rather than once.
     */
    public static void didSignIn(Activity ctx) {
        PnLog.d(TAG, "didSignIn");

        if (hasTapDB) {
            PnLog.d(TAG, "TabDB didSignIn");
            String identifier = PnJwtUtil.parseJwt().getIdentifier();
            String uid = PnJwtUtil.parseJwt().getUid();

            // The uid is set as the TapDB name only after an identifier was set as the user, so a
            // token that has a uid but no identifier sends nothing to TapDB.
            if (!TextUtils.isEmpty(identifier)) {
                PnLog.d(TAG, "TabDB didSignIn,identifier: " + identifier);
                TapDB.setUser(identifier);
                if (!TextUtils.isEmpty(uid)) {
                    PnLog.d(TAG, "TabDB didSignIn,uid: " + uid);
                    TapDB.setName(uid);
                }
            } else {
                PnLog.d(TAG, "TabDB didSignIn not setUser!");
            }
        }

        if (hasAppflyer) {
            PnLog.d(TAG, "Appsflyer didSignIn");
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // The registration method is always sent as an empty string.
            eventValue.put("af_registration_method", "");
            PnLog.d(TAG, "didSignIn: AFInAppEventType.COMPLETE_REGISTRATION");
            AppsFlyerLib.getInstance().logEvent(ctx, "af_complete_registration", eventValue);
        }

        if (hasToutiao) {
            PnLog.d(TAG, "Toutiao didSignIn");
            String longinType = PnJwtUtil.parseJwt().getProvider();
            // The JWT provider becomes the Toutiao register type; with no provider the register
            // event is skipped, but the user id and the login event below are still handled.
            if (!TextUtils.isEmpty(longinType)) {
                GameReportHelper.onEventRegister(longinType, true);
                PnLog.d(TAG, "toutiao not didSignIn onEventRegister");
            } else {
                PnLog.d(TAG, "longinType is empty! toutiao not didSignIn onEventRegister");
            }

            String userId = PnJwtUtil.parseJwt().getIdentifier();
            if (!TextUtils.isEmpty(userId)) {
                AppLog.setUserUniqueID(userId);
            } else {
                PnLog.d(TAG, "Toutiao didSignIn not setUserUniqueID!");
            }
            // The login event carries an empty type and is sent whether or not a provider or
            // identifier was found.
            GameReportHelper.onEventLogin("", true);
        }

        // Facebook and Firebase receive the sign-in whatever the config flags say.
        FacebookHelper.getInstance().completedRegistration(ctx);

        // Before initialThirdParty has run, the static instance is null and a fresh instance is
        // taken from the activity.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, null);
        } else {
            FirebaseAnalytics.getInstance(ctx).logEvent(FirebaseAnalytics.Event.LOGIN, null);
        }

        if (hasKochava) {
            Tracker.sendEvent(new Tracker.Event(8));
        }
    }

    /**
     * Pushes one level to each enabled platform using the application context, since no activity
     * is passed. Kochava gets the level as a decimal string, so 12 becomes "12".
     */
    public static void setLevel(int level) {
        PnLog.v(TAG, "setLevel() level:" + level);

        if (hasTapDB) {
            TapDB.setLevel(level);
        }

        if (hasAppflyer) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_level", level);
            AppsFlyerLib.getInstance().logEvent(PnApplication.mPnApplication, "af_level_achieved", eventValue);
        }

        if (hasToutiao) {
            GameReportHelper.onEventUpdateLevel(level);
        }

        FacebookHelper.getInstance().trackLevel(PnApplication.mPnApplication, level);

        Bundle bundle = new Bundle();
        // The int level is widened to long for the Firebase LEVEL parameter.
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        } else {
            FirebaseAnalytics.getInstance(PnApplication.mPnApplication).logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        }

        if (hasKochava) {
            Tracker.sendEvent(new Tracker.Event(5)
                    .setLevel(String.format("%d", level)));
        }
    }

    /**
     * Only TapDB is given the server id here; trackAccount also passes it to FacebookHelper.
     */
    public static void setServer(String svrid) {
        PnLog.d(TAG, "setServer() svrid:" + svrid);

        if (hasTapDB) {
            TapDB.setServer(svrid);
        }
    }

    /**
     * Combines the setServer and setLevel reports for an activity, without the Kochava event.
     * level is unboxed, so a null level throws NullPointerException at level.intValue() at the
     * latest.
     */
    public static void trackAccount(Activity ctx, String svrid, Integer level) {

        if (hasTapDB) {
            TapDB.setServer(svrid);
            TapDB.setLevel(level);
        }

        if (hasAppflyer) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_level", level);
            AppsFlyerLib.getInstance().logEvent(ctx, "af_level_achieved", eventValue);
        }

        if (hasToutiao) {
            GameReportHelper.onEventUpdateLevel(level);
        }

        FacebookHelper.getInstance().trackAccount(ctx, svrid, level);

        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level.intValue());
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        } else {
            FirebaseAnalytics.getInstance(ctx).logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        }

        PnLog.d(TAG, "trackAccount  over");
    }

    static void willPayment(final Context context, final String product_id) {

    }

    /**
     * Reports a completed purchase. A zero or negative price returns before any platform is
     * called, and payType is used only in the Toutiao report.
     */
    public static void paymentSuccess(Activity ctx, final String product_id, final float price, final String orderid, final String currency, final String payType) {
        PnLog.v(TAG, "**----paymentSuccess()----**");

        if (price <= 0) {
            PnLog.d(TAG, "price <= 0 , return!");
            return;
        }
        if (hasTapDB) {
            PnLog.d("SDK", String.format(Locale.CHINA, "TapDB.onChargeOnlySuccess(%s, %s, %s, %s)", product_id, String.valueOf(price), orderid, currency));
            // TapDB takes the amount in cents: price 1.5 is sent as 150, rounded to the nearest
            // cent since a float price such as 0.29 times 100 lands just below 29.
            TapDB.onCharge(orderid, product_id, Math.round(100 * price), currency, "google");//单位为分,所以乘100
        }

        if (hasAppflyer) {
            PnLog.d("SDK", String.format(Locale.CHINA, "AppsFlyerLib.trackEvent(%s, %s, %s, %s)", product_id, String.valueOf(price), orderid, currency));
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // AppsFlyer gets the float price unchanged as revenue, unlike the cent value sent to
            // TapDB above.
            eventValue.put("af_revenue", price);
            eventValue.put("af_content_type", "google");
            eventValue.put("af_content_id", product_id);
            eventValue.put("af_currency", currency);
            AppsFlyerLib.getInstance().logEvent(ctx, "af_purchase", eventValue);
        }

        if (hasToutiao) {
            PnLog.d(TAG, "paymentSuccess()>> 巨量统计（头条）");
            paymentSuccessForToutiao(product_id, price, orderid, currency, payType);
        }

        if (hasKochava) {
            Tracker.sendEvent(new Tracker.Event(6)
                    .setPrice(price)
                    .setCurrency(currency)
                    .setName(product_id));
        }
    }

    /**
     * Sends the purchase to Toutiao with product_id as both name and id, a quantity of 1, and the
     * price cast to int, which drops the fraction: 6.99 is sent as 6. Exceptions from the SDK are
     * logged and swallowed, so paymentSuccess still goes on to Kochava.
     */
    public static void paymentSuccessForToutiao(final String product_id, final float price, final String orderid, final String currency, final String payType) {
        PnLog.v("**--paymentSuccessForToutiao()--**");
        try {
            GameReportHelper.onEventPurchase("", product_id, product_id, 1, payType, "¥", true, (int) price);
        } catch (Exception e) {
            PnLog.e(TAG, "paymentSuccessForToutiao has exception: ");
            e.printStackTrace();
        }
    }

    /**
     * Sends tutorial completion to each platform unless PnEventHelper reports it as already
     * tracked. Facebook is called first, with no repeat check here.
     */
    public static void eventCompletedTutorial(Activity ctx) {
        FacebookHelper.getInstance().evtCompletedTutorial(ctx);
        if (hasAppflyer) {
            // When trackedEvent reports true for af_tutorial_completion, AppsFlyer is skipped and
            // only a log line is written.
            if (!PnEventHelper.getInstance(ctx).trackedEvent(ctx, "af_tutorial_completion")) {
                PnLog.d(TAG, "eventCompletedTutorial>>Appflyer 统计：" + "af_tutorial_completion");
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_tutorial_id", "TUTORIAL_ID");
                AppsFlyerLib.getInstance().logEvent(ctx, "af_tutorial_completion", eventValue);
            } else {
                PnLog.d(TAG, "eventCompletedTutorial>>Appflyer 取消统计: " + "af_tutorial_completion");
            }
        }

        // Firebase is not gated by a config flag; only the repeat check can skip it.
        if (!PnEventHelper.getInstance(ctx).trackedEvent(ctx, FirebaseAnalytics.Event.TUTORIAL_COMPLETE)) {
            PnLog.d(TAG, "eventCompletedTutorial>>Firebase 统计：" + FirebaseAnalytics.Event.TUTORIAL_COMPLETE);
            FirebaseAnalytics.getInstance(ctx).logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null);
        } else {
            PnLog.d(TAG, "eventCompletedTutorial>>Firebase 取消统计：" + FirebaseAnalytics.Event.TUTORIAL_COMPLETE);
        }

        if (hasToutiao) {
            if (!PnEventHelper.getInstance(ctx).trackedEvent(ctx, FirebaseAnalytics.Event.TUTORIAL_COMPLETE)) {
                PnLog.d(TAG, "eventCompletedTutorial>>Toutiao 统计：onEventQuest");
                GameReportHelper.onEventQuest("", "", "", 0, true, "");
            } else {
                PnLog.d(TAG, "eventCompletedTutorial>>Toutiao 取消统计：onEventQuest");
            }
        }

    }

    /**
     * Sends a custom event under its own name to Facebook, AppsFlyer, Toutiao and Firebase, unless
     * eventTrackTransferred takes it over. dup asks for a PnEventHelper repeat check before
     * anything is sent. evtName must not be null, because isEmpty is called on it.
     */
    public static void evtTrack(Activity ctx, String evtName, boolean dup) {
        PnLog.v(TAG, "--evtTrack()-- evtName: " + evtName);

        //以dup开头的事件名不做去重检查
        if (!evtName.isEmpty() && evtName.startsWith("dup")) {
            dup = false;
        }

        if (dup) {
            if (PnEventHelper.getInstance(ctx).trackedEvent(ctx, evtName)) {
                PnLog.d(TAG, "evtTrack>> 取消统计：" + evtName);
                return;
            }
        }

        // Events taken over by eventTrackTransferred return here, so they are not also sent under
        // their raw name by the generic calls below.
        Boolean hasEvtTransferred = eventTrackTransferred(ctx, evtName);
        if (hasEvtTransferred) {
            return;
        }

        PnLog.d(TAG, "begin evtTrack...");

        FacebookHelper.getInstance().evtUnlockedAchievement(ctx, evtName);

        if (hasAppflyer) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            PnLog.d(TAG, "appflyer evtTrack: " + evtName);
            AppsFlyerLib.getInstance().logEvent(ctx, evtName, eventValue);
        }

        if (hasToutiao) {
            PnLog.d(TAG, "Toutiao evtTrack" + evtName);
            JSONObject paramsObj = new JSONObject();
            AppLog.onEventV3(evtName, paramsObj);
        }

        PnLog.d(TAG, "firebase evtTrack -start- " + evtName);
        Bundle b = new Bundle();
        // This local shadows the static field and always gets an instance from the activity.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        mFirebaseAnalytics.logEvent(evtName, b);
        PnLog.d(TAG, "firebase evtTrack -end- " + evtName);
        PnLog.d(TAG, "evtTrack end");
    }

    /**
     * Returns true when evtName is one of the events handled here, so that evtTrack stops. Names
     * containing stdspend or dupspend keep their own name for AppsFlyer, Firebase and Toutiao, and
     * Facebook also gets one fixed extra event. The exact names in the switch are renamed for each
     * platform except Toutiao, which keeps the original name.
     */
    private static Boolean eventTrackTransferred(Activity ctx, String evtNameTransferred) {

        Boolean ret = false;
        // The test uses contains, not startsWith, and stdspend is tested first, so "dupstdspend"
        // takes this branch and "x_dupspend_y" takes the next one.
        if (!evtNameTransferred.isEmpty() && evtNameTransferred.contains("stdspend")) {
            FacebookHelper.getInstance().evtTrackTransferred(ctx, "Donate");
            FacebookHelper.getInstance().evtTrackTransferred(ctx, evtNameTransferred);
            evtTrackTransferredAppsFlyer(ctx, evtNameTransferred);
            evtTrackTransferredFirebase(ctx, evtNameTransferred);
            evtTrackTransferredToutiao(ctx, evtNameTransferred);
            ret = true;
        } else if (!evtNameTransferred.isEmpty() && evtNameTransferred.contains("dupspend")) {
            FacebookHelper.getInstance().evtTrackTransferred(ctx, "FindLocation");
            FacebookHelper.getInstance().evtTrackTransferred(ctx, evtNameTransferred);
            evtTrackTransferredAppsFlyer(ctx, evtNameTransferred);
            evtTrackTransferredFirebase(ctx, evtNameTransferred);
            evtTrackTransferredToutiao(ctx, evtNameTransferred);
            ret = true;
        } else {
            // Exact, case-sensitive match; any other name, including the empty string, hits no
            // case, so ret stays false.
            switch (evtNameTransferred) {
                case "stdstaminapurchase":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "fb_mobile_initiated_checkout");
                    evtTrackTransferredAppsFlyer(ctx, "af_initiated_checkout");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.SET_CHECKOUT_OPTION);
                    evtTrackTransferredToutiao(ctx, "stdstaminapurchase");
                    ret = true;
                    break;
                case "stdrate":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "fb_mobile_rate");
                    evtTrackTransferredAppsFlyer(ctx, "af_rate");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.POST_SCORE);
                    evtTrackTransferredToutiao(ctx, "stdrate");
                    ret = true;
                    break;
                case "stdlackofdiamonds":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "Schedule");
                    evtTrackTransferredAppsFlyer(ctx, "af_customer_segment");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.VIEW_ITEM_LIST);
                    evtTrackTransferredToutiao(ctx, "stdlackofdiamonds");
                    ret = true;
                    break;
                case "stdlevel":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "fb_mobile_add_to_cart");
                    evtTrackTransferredAppsFlyer(ctx, "af_add_to_cart");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.ADD_TO_CART);
                    evtTrackTransferredToutiao(ctx, "stdlevel");
                    ret = true;
                    break;
                case "stdexhausted":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "fb_mobile_content_view");
                    evtTrackTransferredAppsFlyer(ctx, "af_content_view");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.SELECT_CONTENT);
                    evtTrackTransferredToutiao(ctx, "stdexhausted");
                    ret = true;
                    break;
                case "stdrecharge":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "fb_mobile_spent_credits");
                    evtTrackTransferredAppsFlyer(ctx, "af_spent_credits");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY);
                    evtTrackTransferredToutiao(ctx, "stdrecharge");
                    ret = true;
                    break;
                case "stdrechargeprompt":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "fb_mobile_search");
                    evtTrackTransferredAppsFlyer(ctx, "af_search");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.SEARCH);
                    evtTrackTransferredToutiao(ctx, "stdrechargeprompt");
                    ret = true;
                    break;
                case "stdmonthly":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "Subscribe");
                    evtTrackTransferredAppsFlyer(ctx, "af_share");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.SHARE);
                    evtTrackTransferredToutiao(ctx, "stdmonthly");
                    ret = true;
                    break;
                case "stdhour3":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "fb_mobile_add_to_wishlist");
                    evtTrackTransferredAppsFlyer(ctx, "af_add_to_wishlist");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.ADD_TO_WISHLIST);
                    evtTrackTransferredToutiao(ctx, "stdhour3");
                    ret = true;
                    break;
                case "stdhour1":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "fb_mobile_add_payment_info");
                    evtTrackTransferredAppsFlyer(ctx, "af_add_payment_info");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.ADD_PAYMENT_INFO);
                    evtTrackTransferredToutiao(ctx, "stdhour1");
                    ret = true;
                    break;
                case "stdtransaction":
                    FacebookHelper.getInstance().evtTrackTransferred(ctx, "AdClick");
                    evtTrackTransferredAppsFlyer(ctx, "af_ad_click");
                    evtTrackTransferredFirebase(ctx, FirebaseAnalytics.Event.VIEW_ITEM);
                    evtTrackTransferredToutiao(ctx, "stdtransaction");
                    ret = true;
                    break;
            }
        }
        return ret;
    }

    /**
     * Each per-platform sender runs the PnEventHelper check on the name it was given, so a renamed
     * event is checked under the platform name, such as af_rate for stdrate. The repeat check runs
     * before the hasAppflyer test.
     */
    private static void evtTrackTransferredAppsFlyer(Activity ctx, String evtName) {
        PnLog.d(TAG, "evtTrackTransferredAppsFlyer:" + evtName);
        if (PnEventHelper.getInstance(ctx).trackedEvent(ctx, evtName)) {
            PnLog.d(TAG, "evtTrackTransferredAppsFlyer>> 取消统计：" + evtName);
            return;
        }
        if (hasAppflyer) {
            PnLog.d(TAG, "evtTrack AppsFlyer: " + evtName);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().logEvent(ctx, evtName, eventValue);
        }
    }

    /**
     * Works like the AppsFlyer sender but gives AppLog an empty JSON parameter object; for the
     * switch cases the name checked and sent is the original std name.
     */
    private static void evtTrackTransferredToutiao(Activity ctx, String evtName) {
        PnLog.d(TAG, "evtTrackTransferredToutiao:" + evtName);
        if (PnEventHelper.getInstance(ctx).trackedEvent(ctx, evtName)) {
            PnLog.d(TAG, "evtTrackTransferredToutiao>> 取消统计：" + evtName);
            return;
        }
        if (hasToutiao) {
            PnLog.d(TAG, "evtTrack Toutiao: " + evtName);
            JSONObject paramsObj = new JSONObject();
            AppLog.onEventV3(evtName, paramsObj);
        }
    }

    /**
     * Firebase is called with null parameters and no config flag; only the PnEventHelper result
     * can stop it.
     */
    private static void evtTrackTransferredFirebase(Activity ctx, String evtName) {
        PnLog.d(TAG, "evtTrackTransferredFirebase:" + evtName);
        if (PnEventHelper.getInstance(ctx).trackedEvent(ctx, evtName)) {
            PnLog.d(TAG, "evtTrackTransferredFirebase>> 取消统计：" + evtName);
            return;
        }
        PnLog.d(TAG, "evtTrack firebase: " + evtName);
        FirebaseAnalytics.getInstance(ctx).logEvent(evtName, null);
    }
}
