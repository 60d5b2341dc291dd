/*
 * Connects the game to the PnSDK in both directions. onCreate shows the engine's view with the
 * splash over it, checks the network and for an update, registers sdkReceiver for the SDK's three
 * notifications and then starts the SDK. The game calls the public methods through JSBridge, which
 * holds this activity, and they forward to PnSDK. The SDK's answers come back as broadcasts, which
 * sdkReceiver turns into AppSdk calls. lastUid and userCertPending carry state from one passport
 * notification to the next. skuInfos fills only through querySkuDetails, so a payment reports a
 * price only for products queried before it.
 */
package main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.PnSDK;
import com.pn.sdk.api.Api;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eldetia.game.browser.GameView;

import main.model.AppConfig;
import main.model.PayInfo;
import main.model.ReportInfo;
import main.model.SkuInfo;
import main.model.UserEvent;
import main.utils.AppUtils;
import main.utils.SentryUtils;
import main.utils.UpdateUtils;

/**
 * 游戏启动页: shows the engine's view, the splash over it, and connects the game (through JSBridge
 * and AppSdk) with the PnSDK.
 */
public class MainActivity extends Activity implements AccountEventListener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Request code of the network settings screen opened by UpdateUtils.settingNetwork.
     */
    public static final int REQUEST_CODE_NETWORK = 1001;

    /**
     * The SDK's service page that certifies the user.
     */
    public static final String SERVICE_CERTIFICATION = "certification";

    /**
     * Set to null by loadReady, so getSplashDialog returns null once loading is done and callers
     * must check for it.
     */
    private SplashDialog splashDialog;

    /**
     * uid of the account signed in now; a passport notification for the same uid is a change of its
     * info.
     */
    private Object lastUid;

    /**
     * Set by showUserCertView; the next passport notification reports the certification result.
     */
    private boolean userCertPending;

    /**
     * Products fetched by querySkuDetails, by product id: prices for the payment notification.
     */
    private final Map<String, SkuInfo> skuInfos = new ConcurrentHashMap<>();

    /**
     * Handles only the three actions added to the filter in onCreate; any other action is logged
     * and ignored.
     */
    private final BroadcastReceiver sdkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "onReceive:" + action);
            if (PnSDK.ACTION_SDK_PASSPORT.equals(action)) {
                onPassport();
            } else if (PnSDK.ACTION_PAYMENT.equals(action)) {
                String productId = intent.getStringExtra("productid");
                // A missing product id, or a product that querySkuDetails never returned, leaves
                // goodsPrice and currency as "".
                SkuInfo skuInfo = productId == null ? null : skuInfos.get(productId);
                String goodsPrice = "";
                String currency = "";
                if (skuInfo != null) {
                    // Micros are millionths of a unit: 1990000 gives "1.99".
                    goodsPrice = BigDecimal.valueOf(skuInfo.getPriceAmountMicros(), 6).stripTrailingZeros().toPlainString();
                    currency = skuInfo.getPriceCurrencyCode();
                }
                // The nonce is the game's own order id, given with pay.
                onPayment(productId, intent.getStringExtra("nonce"), goodsPrice, currency);
            } else if (PnSDK.ACTION_REQUEST_PAYMENT.equals(action)) {
                onPaymentRequest(intent.getStringExtra("productid"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SentryUtils.initSentry(this);

        setContentView(new GameView(this));
        // Stored in a static field, so the game's bridge can reach this activity from then on.
        JSBridge.mainActivity = this;

        splashDialog = new SplashDialog(this);
        splashDialog.show();

        // Without a network the settings screen is opened, but the update check and the SDK start
        // still run straight after.
        if (!UpdateUtils.isOpenNetwork(this)) {
            UpdateUtils.settingNetwork(this, REQUEST_CODE_NETWORK);
        }
        checkUpdate();

        // The receiver is registered before startWithAppID, so notifications sent while the SDK
        // starts are received.
        IntentFilter filter = new IntentFilter();
        filter.addAction(PnSDK.ACTION_SDK_PASSPORT);
        filter.addAction(PnSDK.ACTION_PAYMENT);
        filter.addAction(PnSDK.ACTION_REQUEST_PAYMENT);
        registerReceiver(sdkReceiver, filter);

        PnSDK.startWithAppID(this,
                PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_KEY_APPID),
                PnConfigParameterUtil.getConfig("appkey"),
                PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_KEY_CHANNEL),
                PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_KEY_LANGUAGE));
    }

    /**
     * Reads the update file on a background thread; a newer versionCode than the app's shows the
     * update dialog on the UI thread.
     */
    private void checkUpdate() {
        final String packageName = getPackageName();
        new Thread(() -> {
            String info = UpdateUtils.getUpdateInfo(packageName);
            // Null update info ends the check with no dialog and no report.
            if (info == null) {
                return;
            }
            try {
                final AppConfig appConfig = JSON.parseObject(info, AppConfig.class);
                int versionCode = PnUtils.getVersionCode();
                Log.d(LOG_TAG, "checkUpdate: " + appConfig + ", app versionCode:" + versionCode);
                // Example: versionCode 12 against the app's 11 shows the dialog; 11 or lower does
                // nothing.
                if (appConfig != null && appConfig.getVersionCode() > versionCode) {
                    // Back on the UI thread because the dialog cannot be shown from this worker
                    // thread.
                    runOnUiThread(() -> UpdateUtils.showUpdateDialog(this, appConfig));
                }
            } catch (Exception e) {
                SentryUtils.captureException(e);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSdk.onResume();
        // 查询未消费的订单, as Api.onRePurchases asks of onResume
        Api.onRePurchases(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSdk.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(sdkReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the SDK, including REQUEST_CODE_NETWORK from the settings
        // screen.
        PnSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window gets focus back, for example after a dialog closes, because
        // the navigation bar can appear again.
        if (hasFocus) {
            AppUtils.hideNavigationBar(this);
        }
    }

    public SplashDialog getSplashDialog() {
        return splashDialog;
    }

    /**
     * 游戏加载完成: the splash goes.
     */
    public void loadReady() {
        // A second call does nothing, because the field is null after the first.
        if (splashDialog != null) {
            splashDialog.dismissSplash();
            splashDialog = null;
        }
    }

    public SurfaceView getSurfaceView() {
        return AppUtils.findSurfaceView((ViewGroup) findViewById(android.R.id.content));
    }

    public void showNetworkAlert() {
        UpdateUtils.settingNetwork(this, REQUEST_CODE_NETWORK);
    }

    public void login() {
        PnSDK.signIn(this);
    }

    public void logout() {
        PnSDK.signOut(this);
    }

    public void switchAccount() {
        // Sign out, tell the game, then sign in again, in that order; the passport notifications
        // that follow report the outcome.
        PnSDK.signOut(this);
        AppSdk.onSwitchAccount();
        PnSDK.signIn(this);
    }

    public boolean isLogging() {
        // Signed in means the SDK holds account info; null means signed out.
        return PnSDK.getAccountInfo() != null;
    }

    public void showUserCertView() {
        // The flag is set before the page opens, so the next passport notification is read as the
        // certification result.
        userCertPending = true;
        PnSDK.openService(this, SERVICE_CERTIFICATION, null);
    }

    public void submitRoleData(String data) {
        try {
            // Bad JSON or a null parse result throws here; the exception goes to Sentry and
            // nothing is tracked.
            UserEvent event = JSON.parseObject(data, UserEvent.class);
            DataHelper.trackAccount(this, event.getZoneid(), event.getRolelevel());
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    public void pay(String billInfo) {
        try {
            // A parse failure is only reported to Sentry; no payment starts and the game is not
            // told.
            PayInfo payInfo = JSON.parseObject(billInfo, PayInfo.class);
            PnSDK.payWithProductID(this, payInfo.getProductId(), payInfo.getServerId(), payInfo.getNonce(), payInfo.getExtra());
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    public void querySkuDetails(List<String> skuList) {
        PnSDK.queryWithProducts(this, skuList, new ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
                // A failed query (null) gives the game an empty list.
                List<SkuInfo> list = new ArrayList<>();
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        SkuInfo skuInfo = new SkuInfo(skuDetails);
                        // A product returned again replaces its earlier entry; entries are never
                        // removed.
                        skuInfos.put(skuInfo.getSku(), skuInfo);
                        list.add(skuInfo);
                    }
                }
                AppSdk.onSkuDetailsResponse(list);
            }
        });
    }

    /**
     * appReview, showUserCenter and showFeedbackView pass the same four ReportInfo fields to
     * different SDK pages.
     */
    public void appReview(ReportInfo info) {
        PnSDK.appReview(this, info.getServerId(), info.getNickname(), info.getVersion(), info.getExtra());
    }

    public void showUserCenter(ReportInfo info) {
        PnSDK.userCenter(this, info.getServerId(), info.getNickname(), info.getVersion(), info.getExtra());
    }

    public void showFeedbackView(ReportInfo info) {
        PnSDK.bugReport(this, info.getServerId(), info.getNickname(), info.getVersion(), info.getExtra());
    }

    /**
     * The passport notification has no extras: the account the SDK holds now tells signed in or out.
     */
    private void onPassport() {
        // The account the SDK holds at this moment decides between login and logout.
        Map<String, Object> account = PnSDK.getAccountInfo();
        if (account != null) {
            onLogin(account);
        } else {
            onLogout();
        }
        if (userCertPending) {
            userCertPending = false;
            // When signed in, a missing "aa-status" becomes the text "null"; when signed out the
            // game gets "".
            AppSdk.onUserCert(account != null ? String.valueOf(account.get("aa-status")) : "");
        }
    }

    @Override
    public void onLogin(Map<String, Object> userInfo) {
        // A null uid never matches lastUid, so it is always reported as a login, and lastUid stays
        // null afterwards.
        Object uid = userInfo.get("uid");
        // The same account again: its info changed (e.g. certified), not a second login.
        if (uid != null && uid.equals(lastUid)) {
            AppSdk.onUserInfo(userInfo);
        } else {
            AppSdk.onLogin(userInfo);
        }
        // Updated after the comparison, so the next notification compares against this account.
        lastUid = uid;
    }

    @Override
    public void onLogout() {
        // Cleared so the next sign-in, even of the same uid, is reported as a login and not as an
        // info change.
        lastUid = null;
        AppSdk.onLogout();
    }

    @Override
    public void onPayment(String goodsId, String cpOrderId, String goodsPrice, String currency) {
        // Keeps the keys in insertion order: goodsId, cpOrderId, goodsPrice, currency.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("goodsId", goodsId);
        data.put("cpOrderId", cpOrderId);
        data.put("goodsPrice", goodsPrice);
        data.put("currency", currency);
        // The SDK sends an empty product id when the payment failed or was cancelled.
        if (TextUtils.isEmpty(goodsId)) {
            AppSdk.onPayFailed(data);
        } else {
            AppSdk.onPaySuccess(data);
        }
    }

    @Override
    public void onPaymentRequest(String orderId) {
        AppSdk.onPaymentRequest(orderId);
    }
}
