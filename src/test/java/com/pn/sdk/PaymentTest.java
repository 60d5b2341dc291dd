/*
 * Robolectric tests that drive the SDK's payment paths from the game's call to the final
 * broadcast. Each test starts an AccountServer, signs in the way the sign-in page would, and opens
 * the payment screen through PnSDK.payWithProductID. It then plays delivery.html's side by sending
 * JSON requests to the screen's JsApi. Results are read back from the scripts evaluated into the
 * page and toast web views, plus shown toasts, broadcasts and log lines. idle must follow every
 * step, because the web view shadow keeps only its latest script, so anything not recorded before
 * the next task runs is lost.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alipay.sdk.app.EnvUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnPaymentFragment;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wxapi.BaseWXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import pnserver.AccountServer;

/** Payment: PnSDK, PnMainActivity's delivery page (played through its JsApi), BillingManager, the account server. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * URL the payment fragment's web view must have loaded; openDelivery asserts it before firing
     * the page-finished callback.
     */
    private static final String DELIVERY = "file:///android_asset/pnsdk/ui/pages/delivery.html";

    /** An app that ships no billing catalogue: its store answers every details query with an error. */
    public static class NoCatalogueActivity extends Activity {
        /**
         * Returning the system's assets hides everything packaged with the app, so nothing the app
         * ships can be found through this activity.
         */
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    /**
     * Restarted for each test in setUp and stopped in tearDown; post builds every request URL from
     * its port.
     */
    private AccountServer server;
    /**
     * The caller of PnSDK; its shadow records the activities the SDK starts, which openDelivery
     * turns into the payment screen.
     */
    private Activity game;
    /**
     * Set by openDelivery; tests check isFinishing on it after close or after a WeChat or Alipay
     * pay.
     */
    private PnMainActivity screen;
    /**
     * Web view of the shown payment fragment; collect copies its scripts into page.
     */
    private WebView pageView;
    /**
     * The PnMessage web view whose page-finished callback has already been fired, so record fires
     * it once per instance.
     */
    private WebView toastView;
    private final List<String> page = new ArrayList<>();        // scripts the payment page got
    private final List<String> toasts = new ArrayList<>();      // scripts toast.html got
    /**
     * Text of each platform toast, in order, appended by record when the shown-toast count grows.
     */
    private final List<String> nativeToasts = new ArrayList<>();
    private final List<String> events = new ArrayList<>();      // what a BillingManager told its listener
    /**
     * Last evaluation callback seen per web view; identity keys are used so two views that compare
     * equal still get separate entries.
     */
    private final Map<WebView, ValueCallback<String>> seen = new IdentityHashMap<>();
    /**
     * Number of platform toasts already copied into nativeToasts.
     */
    private int toastCount;

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        // Cleared so the Alipay test can show that a pay without a mode leaves the environment
        // unset.
        setStatic(EnvUtils.class, "env", null);
        // No fixed port is given; post asks the server for the one it listens on.
        server = AccountServer.start(0);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void payWithProductIdSignedOutToastsNotLoggedInAndBroadcastsAFailedPayment() {
        // Called before signIn, with no extra map, so the SDK sees no saved session.
        PnSDK.payWithProductID(game, "gem1", "s1", "n1", null);
        idle();

        assertNull(shadowOf(game).getNextStartedActivity());
        // Signed out, the only effect on toast.html is the not-logged-in entry script.
        assertEquals(Collections.singletonList("javascript:PnSDKEntry('ERROR_NOT_LOGIN')"), toasts);
        Intent failed = onlyBroadcast(PnSDK.ACTION_PAYMENT);
        // A failed payment is still broadcast, with empty strings for every id and no nonce extra
        // at all.
        assertEquals("", failed.getStringExtra("productid"));
        assertEquals("", failed.getStringExtra("orderid"));
        assertEquals("", failed.getStringExtra("transactionid"));
        assertFalse(failed.hasExtra("nonce"));
    }

    @Test
    public void payWithProductIdSignedInOpensTheDeliveryPageWithItsEntryData() throws Exception {
        signIn();
        openDelivery("gem1");

        // The extra map {level=3} reaches the page as a JSON string nested inside the entry JSON,
        // hence the doubled escaping, and paytype defaults to google.
        assertEquals(Collections.singletonList("javascript:PnSDKEntry({\"product\":\"gem1\",\"srvid\":\"s1\","
                + "\"nonce\":\"n1\",\"extra\":\"{\\\"level\\\":\\\"3\\\"}\",\"paytype\":\"google\"})"), page);
        assertTrue(toasts.isEmpty());
        assertTrue(broadcasts(PnSDK.ACTION_PAYMENT).isEmpty());
    }

    @Test
    public void payWithProductIdIgnoresCallsWithinThreeSeconds() throws Exception {
        signIn();
        PnSDK.payWithProductID(game, "gem1", "s1", "n1", null);
        assertEquals("gem1", shadowOf(game).getNextStartedActivity().getStringExtra("product"));

        // This call comes right after the first one, so the guard drops it.
        PnSDK.payWithProductID(game, "gem10", "s1", "n2", null);
        // Two seconds back is still inside the window: with now at 1000 s, lastClick becomes 998
        // and the call on the next line starts nothing.
        lastPaidSecondsAgo(2);
        PnSDK.payWithProductID(game, "gem10", "s1", "n3", null);
        assertNull(shadowOf(game).getNextStartedActivity());

        // Three seconds back is enough: lastClick 997 against now 1000 lets the nonce n4 through.
        lastPaidSecondsAgo(3);
        PnSDK.payWithProductID(game, "gem10", "s1", "n4", null);
        assertEquals("n4", shadowOf(game).getNextStartedActivity().getStringExtra("nonce"));
    }

    @Test
    public void queryWithProductsGivesTheCatalogueDetailsOrNullWhenTheQueryFails() {
        AtomicReference<List<SkuDetails>> found = new AtomicReference<>();
        // Three ids go in and "nope" is not in the catalogue.
        PnSDK.queryWithProducts(game, Arrays.asList("gem10", "nope", "gem1"), found::set);
        idle();
        List<SkuDetails> details = found.get();
        assertEquals(2, details.size());
        // The results do not follow the request order: gem1 comes first although gem10 was asked
        // for first.
        assertEquals("gem1", details.get(0).getSku());
        assertEquals(990000, details.get(0).getPriceAmountMicros());
        assertEquals("gem10", details.get(1).getSku());
        assertEquals("USD", details.get(1).getPriceCurrencyCode());
        assertEquals("$8.99", PnSDK.formatPrice(details.get(1)));

        Activity bare = Robolectric.buildActivity(NoCatalogueActivity.class).setup().get();
        // Preset to a non-null list, so the assertion below fails unless the callback really
        // delivers null.
        found.set(Collections.emptyList());
        PnSDK.queryWithProducts(bare, Collections.singletonList("gem1"), found::set);
        idle();
        assertNull(found.get());
    }

    @Test
    public void formatPriceShowsTheSymbolAndDropsTheDecimalsOfWholeAmounts() throws Exception {
        // 990000 micros is 0.99, shown with both decimals.
        assertEquals("$0.99", PnSDK.formatPrice(details(990000)));
        // 10000000 micros is a whole 10, so the decimals are dropped.
        assertEquals("$10", PnSDK.formatPrice(details(10000000)));
        // 2500000 micros is 2.5, which keeps two decimals as 2.50 because it is not whole.
        assertEquals("$2.50", PnSDK.formatPrice(details(2500000)));
        assertEquals("", PnSDK.formatPrice(null));
    }

    @Test
    public void onRePurchasesRestoresAnUnconsumedPurchaseOnlyWhenSignedIn() throws Exception {
        // Signed out: no BillingManager is created and the store is never queried.
        Api.onRePurchases(game);
        idle();
        assertNull(field(Api.class, "mBillingManager"));
        assertFalse(logged("BillingClient", "queryPurchases"));

        signIn();
        Api.onRePurchases(game);
        idle();
        // Signed in, owned in-app purchases are queried; the store holds none yet, so nothing is
        // broadcast.
        assertTrue(logged("BillingClient", "queryPurchases type=inapp"));
        assertTrue(broadcasts(PnSDK.ACTION_REQUEST_PAYMENT).isEmpty());

        BillingManager restorer = (BillingManager) field(Api.class, "mBillingManager");
        // A restored, unconsumed purchase is fed straight into the store listener of the manager
        // Api kept.
        client(restorer).getListener().onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase("gem10", "GPA.restore")));
        idle();
        Intent restore = onlyBroadcast(PnSDK.ACTION_REQUEST_PAYMENT);
        assertEquals("gem10", restore.getStringExtra("productid"));
        // The restore is broadcast as a request for payment, marked as an exchange.
        assertTrue(restore.getBooleanExtra("exchange", false));
        // The manager is released once the restore is handed on.
        assertNull(field(Api.class, "mBillingManager"));
    }

    @Test
    public void billingListenerAnswersThePageForFoundMissingCancelledAndLostService() throws Exception {
        signIn();
        JsApi delivery = openDelivery("gem1");

        // The first getProduct makes the JsApi create its BillingManager; the later
        // billing(delivery) calls read that field.
        send(delivery, "getProduct", "1", "productid", "gem1");
        JSONObject product = answers("1").get(0);
        assertEquals("gem1", product.getJSONObject("result").getString("productid"));
        assertEquals("USD", product.getJSONObject("result").getString("currency"));
        assertEquals("", product.getString("error"));

        send(delivery, "getProduct", "2", "productid", "nope");
        // A missing product is answered with only the promise id: no result and no error key.
        assertEquals("{\"promiseId\":\"2\"}", answers("2").get(0).toString());
        send(delivery, "pay", "3", "productid", "nope", "data", "{\"provider\":\"google\",\"orderid\":\"o3\"}");
        assertEquals("{\"promiseId\":\"3\"}", answers("3").get(0).toString());
        // a store whose query fails with an error: the page is answered as for a missing product
        BaseFragment shown = (BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // A second JsApi on an activity without the catalogue, sharing the screen's fragment, so
        // its store queries fail.
        JsApi failing = new JsApi(Robolectric.buildActivity(NoCatalogueActivity.class).setup().get(), shown, true);
        send(failing, "getProduct", "5", "productid", "gem1");
        assertEquals("{\"promiseId\":\"5\"}", answers("5").get(0).toString());
        send(failing, "pay", "6", "productid", "gem1", "data", "{\"provider\":\"google\",\"orderid\":\"o6\"}");
        assertEquals("{\"promiseId\":\"6\"}", answers("6").get(0).toString());

        send(delivery, "pay", "4", "productid", "gem1", "data", "{\"provider\":\"google\",\"orderid\":\"o4\"}");
        // A pay for a found product is answered at once with an empty error and no result, because
        // the purchase flow is still open.
        assertEquals("{\"promiseId\":\"4\",\"error\":\"\"}", answers("4").get(0).toString());
        assertTrue(nativeToasts.isEmpty());

        client(billing(delivery)).getStateListener().onBillingServiceDisconnected();
        idle();
        // Losing the service answers the same promise a second time, now with an error text.
        assertEquals("{\"promiseId\":\"4\",\"error\":\"billingClientSetup faild!\"}", answers("4").get(1).toString());
    }

    @Test
    public void billingFailuresToastTheTextOfTheirCode() throws Exception {
        signIn();
        JsApi delivery = openDelivery("gem1");
        // The method name is spelled as the JsApi expects. Its English text with a {0} slot is
        // used for codes that have no name of their own.
        send(delivery, "tranlates", null, "json", "{\"en\":{\"MSG_PAY_EXCEPTION\":\"Payment error {0}\"}}");
        send(delivery, "getProduct", "1", "productid", "gem1");
        BillingClient client = client(billing(delivery));

        // In billing-library terms these are the timeout, not-supported, disconnected, cancel,
        // unavailable, developer, error, not-owned and an unnamed code 12. The cancel code 1 is
        // not toasted, which is why eleven codes give ten toasts here.
        for (int code : new int[]{-3, -2, -1, 1, 2, 3, 4, 5, 6, 8, 12}) {
            client.getListener().onPurchasesUpdated(result(code), null);
            idle();
        }
        // A setup that finishes with ITEM_ALREADY_OWNED is toasted with that name, supplying the
        // eleventh entry.
        client.getStateListener().onBillingSetupFinished(result(BillingResponseCode.ITEM_ALREADY_OWNED));
        idle();
        assertEquals(Arrays.asList("SERVICE_TIMEOUT", "FEATURE_NOT_SUPPORTED", "SERVICE_DISCONNECTED",
                "SERVICE_UNAVAILABLE", "BILLING_UNAVAILABLE", "ITEM_UNAVAILABLE", "DEVELOPER_ERROR", "ERROR",
                "ITEM_NOT_OWNED", "Payment error 12", "ITEM_ALREADY_OWNED"), nativeToasts);
    }

    @Test
    public void purchasesUpdatedHandsEachResponseCodeOn() throws Exception {
        BillingManager billing = new BillingManager(game, recorder());
        List<Purchase> two = Arrays.asList(purchase("gem1", "GPA.1"), purchase("gem10", "GPA.2"));
        int[] codes = {BillingResponseCode.OK, BillingResponseCode.OK, BillingResponseCode.ITEM_ALREADY_OWNED,
                BillingResponseCode.USER_CANCELED, BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.ERROR,
                BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.SERVICE_TIMEOUT,
                BillingResponseCode.ITEM_UNAVAILABLE};
        for (int i = 0; i < codes.length; i++) {
            // The second call passes a null list with OK; every other call passes both purchases.
            client(billing).getListener().onPurchasesUpdated(result(codes[i]), i == 1 ? null : two);
        }
        idle();
        // An OK or already-owned answer with two purchases yields one event naming gem10. OK with
        // null yields a null purchase. Every other code reaches onBillingStates with its number.
        // isPurchasing stays false because no flow was launched.
        assertEquals(Arrays.asList("purchase gem10 false", "purchase null false", "purchase gem10 false",
                "states 1", "states -1", "states 6", "states 5", "states -3", "states 4"), events);
        assertTrue(toasts.isEmpty());
    }

    @Test
    public void failuresAreShownOnlyWhilePurchasing() throws Exception {
        BillingManager billing = new BillingManager(game, recorder());
        // The details callback launches the purchase flow with the first item found.
        billing.querySkuDetailsAsync(BillingClient.SkuType.INAPP, Collections.singletonList("gem1"),
                (result, list) -> billing.initiatePurchaseFlow(list.get(0)));
        idle();
        // By the time the looper is idle, the launched flow has already been answered with code 1,
        // the cancel.
        assertEquals(Arrays.asList("launch", "states 1"), events);

        // While purchasing, each of these codes except the cancel is toasted with an info or retry
        // key and a code string.
        for (int code : new int[]{BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.ERROR,
                BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.SERVICE_TIMEOUT,
                BillingResponseCode.ITEM_UNAVAILABLE, BillingResponseCode.USER_CANCELED}) {
            client(billing).getListener().onPurchasesUpdated(result(code), null);
            idle();
        }
        // The pairs line up with the loop's codes: disconnected gives ERROR_INFO 05, error gives
        // RETRY 13, developer gives RETRY 06, timeout gives RETRY 07 and item-unavailable gives
        // ERROR_INFO 15.
        assertEquals(Arrays.asList("javascript:PnSDKEntry('ERROR_INFO','05')",
                "javascript:PnSDKEntry('ERROR_INFO_RETRY','13')", "javascript:PnSDKEntry('ERROR_INFO_RETRY','06')",
                "javascript:PnSDKEntry('ERROR_INFO_RETRY','07')", "javascript:PnSDKEntry('ERROR_INFO','15')"), toasts);

        client(billing).getListener().onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase("gem1", "GPA.1")));
        // Neither the cancels nor the failures ended the purchasing state, so the purchase arrives
        // with isPurchasing true.
        assertEquals("purchase gem1 true", events.get(events.size() - 1));
    }

    @Test
    public void failedSetupsCancelAndShowTheirCodesWhilePurchasing() throws Exception {
        BillingManager billing = new BillingManager(game, recorder());
        // Owns nothing, so the first event is a null purchase; this also sets up the client read
        // below.
        billing.queryPurchases(false);
        idle();
        BillingClient client = client(billing);
        // A disconnect alone adds no event; the failed setup that follows gives "setup false" and
        // states 3.
        client.getStateListener().onBillingServiceDisconnected();
        client.getStateListener().onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE));
        idle();
        assertEquals(Arrays.asList("purchase null false", "setup false", "states 3"), events);
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, billing.getBillingClientResponseCode());
        // Not purchasing, so a failed setup is reported to the listener but never toasted.
        assertTrue(toasts.isEmpty());

        // Starting a flow, even with no details, makes the later setup failures toast.
        billing.initiatePurchaseFlow(null);
        client.getStateListener().onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR));
        idle();
        client.getStateListener().onBillingSetupFinished(result(BillingResponseCode.SERVICE_DISCONNECTED));
        idle();
        // A setup ending in SERVICE_DISCONNECTED is toasted, as 09, but adds no states event, so
        // the developer error's states 5 stays last.
        assertEquals("states 5", events.get(events.size() - 1));
        assertEquals(Arrays.asList("javascript:PnSDKEntry('ERROR_INFO_RETRY','08')",
                "javascript:PnSDKEntry('ERROR_INFO_RETRY','09')"), toasts);
        assertFalse(client.isReady());
        // The stored code remains the developer error; the disconnected setup did not overwrite
        // it.
        assertEquals(BillingResponseCode.DEVELOPER_ERROR, billing.getBillingClientResponseCode());
    }

    @Test
    public void consumeAsyncConsumesWithOrWithoutAPriceButNotWithoutTransaction() throws Exception {
        BillingManager billing = new BillingManager(game, recorder());
        // Transaction id, price and currency go into the payload that is logged below.
        billing.consumeAsync("token-a", "GPA.a", "0.99", "USD");
        // With empty price and currency the purchase is still consumed, taking the path that logs
        // the no-payload message asserted below.
        billing.consumeAsync("token-b", "GPA.b", "", "");
        // With an empty transaction id nothing is consumed and the listener hears nothing.
        billing.consumeAsync("token-c", "", "0.99", "USD");
        idle();

        assertEquals(Arrays.asList("consumed token-a 0", "consumed token-b 0"), events);
        assertTrue(logged("PnSDK BillingManager",
                "developerPayload: {\"transactionid\":\"GPA.a\",\"price\":\"0.99\",\"currency\":\"USD\"}"));
        assertTrue(logged("PnSDK BillingManager", "执行消费 没有负载"));
        assertTrue(logged("BillingClient", "consumeAsync token=token-b"));
        assertFalse(logged("BillingClient", "consumeAsync token=token-c"));
    }

    @Test
    public void theTestProductIsConsumedAsSoonAsItIsBought() throws Exception {
        signIn();
        JsApi delivery = openDelivery("android.test.purchased");
        delivery.Method(request("pay", "1", "productid", "android.test.purchased",
                "data", "{\"provider\":\"google\",\"orderid\":\"o1\"}"));
        pay(delivery, purchase("android.test.purchased", "GPA.test"));
        idle();

        assertEquals("android.test.purchased", answers("1").get(0).getJSONObject("result").getString("productid"));
        // The test product is consumed right after purchase, unlike gem1 in the next test, which
        // waits for finishTransaction.
        assertTrue(logged("BillingClient", "consumeAsync token=token-android.test.purchased"));
    }

    @Test
    public void aPaidPurchaseIsCheckedByTheServerFinishedAndBroadcast() throws Exception {
        String jwt = signIn();
        JsApi delivery = openDelivery("gem1");

        // what delivery.html does with its entry data
        send(delivery, "get", "1", "key", "jwt", "defaultvalue", "", "persistence", true);
        assertEquals(jwt, answers("1").get(0).getString("result"));
        // This order carries the same entry data the page received, and the server prices gem1 at
        // 0.99.
        JSONObject order = post("/order", new JSONObject().put("jwt", jwt).put("product", "gem1")
                .put("srvid", "s1").put("nonce", "n1").put("extra", "{\"level\":\"3\"}").put("paytype", "google"));
        assertEquals("google", order.getString("provider"));
        assertEquals("0.99", order.getString("price"));
        String orderid = order.getString("orderid");

        send(delivery, "getProduct", "2", "productid", "gem1");
        String currency = answers("2").get(0).getJSONObject("result").getString("currency");
        delivery.Method(request("pay", "3", "productid", "gem1",
                "data", new JSONObject().put("provider", "google").put("orderid", orderid).toString()));
        pay(delivery, purchase("gem1", "GPA.0001-2222"));
        idle();
        // The pay promise resolves with the purchase's token, productid and receipt.
        JSONObject bought = answers("3").get(0).getJSONObject("result");
        assertEquals("token-gem1", bought.getString("purchasetoken"));
        // A real product is not consumed before the server has checked its receipt.
        assertFalse(logged("BillingClient", "consumeAsync"));

        JSONObject checked = post("/receipt", new JSONObject().put("jwt", jwt).put("orderid", orderid)
                .put("receipt", bought.getString("receipt")).put("productid", bought.getString("productid")));
        String transactionid = checked.getString("transactionid");
        // The transaction id the server returns is the orderId of the purchase built by the
        // purchase helper.
        assertEquals("GPA.0001-2222", transactionid);

        send(delivery, "finishTransaction", null, "productid", "gem1", "purchasetoken", bought.getString("purchasetoken"),
                "transactionid", transactionid, "price", order.getString("price"), "currency", currency);
        // finishTransaction consumes the token and reports a success with a price above zero.
        assertTrue(logged("BillingClient", "consumeAsync token=token-gem1"));
        assertTrue(logged("PnSDK DataHelper", "paymentSuccess"));
        assertFalse(logged("PnSDK DataHelper", "price <= 0"));
        // The same call without a price is only checked for not throwing.
        send(delivery, "finishTransaction", null, "productid", "gem1", "purchasetoken", bought.getString("purchasetoken"),
                "transactionid", transactionid, "currency", currency); // no price: nothing to report, no crash

        // The page's payment notification is what produces the single ACTION_PAYMENT broadcast,
        // with all four ids.
        send(delivery, "notify", null, "notice", "PnSDKPaymentNotification", "data", new JSONObject()
                .put("productid", "gem1").put("nonce", "n1").put("orderid", orderid).put("transactionid", transactionid)
                .toString());
        Intent paid = onlyBroadcast(PnSDK.ACTION_PAYMENT);
        assertEquals("gem1", paid.getStringExtra("productid"));
        assertEquals("n1", paid.getStringExtra("nonce"));
        assertEquals(orderid, paid.getStringExtra("orderid"));
        assertEquals(transactionid, paid.getStringExtra("transactionid"));

        send(delivery, "close", null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wechatPayWithoutWechatToastsNotInstalledAndClosesTheScreen() throws Exception {
        // Registers with WeChat while no WeChat package is installed.
        WechatHelper.regToWx(RuntimeEnvironment.getApplication());
        String jwt = signIn();
        payOrder(openDelivery("gem1"), jwt, "weixin", null);

        assertTrue(screen.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The only toast is the not-installed text; the screen still closes.
        assertEquals(Collections.singletonList("微信未安装"), nativeToasts);
    }

    @Test
    public void wechatPayReachesWechatAndItsCancelErrorAndSuccessAreToasted() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing a package under WeChat's name is enough for the SDK to treat WeChat as
        // present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        WechatHelper.regToWx(RuntimeEnvironment.getApplication());
        String jwt = signIn();
        JsApi delivery = openDelivery("gem1");
        String[] keys = {"appid", "partnerid", "prepayid", "package", "noncestr", "timestamp", "sign"};
        String[] extras = {PayReq.EXTRA_APP_ID, PayReq.EXTRA_PARTNER_ID, PayReq.EXTRA_PREPAY_ID,
                PayReq.EXTRA_PACKAGE_VALUE, PayReq.EXTRA_NONCE_STR, PayReq.EXTRA_TIME_STAMP, PayReq.EXTRA_SIGN};
        // Error codes -2, -1 and 0 are answered in turn; each one adds its matching text from
        // said.
        int[] codes = {-2, -1, 0};
        List<String> said = Arrays.asList("微信支付取消", "微信支付未成功", "微信支付成功");

        for (int i = 0; i < codes.length; i++) {
            JSONObject order = payOrder(delivery, jwt, "weixin", null);
            assertTrue(screen.isFinishing());
            Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ConstantsAPI.ACTION_REQ, request.getAction());
            assertEquals("com.tencent.mm", request.getPackage());
            for (int k = 0; k < keys.length; k++) {
                // Each field of the server's order info is handed to WeChat under its PayReq
                // extra.
                assertEquals(order.getJSONObject("info").getString(keys[k]), request.getStringExtra(extras[k]));
            }
            JSONObject extData = new JSONObject(request.getStringExtra(PayReq.EXTRA_EXT_DATA));
            assertEquals("gem1", extData.getString("productid"));
            assertEquals(order.getString("orderid"), extData.getString("orderid"));
            // The amount is in cents: payOrder sends the 0.99 price as Math.round(0.99 × 100) =
            // 99.
            assertEquals(99, extData.getInt("amount"));
            // Nothing is reported as paid before WeChat answers with success.
            assertFalse(logged("PnSDK DataHelper", "paymentSuccess"));

            // Built as WeChat's reply would arrive: the pay command, the error code and the ext
            // data echoed back.
            Activity answer = Robolectric.buildActivity(BaseWXPayEntryActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), BaseWXPayEntryActivity.class)
                            .putExtra(ConstantsAPI.EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX)
                            .putExtra(BaseResp.EXTRA_ERR_CODE, codes[i])
                            .putExtra(PayResp.EXTRA_EXT_DATA, extData.toString())).setup().get();
            idle();
            assertTrue(answer.isFinishing());
            assertEquals(said.subList(0, i + 1), nativeToasts);
        }
        // Only the success answer, code 0 in the last round, reports the payment.
        assertTrue(logged("PnSDK DataHelper", "paymentSuccess"));
        // The pay-result listener is cleared once the answers are handled.
        assertNull(WechatHelper.mWechatPayResultListener);
    }

    @Test
    public void alipayPaysTheServersOrderInItsModeAndItsCancelIsToasted() throws Exception {
        String jwt = signIn();
        JsApi delivery = openDelivery("gem1");
        JSONObject order = payOrder(delivery, jwt, "alipay", null);
        // The server's order carries a sandbox mode, but payOrder was given null, so the page data
        // has no mode.
        assertEquals("sandbox", order.getString("mode")); // the stand-in's orders, which the page hands on
        assertTrue(screen.isFinishing());
        awaitToasts(1);
        // The order info is handed to Alipay unchanged and the loading view is requested.
        assertTrue(logged("Alipay", "orderInfo=" + order.getString("info") + ", showLoading=true"));
        // Without a mode in the page data, the Alipay environment is never set.
        assertNull(field(EnvUtils.class, "env"));
        assertEquals(Collections.singletonList("支付宝支付未成功"), nativeToasts);

        payOrder(delivery, jwt, "alipay", "sandbox");
        awaitToasts(2);
        // With mode sandbox in the page data, the SDK switches Alipay to its sandbox environment.
        assertEquals(EnvUtils.EnvEnum.SANDBOX, field(EnvUtils.class, "env"));
        assertEquals(Arrays.asList("支付宝支付未成功", "支付宝支付未成功"), nativeToasts);
    }

    // ---- helpers ----

    /** What delivery.html does with a WeChat or Alipay order the account server made: `pay` with its info. */
    private JSONObject payOrder(JsApi delivery, String jwt, String paytype, String mode) throws Exception {
        // Unlike openDelivery's entry, this order carries no extra.
        JSONObject order = post("/order", new JSONObject().put("jwt", jwt).put("product", "gem1")
                .put("srvid", "s1").put("nonce", "n1").put("paytype", paytype));
        assertEquals(paytype, order.getString("provider"));
        // putOpt drops a null mode, so the key is absent rather than null. The price goes in
        // cents, and rounding keeps it whole even when the binary product falls just short.
        send(delivery, "pay", null, "productid", "gem1", "data", new JSONObject().put("provider", paytype)
                .put("orderid", order.getString("orderid")).put("info", order.get("info")).putOpt("mode", mode)
                .put("price", Math.round(Double.parseDouble(order.getString("price")) * 100)).toString());
        return order;
    }

    /** The Alipay task answers on its own thread; waits (at most 5 s) for the toasts it leads to. */
    private void awaitToasts(int count) throws InterruptedException {
        // 500 rounds of 10 ms is the 5 s limit. On a timeout the method returns quietly and the
        // caller's assertEquals fails instead. idle lets main-thread work posted by the worker
        // run.
        for (int i = 0; i < 500 && nativeToasts.size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** What the sign-in page does with the passport the account server issued. */
    private String signIn() throws Exception {
        // A guest passport for a device id; the server answers with the jwt.
        String jwt = post("/passport", new JSONObject().put("appid", "10001").put("provider", "guest")
                .put("openid", "device-1")).getString("jwt");
        // A JsApi over a bare web view with no fragment, used only for its save method.
        JsApi signInPage = new JsApi(new WebView(RuntimeEnvironment.getApplication()), null);
        // After these two saves, payWithProductID opens the payment screen instead of toasting
        // ERROR_NOT_LOGIN.
        signInPage.Method(request("save", null, "key", "jwt", "value", jwt, "persistence", true));
        signInPage.Method(request("save", null, "key", "privateSigned", "value", "true", "persistence", false));
        return jwt;
    }

    /** payWithProductID, the payment screen it starts, and delivery.html finishing its load. */
    private JsApi openDelivery(String product) {
        // The nonce n1, server id s1 and extra {level=3} here are what the entry-data and order
        // assertions expect.
        PnSDK.payWithProductID(game, product, "s1", "n1", Collections.singletonMap("level", "3"));
        // Robolectric does not start the activity itself, so the intent the SDK started is built
        // into the screen by hand.
        screen = Robolectric.buildActivity(PnMainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        idle();
        BaseFragment shown = (BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(shown instanceof PnPaymentFragment);
        pageView = shown.getPnWebview();
        assertEquals(DELIVERY, shadowOf(pageView).getLastLoadedUrl());
        // The entry script reaches the page only after the page-finished callback, which a shadow
        // web view never fires by itself.
        finishLoading(pageView);
        idle();
        // The page talks to the SDK through the interface registered under this name.
        return (JsApi) shadowOf(pageView).getJavascriptInterface("PnSDKNative");
    }

    /** The test pays: the store's listener gets a purchase before the stand-in's own cancel is handled. */
    private static void pay(JsApi delivery, Purchase purchase) throws Exception {
        // Called right after a pay request, before idle, so this purchase is handled before
        // anything the flow queued.
        client(billing(delivery)).getListener().onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase));
    }

    /** The guard reads the wall clock in whole seconds; its last click is set that far back from now. */
    private static void lastPaidSecondsAgo(long seconds) throws Exception {
        // The guard works in whole seconds, so the millisecond clock is divided before
        // subtracting.
        setStatic(PnSDK.class, "lastClick", System.currentTimeMillis() / 1000 - seconds);
    }

    private void send(JsApi api, String method, String promiseId, Object... fields) throws JSONException {
        // idle runs right after, so the answers the method evaluates into the page are recorded.
        api.Method(request(method, promiseId, fields));
        idle();
    }

    /**
     * Fields alternate key and value; an odd count throws. For example ("pay", "3", "productid",
     * "gem1") gives {"method":"pay","promiseId":"3","productid":"gem1"}.
     */
    private static String request(String method, String promiseId, Object... fields) throws JSONException {
        JSONObject request = new JSONObject().put("method", method);
        // Left out for calls the page does not await, such as save or close.
        if (promiseId != null) {
            request.put("promiseId", promiseId);
        }
        for (int i = 0; i < fields.length; i += 2) {
            request.put((String) fields[i], fields[i + 1]);
        }
        return request.toString();
    }

    /** The page's PnSDK.resolvePromise payloads for a promise, in order. */
    private List<JSONObject> answers(String promiseId) throws JSONException {
        String prefix = "javascript:PnSDK.resolvePromise(";
        List<JSONObject> found = new ArrayList<>();
        for (String script : page) {
            if (script.startsWith(prefix)) {
                // The prefix and the trailing ")" are cut off, leaving the JSON argument of the
                // script.
                JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                // optString gives "" for a missing id, so such answers never match a promise id
                // given by a test.
                if (promiseId.equals(answer.optString("promiseId"))) {
                    found.add(answer);
                }
            }
        }
        return found;
    }

    /** Runs the main looper task by task, keeping every script the page and toast.html evaluate. */
    private void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            // Recorded before each task and once more when idle, because each evaluation replaces
            // the shadow's last script.
            record();
            if (looper.isIdle()) {
                return;
            }
            looper.runOneTask();
        }
    }

    private void record() {
        try {
            // PnMessage creates its web view when a toast is first needed, so it is looked up
            // again on every pass.
            WebView toast = (WebView) field(PnMessage.class, "mPnWebView");
            // A new view is finished once only after its client is set; earlier, the page-finished
            // call would have no client.
            if (toast != null && toast != toastView && shadowOf(toast).getWebViewClient() != null) {
                toastView = toast;
                finishLoading(toast);
            }
        } catch (Exception e) {
            // Reflection failures become an assertion error, so idle needs no throws clause.
            throw new AssertionError(e);
        }
        collect(pageView, page);
        collect(toastView, toasts);
        // Only the latest text is taken, so two toasts shown within one task would be recorded
        // once.
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            nativeToasts.add(ShadowToast.getTextOfLatestToast());
        }
    }

    /** The page in the web view finished loading, as the browser would report it. */
    private static void finishLoading(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    private void collect(WebView view, List<String> into) {
        if (view != null) {
            // Each evaluation passes its own callback, so a changed callback marks a new script;
            // one evaluated with a null callback is never recorded.
            ValueCallback<String> callback = shadowOf(view).getLastEvaluatedJavascriptCallback();
            if (callback != null && seen.put(view, callback) != callback) {
                into.add(shadowOf(view).getLastEvaluatedJavascript());
            }
        }
    }

    private IBillingUpdatesListener recorder() {
        // Turns each listener call into a short string in events, so tests can compare whole call
        // sequences.
        return new IBillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished(boolean isSetup) {
                events.add("setup " + isSetup);
            }

            @Override
            public void onConsumeFinished(String purchaseToken, int responseCode) {
                events.add("consumed " + purchaseToken + " " + responseCode);
            }

            @Override
            public void onPurchaseUpdate(Purchase purchase, boolean isPurchasing) {
                events.add("purchase " + (purchase == null ? null : purchase.getSku()) + " " + isPurchasing);
            }

            @Override
            public void onBillingStates(int responseCode) {
                events.add("states " + responseCode);
            }

            @Override
            public void launchBillingFlow() {
                events.add("launch");
            }
        };
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Every broadcast the application sent during the test, filtered to one action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static Intent onlyBroadcast(String action) {
        List<Intent> found = broadcasts(action);
        // Fails unless exactly one broadcast had the action.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match on any message logged under the exact tag.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static Purchase purchase(String sku, String orderId) throws JSONException {
        // The purchase token is "token-" plus the sku, which tests match in consume logs and pay
        // answers; purchaseState 0 is purchased.
        return new Purchase(new JSONObject().put("orderId", orderId).put("packageName", "eldetia.game")
                .put("productId", sku).put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("purchaseToken", "token-" + sku).toString(), "signature-" + sku);
    }

    private static SkuDetails details(long micros) throws JSONException {
        // Only micros and currency vary; formatPrice works from these.
        return new SkuDetails(new JSONObject().put("productId", "p").put("type", "inapp")
                .put("price_amount_micros", micros).put("price_currency_code", "USD").toString());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static BillingManager billing(JsApi api) throws Exception {
        // Read by reflection; it stays null until the JsApi first needs the store.
        return (BillingManager) field(api, "mBillingManager");
    }

    private static BillingClient client(BillingManager billing) throws Exception {
        return (BillingClient) field(billing, "mBillingClient");
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        // Loopback to the test server; the body is JSON sent as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
                .openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Checked before reading, so a failing endpoint shows as a status mismatch rather than an
        // I/O error.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // A Class argument means a static field on that class; anything else is read as an
        // instance field.
        boolean isStatic = owner instanceof Class;
        // getDeclaredField does not search superclasses, so an instance field must be declared on
        // the object's own runtime class.
        Field field = (isStatic ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(isStatic ? null : owner);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Used for static state the tests must reset or backdate: the Alipay environment and the
        // payment guard's last click.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
