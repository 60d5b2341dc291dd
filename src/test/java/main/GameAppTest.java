/*
 * Robolectric tests that start the game's MainActivity, drive it through JSBridge's static calls
 * and simulated SDK page calls, and then check what came out: scripts recorded in
 * ConchJNI.SCRIPTS, started intents, dialogs, log lines and Sentry events. Every test calls
 * start() first, because it builds the activity and sets the controller and activity fields the
 * other helpers rely on. SCRIPTS, the update-URL system property, Pages and the global Sentry hub
 * all outlive a single test, so setUp and tearDown reset them. Helpers serve a fake update file
 * over a local HttpServer, fake a signed-in SDK page, and unescape script arguments for the
 * assertions.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pn.sdk.Pages;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;
import com.sun.net.httpserver.HttpServer;

import eldetia.game.R;
import eldetia.game.browser.ConchJNI;
import eldetia.game.browser.GameView;
import eldetia.game.browser.a.j;

import main.utils.DeviceUtils;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The game app through JSBridge and MainActivity, reading what reached the engine. */
@RunWith(RobolectricTestRunner.class)
public class GameAppTest {

    /**
     * The update check takes its base URL from this system property. setUp points it at a refused
     * port, serveUpdate points it at a local server, and tearDown clears it so no test inherits
     * another test's server.
     */
    private static final String UPDATE_URL = "eldetia.update.url";

    /** The game in an install whose billing catalogue cannot be read. */
    public static class NoCatalogueGame extends MainActivity {
        @Override
        public AssetManager getAssets() {
            // The framework's own assets do not contain the app's asset files, so reading the
            // billing catalogue fails in this activity.
            return Resources.getSystem().getAssets();
        }
    }

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Filled by captureSentry's beforeSend hook in the order events are sent. Tests that read it
     * must call captureSentry before the calls they check.
     */
    private final List<SentryEvent> sentry = new CopyOnWriteArrayList<>();
    /**
     * Set only by serveUpdate; tearDown stops it only when it is present.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // SCRIPTS is static and survives from one test to the next. Clearing it means that after
        // start() its only entry is the resume callback.
        ConchJNI.SCRIPTS.clear();
        // no update file unless a test serves one (a refused port on this machine)
        System.setProperty(UPDATE_URL, "http://127.0.0.1:1/update/");
        Pages.reset(); // the SDK's statics outlive Robolectric's fresh application
    }

    @After
    public void tearDown() {
        System.clearProperty(UPDATE_URL);
        // Closing the global hub stops a Sentry set up by the app or by captureSentry from
        // carrying into the next test.
        Sentry.close();
        if (server != null) {
            // A delay of 0 stops the server at once and frees its port.
            server.stop(0);
        }
    }

    // ---- the game's calls ----

    @Test
    public void startShowsEngineSplashAndStartsSdk() {
        start();
        // JSBridge keeps a static reference to the running activity, and its static calls act on
        // that activity.
        assertSame(activity, JSBridge.mainActivity);
        assertTrue(activity.getSurfaceView() instanceof GameView);
        assertTrue(activity.getSplashDialog().isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // network up, no update file
        // PnSDK.startWithAppID: config appid/channel, channel with the system language
        assertEquals("10001", sp("appid"));
        assertTrue(sp("channel").startsWith("international_"));
        // setup() resumes the activity, which sends exactly one script to the engine.
        assertEquals(List.of("AppSdk.onResume()"), ConchJNI.SCRIPTS);
        // Sentry reports to this machine, where config.json's server is
        assertTrue(Sentry.isEnabled());
        assertTrue(Sentry.getCurrentHub().getOptions().getDsn().endsWith("@127.0.0.1:8765/1"));
    }

    @Test
    public void splashControl() throws Exception {
        start();
        SplashDialog splash = activity.getSplashDialog();
        JSBridge.setFontColor("#ff0000");
        JSBridge.bgColor("#00ff00");
        JSBridge.setTips(new org.json.JSONArray("[\"first\",\"second\"]"));
        // The percent text truncates rather than rounds: 60.9 shows as "60%".
        JSBridge.loading(60.9);
        JSBridge.showTextInfo(false);
        // idle() runs the work these calls queued on the main looper before the views are read.
        idle();
        TextView percent = splash.findViewById(R.id.splash_percent);
        assertTrue(percent.getText().toString().contains("60%"));
        assertEquals("second", ((TextView) splash.findViewById(R.id.splash_tips)).getText().toString());
        assertEquals(0xffff0000, percent.getCurrentTextColor());
        assertEquals(0xff00ff00, ((ColorDrawable) splash.findViewById(R.id.splash_root).getBackground()).getColor());
        assertEquals(View.GONE, splash.findViewById(R.id.splash_info).getVisibility());
        // hideSplash only hides the dialog. loadFinish then drops it, so getSplashDialog returns
        // null.
        JSBridge.hideSplash();
        idle();
        assertFalse(splash.isShowing());
        JSBridge.loadFinish();
        idle();
        assertNull(activity.getSplashDialog());
    }

    @Test
    public void networkAlertOnlyWhileSplashExists() {
        start();
        JSBridge.showNetworkAlert();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network", shadowOf(alert).getTitle().toString());
        // The positive button opens the settings screen for a result, under REQUEST_CODE_NETWORK.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.REQUEST_CODE_NETWORK, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        JSBridge.loadFinish();
        // Once loadFinish has removed the splash, no new alert appears, so the latest dialog is
        // still the first one.
        JSBridge.showNetworkAlert();
        idle();
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginOpensSdkAndReportsAccount() {
        start();
        JSBridge.login();
        idle();
        // login opens the SDK's own activity. The account arrives only when the SDK page reports
        // the passport.
        assertEquals(PnMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        signInAsSdkPage("u42");
        // The age of 20 and the dotted jwt come from the payload that signInAsSdkPage built.
        JSONObject account = JSON.parseObject(scriptArg("AppSdk.onLogin('"));
        assertEquals("u42", account.getString("uid"));
        assertEquals(20, account.getIntValue("age"));
        assertTrue(account.getString("jwt").contains("."));
    }

    @Test
    public void logoutAndSwitchAccount() {
        start();
        signInAsSdkPage("u1");
        JSBridge.logout();
        idle();
        assertTrue(ConchJNI.SCRIPTS.contains("AppSdk.onLogout()"));
        // After logout the SDK holds no account.
        assertNull(PnSDK.getAccountInfo());
        signInAsSdkPage("u1");
        // Cleared so the checks below see only what switchAccount sent.
        ConchJNI.SCRIPTS.clear();
        JSBridge.switchAccount();
        idle();
        // switchAccount sends both the switch and the logout callbacks, then opens the SDK login
        // page again.
        assertTrue(ConchJNI.SCRIPTS.contains("AppSdk.onSwitchAccount()"));
        assertTrue(ConchJNI.SCRIPTS.contains("AppSdk.onLogout()"));
        assertEquals(PnMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void isLogging() {
        start();
        // isLogging calls back the given name, dotted names included, with the current login
        // state: false before sign-in and true after.
        JSBridge.isLogging("cb");
        signInAsSdkPage("u1");
        JSBridge.isLogging("game.logged");
        assertTrue(ConchJNI.SCRIPTS.contains("cb(false)"));
        assertTrue(ConchJNI.SCRIPTS.contains("game.logged(true)"));
    }

    @Test
    public void userCertification() {
        start();
        signInAsSdkPage("u7");
        JSBridge.showUserCertView();
        idle();
        Intent page = nextStarted();
        assertEquals("openService", page.getStringExtra("type"));
        assertEquals(MainActivity.SERVICE_CERTIFICATION, page.getStringExtra("name"));
        // A non-persisted save of the anti-addiction status, followed by the passport notice,
        // gives the game onUserCert with that status and onUserInfo carrying it as "aa-status".
        page("{\"method\":\"save\",\"key\":\"privateAntiAStatus\",\"value\":\"adult\",\"persistence\":false}");
        page("{\"method\":\"notify\",\"notice\":\"PnSDKPassportNotification\"}");
        assertTrue(ConchJNI.SCRIPTS.contains("AppSdk.onUserCert('adult')"));
        assertEquals("adult", JSON.parseObject(scriptArg("AppSdk.onUserInfo('")).getString("aa-status"));
        // the same account again: its new info, not a second login
        assertEquals(1, ConchJNI.SCRIPTS.stream().filter(s -> s.startsWith("AppSdk.onLogin(")).count());
    }

    @Test
    public void payOpensPaymentPageAndReportsResult() {
        start();
        signInAsSdkPage("u8");
        // Each JSON field becomes an intent extra: productId becomes product, serverId becomes
        // srvid, nonce stays nonce, and the extra object is passed on as compact JSON text.
        JSBridge.pay("{\"productId\":\"gem1\",\"nonce\":\"n1\",\"serverId\":\"s1\",\"extra\":{\"level\":\"3\"}}");
        idle();
        Intent page = nextStarted();
        assertEquals("payment", page.getStringExtra("type"));
        assertEquals("gem1", page.getStringExtra("product"));
        assertEquals("s1", page.getStringExtra("srvid"));
        assertEquals("n1", page.getStringExtra("nonce"));
        assertEquals("{\"level\":\"3\"}", page.getStringExtra("extra"));
        // The data is JSON wrapped inside a string. Its productid and nonce become goodsId and
        // cpOrderId in onPaySuccess.
        page("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\",\"data\":"
                + "\"{\\\"productid\\\":\\\"gem1\\\",\\\"nonce\\\":\\\"n1\\\",\\\"orderid\\\":\\\"o1\\\"}\"}");
        JSONObject paid = JSON.parseObject(scriptArg("AppSdk.onPaySuccess('"));
        assertEquals("gem1", paid.getString("goodsId"));
        assertEquals("n1", paid.getString("cpOrderId"));
        // The same notice without data is reported as a failed payment.
        page("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\"}");
        assertNotNull(scriptArg("AppSdk.onPayFailed('"));
        // The request notice passes its data string unchanged as the onPaymentRequest argument.
        page("{\"method\":\"notify\",\"notice\":\"PnSDKRequestPaymentNotification\",\"data\":\"gem10\"}");
        assertTrue(ConchJNI.SCRIPTS.contains("AppSdk.onPaymentRequest('gem10')"));
    }

    @Test
    public void productPrices() {
        start();
        // The unknown SKU is dropped, so three ids give two entries, and gem10 is the second
        // entry.
        JSBridge.querySkuDetails("[\"gem1\",\"gem10\",\"unknown\"]");
        idle();
        JSONArray list = JSON.parseArray(scriptArg("AppSdk.onSkuDetailsResponse('"));
        assertEquals(2, list.size());
        JSONObject gem10 = list.getJSONObject(1);
        assertEquals("gem10", gem10.getString("sku"));
        // The amount is in millionths: 8990000 micros is 8.99, displayed as "$8.99".
        assertEquals(8990000L, gem10.getLongValue("priceAmountMicros"));
        assertEquals("USD", gem10.getString("priceCurrencyCode"));
        assertEquals("$8.99", gem10.getString("displayPrice"));

        // a store that cannot read its catalogue answers ERROR: the game gets an empty list
        Robolectric.buildActivity(NoCatalogueGame.class).setup();
        // setup() of NoCatalogueGame made it the activity that this JSBridge call acts on.
        JSBridge.querySkuDetails("[\"gem1\"]");
        idle();
        assertEquals("[]", scriptArg("AppSdk.onSkuDetailsResponse('"));
    }

    @Test
    public void userCenterFeedbackAndReviewPages() {
        start();
        String info = "{\"serverId\":\"s2\",\"nickname\":\"Ann\",\"version\":\"1.4\",\"extra\":{\"vip\":\"2\"}}";
        // One info object feeds all three pages, so each intent carries the same srvid, nickname,
        // version and extra.
        JSBridge.showUserCenter(info);
        JSBridge.showFeedbackView(info);
        JSBridge.appReview(info);
        idle();
        for (String type : new String[] {"appreview", "bugReport", "userCenter"}) { // latest first
            Intent page = nextStarted();
            assertEquals(PnMainActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(type, page.getStringExtra("type"));
            assertEquals("s2", page.getStringExtra("srvid"));
            assertEquals("Ann", page.getStringExtra("nickname"));
            assertEquals("1.4", page.getStringExtra("version"));
            assertEquals("{\"vip\":\"2\"}", page.getStringExtra("extra"));
        }
    }

    @Test
    public void roleDataReachesTrackers() throws Exception {
        start(); // the trackers that config.json configures
        // Cleared so that only the lines logged by this call are matched.
        ShadowLog.clear();
        // zoneid becomes the tracker's server, and rolelevel 12 becomes the level event in each of
        // the four trackers.
        JSBridge.submitRoleData("{\"type\":\"levelUp\",\"zoneid\":\"s9\",\"rolelevel\":12,\"balancename\":\"Gems\"}");
        idle();
        assertTrue(logged("TapDB", "setServer: s9"));
        assertTrue(logged("TapDB", "setLevel: 12"));
        assertTrue(logged("AppsFlyer", "logEvent: af_level_achieved {af_level=12}"));
        assertTrue(logged("ByteDance", "onEventUpdateLevel: level=12"));
        assertTrue(logged("FirebaseAnalytics", "logEvent level_up {level=12}"));
    }

    @Test
    public void deviceAndClientInfo() {
        start();
        // Each call answers the named function with one quoted JSON string.
        JSBridge.deviceInfo("dev");
        JSBridge.clientInfo("cli");
        idle();
        JSONObject device = JSON.parseObject(scriptArg("dev('"));
        assertEquals(android.os.Build.MODEL, device.getString("model"));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, device.getIntValue("screenWidth"));
        JSONObject client = JSON.parseObject(scriptArg("cli('"));
        assertEquals("eldetia.game", client.getString("packageName"));
        assertEquals(1, client.getIntValue("versionCode"));
        assertEquals("1.0.0", client.getString("versionName"));
        // The bare channel here has no language suffix, unlike the stored "channel" checked in
        // startShowsEngineSplashAndStartsSdk.
        assertEquals("international", client.getString("channel"));
    }

    @Test
    public void scriptErrorBecomesSentryEventWithFrames() {
        start();
        captureSentry();
        JSBridge.captureException(JSON.toJSONString(jsError("boom",
                "TypeError: boom\n    at wrapCallback (http://h.example/build/loader.js:946:19)\n    at /game/MainUI@582:2")));
        SentryEvent event = sentry.get(0);
        assertEquals("boom", event.getMessage().getMessage());
        SentryException exception = event.getExceptions().get(0);
        assertEquals("JavaScript", exception.getType());
        List<SentryStackFrame> frames = exception.getStacktrace().getFrames();
        // The frame list is in reverse order of the stack text, so the last "at" line comes first.
        assertEquals(2, frames.size()); // outermost call first
        SentryStackFrame bracketed = frames.get(1);
        // For the bracketed form, the text before "(" is the function, trailing space included.
        // The URL is the abs path, its last path segment is the filename, and 946:19 are the line
        // and column.
        assertEquals("wrapCallback ", bracketed.getFunction());
        assertEquals("loader.js", bracketed.getFilename());
        assertEquals("http://h.example/build/loader.js", bracketed.getAbsPath());
        assertEquals(Integer.valueOf(946), bracketed.getLineno());
        assertEquals(Integer.valueOf(19), bracketed.getColno());
        SentryStackFrame bare = frames.get(0);
        // A line without brackets keeps its whole trimmed text as the function, gets the filename
        // "<anonymous>", and has no line number.
        assertEquals("at /game/MainUI@582:2", bare.getFunction());
        assertEquals("<anonymous>", bare.getFilename());
        assertNull(bare.getLineno());
    }

    @Test
    public void screenControls() {
        start();
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        JSBridge.screenOn("true");
        // The string is parsed as a number, so "0.25" becomes a brightness of 0.25f.
        JSBridge.screenBrightness("0.25");
        idle();
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0f);
        JSBridge.screenOn("false");
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        captureSentry();
        JSBridge.setDisplayMode("60");
        idle();
        // API 30+: the rate goes to the engine view's surface through DeviceUtils.setFrameRate, which
        // reports a failure (Robolectric's view has no surface) instead of throwing.
        assertEquals(1, sentry.size());
        // The throwable's top frame lies in DeviceUtils, which shows where the failure was caught
        // and reported.
        assertEquals(DeviceUtils.class.getName(), sentry.get(0).getThrowable().getStackTrace()[0].getClassName());
        JSBridge.showRestartDialog("{\"title\":\"New data\",\"content\":\"Restart?\",\"button\":\"OK\"}");
        idle();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New data", shadowOf(restart).getTitle().toString());
        assertEquals("Restart?", shadowOf(restart).getMessage().toString());
        assertEquals("OK", restart.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        JSBridge.showRestartDialog("{}"); // the app's own texts
        idle();
        assertEquals("Update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void pauseAndResumeTellTheGame() {
        start();
        ConchJNI.SCRIPTS.clear();
        controller.pause();
        controller.resume();
        // A pause and a resume produce exactly these two scripts, in this order.
        assertEquals(List.of("AppSdk.onPause()", "AppSdk.onResume()"), ConchJNI.SCRIPTS);
    }

    @Test
    public void logOnlyCalls() {
        start();
        ConchJNI.SCRIPTS.clear();
        ShadowLog.clear();
        JSBridge.logger("game says hi");
        JSBridge.onPageStart("shop");
        JSBridge.onPageEnd("shop");
        JSBridge.onEvent("{\"e\":1}");
        JSBridge.onPlayerLogin("p1");
        JSBridge.onPlayerLogout();
        idle();
        for (String line : new String[] {"game says hi", "onPageStart:shop", "onPageEnd:shop", "onEvent:{\"e\":1}",
                "onPlayerLogin:p1", "onPlayerLogout"}) {
            // Each call only logs its text under the JSBridge tag. The checks below show that none
            // of them sends a script or starts an activity.
            assertTrue(line, logged("JSBridge", line));
        }
        assertTrue(ConchJNI.SCRIPTS.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void videoFrames() {
        start();
        AbsoluteLayout layout = new AbsoluteLayout(activity);
        j video = new j(activity, layout);
        idle();
        TextureView view = (TextureView) layout.getChildAt(0);
        List<String> told = new ArrayList<>();
        video.a(() -> told.add("created"));
        // b() is false until a frame is available.
        assertFalse(video.b());
        // Android tells the TextureView's listener that the surface exists, then that a frame came
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 32);
        // The listener given to a() runs once, when the surface becomes available.
        assertEquals(List.of("created"), told);
        assertNotNull(video.d());
        assertTrue(video.b());
        // c() returns the current frame and clears b(). By default the frame is as wide as the
        // display.
        Bitmap frame = video.c();
        assertFalse(video.b());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, frame.getWidth());
        // A new frame sets b() again.
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(0));
        assertTrue(video.b());
        // c(int) and d(int) set the width and height of the frames that follow: 100 by 50 here.
        video.c(100);
        video.d(50);
        Bitmap resized = video.c();
        assertEquals(100, resized.getWidth());
        assertEquals(50, resized.getHeight());
        video.a();
        idle();
        // a() removes the TextureView, and the layout is empty after the main looper runs.
        assertEquals(0, layout.getChildCount());
    }

    // ---- branches ----

    @Test
    public void noNetworkShowsSettingsDialog() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, start() itself shows the "No network" dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        // The negative button finishes the activity instead of opening settings.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerUpdateFileShowsUpdateDialog() throws Exception {
        List<String> paths = serveUpdate(2);
        start();
        // The file name is the package followed by "_taiwan.json", under the base URL of the
        // property.
        assertEquals(List.of("/update/eldetia.game_taiwan.json"), paths);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // versionCode 2 is above the app's own versionCode of 1, so the dialog shows the file's
        // title and content.
        assertEquals("Version 2", shadowOf(update).getTitle().toString());
        assertEquals("Faster gems", shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The positive button opens the file's downloadUrl with ACTION_VIEW.
        assertEquals("https://download.example/game.apk", view.getDataString());
    }

    @Test
    public void sameVersionOrUnreachableUpdateFileShowsNothing() throws Exception {
        List<String> paths = serveUpdate(1);
        start();
        // An equal versionCode still fetches the file once but shows no dialog.
        assertEquals(1, paths.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server.stop(0);
        server = null;
        // The first activity is destroyed before a second one starts against the closed port.
        controller.pause().stop().destroy();
        start(); // the port is closed now
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A failed fetch leaves startup untouched, and the splash is still showing.
        assertTrue(activity.getSplashDialog().isShowing());
    }

    @Test
    public void malformedJsonFromGameIsReportedNotThrown() {
        start();
        captureSentry();
        JSBridge.appReview("{bad");
        JSBridge.showUserCenter("{bad");
        JSBridge.showFeedbackView("[1");
        JSBridge.showRestartDialog("not json");
        // An object where an array of ids is expected is also a failure, as is "1.5" for the
        // display mode below.
        JSBridge.querySkuDetails("{\"a\":1}");
        JSBridge.screenBrightness("bright");
        JSBridge.setDisplayMode("1.5");
        JSBridge.pay("{bad");
        JSBridge.submitRoleData("{bad");
        idle();
        // Each of the nine malformed calls produces exactly one event with a throwable, and none
        // of them reaches the game or starts a page.
        assertEquals(9, sentry.size());
        for (SentryEvent event : sentry) {
            assertNotNull(event.getThrowable());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("AppSdk.onResume()"), ConchJNI.SCRIPTS);
    }

    @Test
    public void stackWithNonNumericPositionFallsBackToSimpleEvent() {
        start();
        captureSentry();
        // The column "abc" is not a number, so no frames are built.
        String stack = "Error: x\n    at run (game.js:12:abc)";
        JSBridge.captureException(JSON.toJSONString(jsError("x", stack)));
        JSBridge.captureException(JSON.toJSONString(jsError("y", "no frames here")));
        SentryEvent simple = sentry.get(0);
        assertEquals("x", simple.getMessage().getMessage());
        // The simple event carries the whole stack text both as the throwable's message and as the
        // transaction.
        assertEquals(stack, simple.getThrowable().getMessage());
        assertEquals(stack, simple.getTransaction());
        SentryEvent noFrames = sentry.get(1);
        assertNull(noFrames.getThrowable());
        // A stack with no "at" lines still gives an exception, with an empty frame list and no
        // throwable.
        assertTrue(noFrames.getExceptions().get(0).getStacktrace().getFrames().isEmpty());
    }

    @Test
    public void paymentSuccessCarriesThePriceAndCurrencyOfTheQueriedProduct() {
        start();
        // The query stores gem1's price, which the payment broadcast below reuses.
        JSBridge.querySkuDetails("[\"gem1\"]");
        idle();
        app.sendBroadcast(new Intent(PnSDK.ACTION_PAYMENT).putExtra("productid", "gem1").putExtra("nonce", "n7")
                .putExtra("orderid", "GPA.1").putExtra("transactionid", "t1"));
        idle();
        // goodsPrice 0.99 and USD come from the queried product. orderid and transactionid do not
        // appear in the callback.
        assertEquals("{\"goodsId\":\"gem1\",\"cpOrderId\":\"n7\",\"goodsPrice\":\"0.99\",\"currency\":\"USD\"}",
                scriptArg("AppSdk.onPaySuccess('"));
    }

    // ---- helpers ----

    /**
     * Starts the activity and waits for the update check's background thread, so what it reports
     * (a refused port by default) comes before the test reads anything.
     */
    private void start() {
        // A snapshot of the existing threads, so only threads started during setup() are joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is the default name of an unnamed Java thread, so threads given their own
            // names are not joined.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                try {
                    // The wait is capped at 5000 ms per thread; a refused port returns well within
                    // it.
                    t.join(5000);
                } catch (InterruptedException e) {
                    // An interrupted wait fails the test rather than letting it read results
                    // early.
                    throw new AssertionError(e);
                }
            }
        }
        // Runs whatever the joined thread posted to the main looper, such as a dialog.
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so that work posted by the app lands before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the update file on this machine, with that versionCode; returns the paths asked for. */
    private List<String> serveUpdate(int versionCode) throws Exception {
        // The handler adds paths on the server's thread while the test reads them, hence a
        // thread-safe list.
        List<String> paths = new CopyOnWriteArrayList<>();
        // For versionCode 2 the body reads versionName "2.0.0" and title "Version 2", with a fixed
        // content and download URL.
        byte[] body = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode + ".0.0\","
                + "\"updateTitle\":\"Version " + versionCode + "\",\"updateContent\":\"Faster gems\","
                + "\"downloadUrl\":\"https://download.example/game.apk\"}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back when the property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same body and is recorded, so a test can check which file was
            // asked for.
            paths.add(exchange.getRequestURI().getPath());
            // The length is known in advance, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(UPDATE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/update/");
        return paths;
    }

    /** Sentry with a test hook: events are kept here and dropped (nothing is sent). */
    private void captureSentry() {
        Sentry.init(options -> {
            options.setDsn("https://key@127.0.0.1/1");
            // Returning null from beforeSend drops each event after it has been stored, so nothing
            // leaves the machine.
            options.setBeforeSend((event, hint) -> {
                sentry.add(event);
                return null;
            });
        });
    }

    /** What the SDK's login page does once the account server issued the passport. */
    private void signInAsSdkPage(String uid) {
        // These claims feed the login checks. age 20 reaches onLogin, and the uid also seeds guid
        // and identifier.
        String payload = "{\"uid\":\"" + uid + "\",\"guid\":\"g-" + uid + "\",\"appid\":\"10001\",\"provider\":\"guest\","
                + "\"identifier\":\"id-" + uid + "\",\"age\":20,\"idmd5\":\"md5\",\"iat\":1700000000,\"exp\":1900000000}";
        // Three base64url parts joined by dots, shaped like a JWT. The third part is only the
        // encoded word "signature".
        String jwt = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(payload) + "." + b64("signature");
        page("{\"method\":\"save\",\"key\":\"jwt\",\"value\":\"" + jwt + "\",\"persistence\":true}");
        page("{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
        // The notice comes after both saves, which it then reports to the game.
        page("{\"method\":\"notify\",\"notice\":\"PnSDKPassportNotification\"}");
    }

    /** A call of an SDK page to PnSDKNative.Method. */
    private void page(String json) {
        // A fresh PnWebView and JsApi for each call, with null as the second argument. Method
        // receives the JSON as an SDK page's bridge call would.
        new JsApi(new PnWebView(app), null).Method(json);
        idle();
    }

    private static String b64(String s) {
        // URL-safe alphabet without "=" padding, as JWT parts use.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject jsError(String message, String stack) {
        JSONObject error = new JSONObject();
        error.put("message", message);
        error.put("stack", stack);
        return error;
    }

    /** The argument of the last script that starts with prefix (a quoted, escaped string), unescaped. */
    private static String scriptArg(String prefix) {
        String found = null;
        for (String s : ConchJNI.SCRIPTS) {
            // Keeps the last match, because a callback such as onSkuDetailsResponse can appear
            // more than once in one test.
            if (s.startsWith(prefix)) {
                found = s;
            }
        }
        assertNotNull("no script " + prefix + " in " + ConchJNI.SCRIPTS, found);
        // Cuts the prefix and the closing "')", then unescapes \' and \\. For example,
        // "AppSdk.onUserCert('adult')" with the prefix "AppSdk.onUserCert('" gives "adult".
        return found.substring(prefix.length(), found.length() - 2).replace("\\'", "'").replace("\\\\", "\\");
    }

    private Intent nextStarted() {
        // Robolectric hands back the most recently started intent first, removing it from the
        // queue.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    private String sp(String key) {
        // String.valueOf turns the stored value into text. A missing key gives the default "".
        return String.valueOf(com.pn.sdk.utils.PnSP.get(key, ""));
    }

    private static boolean logged(String tag, String message) {
        // Matches exact message text among every line logged under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

}
