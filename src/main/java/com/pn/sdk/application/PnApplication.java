/*
 * Sets up the SDK's app-wide state, either as the app's Application class or through the static
 * onCreate that a host Application calls. Startup loads pnsdk/config.json from assets into a
 * cache, preferences and a JSONObject, then starts AppsFlyer attribution, JLibrary and Alibaba
 * Cloud push, and registers activity lifecycle callbacks. The callbacks count started activities
 * to tell foreground from background, start and stop a repeating two-minute task, remember the
 * game activity, and keep weak references to created activities so exitApp can finish them.
 * checkAntiAddiction and checkRestartAntiAddiction pause and resume that task around pages whose
 * URL carries disable_fcm_dialog. All state is static and shared.
 */
package com.pn.sdk.application;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bun.miitmdid.core.JLibrary;
import com.pn.sdk.R;
import com.pn.sdk.api.Api;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PnApplication extends Application {

    private static final String TAG = "PnSDK PnApplication";
    /**
     * Set first in both onCreate paths, because initAppFlyer, initCloudChannel and every web view
     * created here read it.
     */
    public static Application mPnApplication;
    /**
     * Stays null if config.json does not parse, because the JSONException is only printed.
     */
    public static JSONObject configJSONObject;

    //临时缓存一些配置
    public static Map<String, String> tempCache = new HashMap<>();

    //游戏activity
    public static Activity gameActivity = null;

    // 不弹fcm弹框的次数
    public static int disableFcmDialogNum = 0;

    /**
     * The one Handler that runnable is posted on; removeCallbacks(runnable) drops every pending
     * posting of it.
     */
    private static Handler handler = new Handler();
    /**
     * 120 * 1000 = 120000 ms, the two-minute period of the repeating task.
     */
    private static final int time = 120 * 1000;
    /**
     * Self-rescheduling task: each run ends by posting itself again, so once posted it repeats
     * every two minutes until removeCallbacks removes it. A fresh PnWebView is built on each run,
     * with a JsApi bound under the name PnSDKNative.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            PnLog.v(TAG, "执行定时任务");
            if (gameActivity != null) {
                Api.onRePurchases(gameActivity);
            }
            if (PnUtils.isAntiaddiction()) {
                PnLog.d(TAG, "防沉迷检查");
                PnWebView alive = new PnWebView(mPnApplication);
                alive.addJavascriptInterface(new JsApi(alive, null), "PnSDKNative");
                alive.loadUrl("file:///android_asset/pnsdk/ui/pages/antiaddiction.html");
            }
            // Reposting here keeps the loop alive; going to the background or calling pauseDelayed
            // removes the pending run.
            handler.postDelayed(this, time);
        }
    };

    /**
     * Only removes the pending run; isForground is left as it is, so restartDelayed can post it
     * again.
     */
    public static void pauseDelayed() {
        PnLog.v(TAG, "**--pauseDelayed--**");
        if (handler != null) {
            PnLog.d(TAG, "pauseDelayed removeCallbacks");
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Posts only while in the foreground; in the background the task is posted again by
     * onActivityStarted when the app returns.
     */
    public static void restartDelayed() {
        PnLog.v(TAG, "**--restartDelayed--**");
        if (isForground && handler != null) {
            PnLog.d(TAG, "restartDelayed postDelayed");
            handler.postDelayed(runnable, time);
        }
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate and PnSP.init, so later startup steps already see the
        // Application.
        PnApplication.mPnApplication = this;
        super.onCreate();
        // Must run before the PnSP.put calls below.
        PnSP.init();
        initAppFlyer();
        String configJson = PnUtils.getAssetsJson("pnsdk/config.json");
        PnLog.d(TAG, "configJson: " + configJson);
        // The same JSON string goes to the cache under "config" and to preferences under both
        // "config" and "localConfigJson".
        tempCache.put("config", configJson);
        PnSP.put("config", configJson);
        PnSP.put("localConfigJson", configJson);
        try {
            PnApplication.configJSONObject = new JSONObject(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        registerActivityLifecycleCallbacks(getLifecycleCallbacks());
        // A NoClassDefFoundError is logged with a hint that the library package is missing; any
        // other Throwable is printed, and startup continues either way.
        try {
            JLibrary.InitEntry(this);
        } catch (NoClassDefFoundError e) {
            PnLog.e(TAG, "JLibrary 空指针 检查是否缺少 msa_mdid_1.0.13.aar");
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        initCloudChannel(mPnApplication);
    }

    // appflyer key从配置中读取
    private static String AF_DEV_KEY;

    /**
     * Reads the key from the "appflyer" config entry and returns before any AppsFlyer call when it
     * is null or empty. The conversion listener only logs what it receives.
     */
    private static void initAppFlyer() {
        AF_DEV_KEY = PnConfigParameterUtil.getConfig("appflyer");
        PnLog.d(TAG, "AF_DEV_KEY: " + AF_DEV_KEY);
        if (TextUtils.isEmpty(AF_DEV_KEY)) {
            PnLog.e(TAG, "appflyer key is empty , initAppFlyer return! ");
            return;
        }
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    PnLog.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                PnLog.d(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    PnLog.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                PnLog.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // init registers the key and listener; start then begins tracking for the Application.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, mPnApplication.getApplicationContext());
        AppsFlyerLib.getInstance().start(mPnApplication);

        // Turns on AppsFlyer debug logging only when PnUtils.isPrivateTrackLog() is true.
        if (PnUtils.isPrivateTrackLog()) {
            PnLog.d(TAG, "AppsFlyerLib setDebugLog true");
            AppsFlyerLib.getInstance().setDebugLog(true);
        }
    }

    /**
     * The whole body is wrapped in catch Throwable, so missing push classes or bad credentials log
     * an error instead of stopping startup. Id and secret come from the "alipush_id" and
     * "alipush_secret" config entries.
     */
    private static void initCloudChannel(Context applicationContext) {
        PnLog.d(TAG, "ali cloud push, initCloudChannel");
        try {
            //在sdk初始化前调用
            createNotificationChannel(applicationContext);

            String alipushId = PnConfigParameterUtil.getConfig("alipush_id");
            String alipushSecret = PnConfigParameterUtil.getConfig("alipush_secret");
            PnLog.d(TAG, "alipushId:" + alipushId);
            PnLog.d(TAG, "alipushSecret is empty: " + TextUtils.isEmpty(alipushSecret));

            PushInitConfig config = new PushInitConfig.Builder()
                    .application(mPnApplication)
                    .appKey(alipushId)
                    .appSecret(alipushSecret)
                    .build();
            PushServiceFactory.init(config);
            final CloudPushService pushService = PushServiceFactory.getCloudPushService();
            // Registration is asynchronous; on success the push device id is stored in preferences
            // as "oneToken", and failure is only logged.
            pushService.register(applicationContext, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    PnLog.d(TAG, "init cloudchannel success");
                    String deviceId = pushService.getDeviceId();
                    PnSP.put("oneToken", deviceId);
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    PnLog.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
                }
            });

            // -1 means no icon: the small icon is replaced only when the manifest meta-data
            // supplies an int under the Firebase default notification icon key.
            int pushIcon = -1;
            //从AndroidManifest.xml中获取通知图标
            try {
                ApplicationInfo appInfo = mPnApplication.getPackageManager()
                        .getApplicationInfo(mPnApplication.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    pushIcon = appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (pushIcon != -1) {
                pushService.setNotificationSmallIcon(pushIcon);
            }
        } catch (Throwable throwable) {
            PnLog.e(TAG, "初始化ali失败，检查是否缺少包！");
            throwable.printStackTrace();
        }
    }

    /**
     * 8.0以上需要自定义通知渠道
     */
    private static void createNotificationChannel(Context applicationContext) {
        // NotificationChannel exists only from API 26 (O), so older devices skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PnLog.d(TAG, "**--createNotificationChannel()--**");
            NotificationManager mNotificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channel id "ALI" with high importance, red lights and vibration; the pattern
            // alternates wait and vibrate durations in milliseconds, starting with a 100 ms wait.
            String id = "ALI";
            CharSequence name = "ali push";
            String description = "";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);

            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    // App生命周期管理
    private static int actAccount = 0;
    /**
     * Changes only on the transitions: true when a start arrives while false, false when the
     * started count drops to zero.
     */
    private static boolean isForground = false;

    /**
     * Returns a new callbacks object on each call; both onCreate paths register one.
     */
    private static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityCreated: " + activity.getLocalClassName());
                add(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityStarted: " + activity.getLocalClassName());
                // Example: A starts (1) and the app enters the foreground, so the task is posted
                // and onReopenApp runs; B starts (2) with no action; A stops (1), still
                // foreground; B stops (0), background, so the task is removed.
                actAccount += 1;
                if (!isForground) {
                    isForground = true;
                    PnLog.i(TAG, "app into forground ");
                    if (handler != null) {
                        handler.postDelayed(runnable, time);
                    }
                    onReopenApp();
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityResumed: " + activity.getLocalClassName());
                //取得游戏主activity
                if (activity.getLocalClassName().equals(PnSP.get("gameActivityName", ""))) {
                    gameActivity = activity;
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityPaused: " + activity.getLocalClassName());
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityStopped: " + activity.getLocalClassName());
                actAccount -= 1;
                if (!isForgroundAppValue()) {
                    isForground = false;
                    PnLog.e(TAG, "app into background ");
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivitySaveInstanceState: " + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG, "onActivityDestroyed: " + activity.getLocalClassName());

                // PnMainActivity 退出判断、后台kill app 退出判断
                if (TextUtils.equals(activity.getLocalClassName(), "com.pn.sdk.activitys.PnMainActivity") && !isForgroundAppValue()) {
                    FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                    if (fragmentManager != null) {
                        BaseFragment baseFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.frameLayout);

                        if (null != baseFragment && baseFragment.isHiddenClose()) {
                            if (PnUtils.getAAStatus().equals("restricted")) {
                                PnLog.d(TAG, "onActivityDestroyed ，防沉迷状态，退出app！");
                                exitApp();
                            } else {
                                PnLog.d(TAG, "onActivityDestroyed ，不是防沉迷状态");
                            }
                        } else if (baseFragment != null) {
                            PnLog.d(TAG, "onActivityDestroyed , baseFragment.isHiddenClose(): " + baseFragment.isHiddenClose());
                        } else {
                            PnLog.d(TAG, "onActivityDestroyed , baseFragment is null!");
                        }
                    }
                }
                // Removal runs after the exit check, so exitApp still sees this activity in the
                // list.
                remove(activity);
            }

        };
    }

    private static boolean isForgroundAppValue() {
        return actAccount > 0;
    }

    /**
     * Weak references, so the list never keeps a destroyed activity in memory; entries are added
     * in onActivityCreated and removed in onActivityDestroyed.
     */
    private static ArrayList<WeakReference<Activity>> sActivity = new ArrayList<>();

    private static void add(Activity activity) {
        if (activity != null) {
            WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);
            sActivity.add(activityWeakReference);
        }
    }

    /**
     * Compares by identity and removes the first match only; cleared references hold null, which
     * never equals a non-null activity.
     */
    private static void remove(Activity activity) {
        final int size = sActivity.size();
        for (int i = 0; i < size; i++) {
            WeakReference<Activity> activityWeakReference = sActivity.get(i);
            Activity innerActivity = activityWeakReference.get();
            if (innerActivity == activity) {
                sActivity.remove(activityWeakReference);
                break;
            }
        }
    }

    /**
     * Calls finish() on every activity still referenced, skipping cleared references, then empties
     * the list. The destroy callbacks that follow then call remove on an empty list and find
     * nothing.
     */
    public static void exitApp() {
        final int size = sActivity.size();
        for (int i = 0; i < size; i++) {
            WeakReference<Activity> activityWeakReference = sActivity.get(i);
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                PnLog.d(TAG, "exitApp finish(): " + activity.getLocalClassName());
                activity.finish();
            }
        }
        if (sActivity != null && sActivity.size() > 0) {
            sActivity.clear();
        }
    }

    /**
     * Same startup sequence as the instance onCreate, for a host app with its own Application,
     * which is stored and has the callbacks registered on it. After NoClassDefFoundError, this
     * path catches only Exception around JLibrary, so other Errors thrown there are not caught.
     */
    public static void onCreate(Application application) {
        PnLog.d(TAG, "api onCreate");
        PnApplication.mPnApplication = application;
        PnSP.init();// 用于获取自己存储的数据
        initAppFlyer();
        //配置文件
        String configJson = PnUtils.getAssetsJson("pnsdk/config.json");
        PnLog.d(TAG, "configJson: " + configJson);
        tempCache.put("config", configJson);
        PnSP.put("config", configJson);
        PnSP.put("localConfigJson", configJson);
        try {
            PnApplication.configJSONObject = new JSONObject(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //生命周期管理
        application.registerActivityLifecycleCallbacks(getLifecycleCallbacks());

        try {
            JLibrary.InitEntry(PnApplication.mPnApplication);
        } catch (NoClassDefFoundError e) {
            PnLog.e(TAG, "JLibrary 空指针 检查是否缺少 msa_mdid_1.0.13.aar");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 阿里云推送
        initCloudChannel(mPnApplication);
    }

    //不弹fcm弹框的list
    private static List<String> addictionList = new ArrayList<>();

    /**
     * url含disable_fcm_dialog时暂停定时任务
     */
    public static boolean checkAntiAddiction(String url) {
        PnLog.v(TAG, "**--checkAntiAddiction--**");
        if (!TextUtils.isEmpty(url) && url.contains("disable_fcm_dialog")) {
            PnLog.d(TAG, "checkAntiAddiction contains: disable_fcm_dialog");
            if (!addictionList.contains(url)) {
                PnLog.d(TAG, "checkAntiAddiction , pauseDelayed!");
                addictionList.add(url);
                disableFcmDialogNum++;
                PnLog.d(TAG, "checkAntiAddiction , pauseDelayed , disableFcmDialogNum: " + disableFcmDialogNum);
                pauseDelayed();
                return true;
            }

        }
        return false;
    }

    /**
     * Each call while the count is positive lowers it by one, and only at zero clears the URL list
     * and reposts the task. Example: with two URLs counted, the first call leaves 1 and the task
     * stays paused; the second reaches 0, clears the list and calls restartDelayed. At zero the
     * call does nothing.
     */
    public static void checkRestartAntiAddiction() {
        PnLog.v(TAG, "**--checkRestartAntiAddiction--**");
        if (disableFcmDialogNum > 0) {
            disableFcmDialogNum--;
            PnLog.d(TAG, "checkRestartAntiAddiction , closed addiction, disableFcmDialogNum: " + disableFcmDialogNum);
            if (disableFcmDialogNum <= 0) {
                addictionList.clear();
                PnLog.d(TAG, "checkRestartAntiAddiction , restartDelayed!");
                restartDelayed();
            }
        } else {
            PnLog.v(TAG, "checkRestartAntiAddiction donot need checkRestart! disableFcmDialogNum: " + disableFcmDialogNum);
        }
    }

    /**
     * Runs on each move to the foreground: two new web views load alive.html and init.html from
     * assets, each with its own JsApi bound as PnSDKNative.
     */
    private static void onReopenApp() {
        PnLog.d(TAG, "**--onReopenApp--** 应用切到前台");
        PnWebView alive = new PnWebView(mPnApplication);
        alive.addJavascriptInterface(new JsApi(alive, null), "PnSDKNative");
        alive.loadUrl("file:///android_asset/pnsdk/ui/pages/alive.html");
        PnWebView init = new PnWebView(mPnApplication);
        init.addJavascriptInterface(new JsApi(init, null), "PnSDKNative");
        init.loadUrl("file:///android_asset/pnsdk/ui/pages/init.html");
    }


}
