/*
 * Runs the whole sign-in flow against a local AccountServer started for each test. The test plays
 * the web page's part by sending bridge calls, and fakes each provider's answer as an activity
 * result or a started entry activity. passport() then fetches a JWT from the server, saves it
 * through the page, fires the passport notification and checks what PnSDK.getAccountInfo returns.
 * A failed login is shown by an answer without a result and the screen staying open. Sign-out and
 * malformed passports make getAccountInfo return null and the distinct ID fall back to the device
 * GUID.
 */
package com.pn.sdk;

import static com.pn.sdk.Pages.PAGES;
import static com.pn.sdk.Pages.answer;
import static com.pn.sdk.Pages.ask;
import static com.pn.sdk.Pages.broadcastActions;
import static com.pn.sdk.Pages.entry;
import static com.pn.sdk.Pages.idle;
import static com.pn.sdk.Pages.js;
import static com.pn.sdk.Pages.loaded;
import static com.pn.sdk.Pages.screen;
import static com.pn.sdk.Pages.send;
import static com.pn.sdk.Pages.sendForAnswer;
import static com.pn.sdk.Pages.signInScreen;
import static com.pn.sdk.Pages.toastPage;
import static com.pn.sdk.Pages.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnRequestLoginFragment;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wxapi.BaseWXEntryActivity;
import com.taptap.sdk.TapLoginActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import pnserver.AccountServer;

/** Signing in (guest and each provider) down to the passport the game reads, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * A new server is started for each test and stopped in tearDown.
     */
    private AccountServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        // Requests read the real port back through getPort, so the number given here never appears
        // in a URL.
        server = AccountServer.start(0);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        // Each call POSTs a JSON body to localhost; any status other than 200 fails the test, and
        // the reply is parsed as JSON.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JSONObject payload(String jwt) throws Exception {
        // Decodes only the middle (payload) part of the JWT with the URL-safe decoder; the
        // signature is never checked.
        return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    /**
     * Plays main.html / android_provider.html once it has the openid: gets the passport from the
     * account server, saves it, notifies the game and closes; then checks what the game sees.
     */
    private JSONObject passport(PnMainActivity screen, String provider, String openid) throws Exception {
        BaseFragment page = top(screen);
        // The page's "params" answer supplies appid, deviceid and guid for the passport request.
        JSONObject params = ask(page, "params").getJSONObject("result");
        String jwt = post("/passport", js("appid", params.getString("appid"), "provider", provider, "openid", openid,
                "deviceid", params.getString("deviceid"), "guid", params.getString("guid"))).getString("jwt");
        // The anti-addiction status is saved later and must come back as aa-status.
        String status = post("/antiaddiction", js("jwt", jwt)).getString("status");
        // Clearing the broadcasts first means the assertion below counts only the notification
        // sent here.
        shadowOf(PnApplication.mPnApplication).clearBroadcastIntents();
        // Only the jwt is saved with persistence; privateSigned and the status are not. The
        // sign-out test reads jwt from PnSP and privateSigned from PnApplication.tempCache.
        send(page, "save", "key", "jwt", "value", jwt, "persistence", true);
        send(page, "save", "key", "privateSigned", "value", "true", "persistence", false);
        send(page, "save", "key", "privateAntiAStatus", "value", status, "persistence", false);
        send(page, "notify", "notice", "PnSDKPassportNotification");
        send(page, "close");

        // The notify call yields exactly one passport broadcast, and close finishes the screen.
        assertEquals(List.of(PnSDK.ACTION_SDK_PASSPORT), broadcastActions());
        assertTrue(screen.isFinishing());
        JSONObject payload = payload(jwt);
        assertEquals(provider, payload.getString("provider"));
        assertEquals(openid, payload.getString("identifier"));
        // The account map mirrors the payload: uid as a string, age, idmd5, plus the server's
        // anti-addiction status.
        Map<String, Object> account = PnSDK.getAccountInfo();
        assertEquals(jwt, account.get("jwt"));
        assertEquals(payload.get("uid").toString(), account.get("uid"));
        assertEquals(payload.getInt("age"), account.get("age"));
        assertEquals(payload.getString("idmd5"), account.get("idmd5"));
        assertEquals(status, account.get("aa-status"));
        return payload;
    }

    /** android_provider.html, opened after a WeChat / TapTap login, gets its entry and signs in. */
    private JSONObject providerPage(PnMainActivity signIn, String provider) throws Exception {
        // The provider's answer finishes the sign-in screen and starts a new PnMainActivity whose
        // top page is PnRequestLoginFragment on android_provider.html.
        assertTrue(signIn.isFinishing());
        PnMainActivity screen = screen(shadowOf(signIn).getNextStartedActivity());
        BaseFragment page = top(screen);
        assertTrue(page instanceof PnRequestLoginFragment);
        assertEquals(PAGES + "android_provider.html", loaded(page));
        String js = entry(page.getPnWebview());
        // The entry script reads javascript:PnSDKEntry(<json>), so cutting the prefix and the
        // final ")" leaves the JSON with provider, openid and an empty extra.
        JSONObject data = new JSONObject(js.substring("javascript:PnSDKEntry(".length(), js.length() - 1));
        assertEquals(provider, data.getString("provider"));
        assertEquals("", data.getString("extra"));
        passport(screen, provider, data.getString("openid"));
        return data;
    }

    /** The page's login call failed: no openid comes back and the sign-in screen stays. */
    private static void failed(PnMainActivity screen, String id) throws Exception {
        // An answer without "result" means the login call failed.
        assertFalse(answer(top(screen), id).has("result"));
        assertFalse(screen.isFinishing());
    }

    /** The game as it starts: config.json holds the providers' keys, then startWithAppID. */
    private void start() throws Exception {
        // Only the WeChat, TapTap and one-click tests call this; the guest, Facebook and Google
        // tests sign in without it.
        PnSDK.startWithAppID(game, "10001", "key", "international", "en");
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package is registered on PnApplication's package manager, the same application
        // object the WeChat helper reads started intents from.
        shadowOf(PnApplication.mPnApplication.getPackageManager()).installPackage(info);
    }

    @Test
    public void guestSignsInWithTheDeviceAndTheGameReadsThePassport() throws Exception {
        PnMainActivity screen = signInScreen(game);
        JSONObject params = ask(top(screen), "params").getJSONObject("result");
        // A guest's openid is the deviceid, or the guid when deviceid is empty.
        String device = params.getString("deviceid").isEmpty() ? params.getString("guid") : params.getString("deviceid");
        JSONObject payload = passport(screen, "guest", device);
        // Once signed in, the distinct ID is the passport's uid.
        assertEquals(payload.get("uid").toString(), PnSDK.getDistinctID());
    }

    private IntentForResult facebookLogin(PnMainActivity screen) {
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Facebook login is expected as an activity for result with the katana LOGIN action and
        // request code 64206.
        assertEquals("com.facebook.katana.LOGIN", request.intent.getAction());
        assertEquals(64206, request.requestCode);
        return request;
    }

    private void facebookSignIn(PnMainActivity screen, String userId) throws Exception {
        // sendForAnswer returns the call's id, which later reads that call's answer.
        String id = sendForAnswer(top(screen), "login", "provider", "facebook", "extra", "");
        // An OK result with user_id is what becomes the openid.
        shadowOf(screen).receiveResult(facebookLogin(screen).intent, Activity.RESULT_OK, new Intent().putExtra("user_id", userId));
        idle();
        String openid = answer(top(screen), id).getJSONObject("result").getString("openid");
        assertEquals(userId, openid);
        passport(screen, "facebook", openid);
    }

    @Test
    public void facebookCancelAndErrorStayThenSuccessSignsIn() throws Exception {
        PnMainActivity screen = signInScreen(game);
        String id = sendForAnswer(top(screen), "login", "provider", "facebook", "extra", "");
        shadowOf(screen).receiveResult(facebookLogin(screen).intent, Activity.RESULT_CANCELED, null);
        idle();
        // A cancel fails the call without a toast.
        failed(screen, id);
        assertEquals(0, ShadowToast.shownToastCount());

        id = sendForAnswer(top(screen), "login", "provider", "facebook", "extra", "");
        shadowOf(screen).receiveResult(facebookLogin(screen).intent, Activity.RESULT_OK, new Intent().putExtra("error", "network down"));
        idle();
        failed(screen, id);
        // An OK result carrying an error fails the call too, and the error text is shown as the
        // toast.
        assertEquals("network down", ShadowToast.getTextOfLatestToast());

        facebookSignIn(screen, "fb-1001");
        // Facebook sign-in stores loginType "facebook"; sign-out empties it again.
        assertEquals("facebook", PnSP.get("loginType", ""));
    }

    @Test
    public void googleCancelAndErrorStayThenSuccessSignsIn() throws Exception {
        PnMainActivity screen = signInScreen(game);
        // Each toast is the Google status code, ": " and a message: cancel gives 12501 with an
        // empty message, and an OK result with status 4 gives its unavailable message.
        String[] toasts = {"12501: ", "4: Play Game Service unavailable"};
        Intent[] answers = {null, new Intent().putExtra("status", 4)};
        for (int i = 0; i < 2; i++) {
            String id = sendForAnswer(top(screen), "login", "provider", "google", "extra", "");
            IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(9001, request.requestCode);
            shadowOf(screen).receiveResult(request.intent, i == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answers[i]);
            idle();
            failed(screen, id);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }

        String id = sendForAnswer(top(screen), "login", "provider", "google", "extra", "");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-77").putExtra("email", "ann@example.org"));
        idle();
        String openid = answer(top(screen), id).getJSONObject("result").getString("openid");
        assertEquals("g-77", openid);
        passport(screen, "google", openid);
    }

    /** WeChat answers by starting the app's entry activity with the response. */
    private static void wechatAnswers(int errCode, String code) {
        // The WeChat request is read from the application's started activities and must be bound
        // to the WeChat package.
        Intent request = shadowOf(PnApplication.mPnApplication).getNextStartedActivity();
        assertEquals(ConstantsAPI.WECHAT_PACKAGE, request.getPackage());
        Intent response = new Intent().putExtra(ConstantsAPI.EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_SENDAUTH)
                .putExtra(BaseResp.EXTRA_ERR_CODE, errCode).putExtra(SendAuth.Resp.EXTRA_CODE, code)
                .putExtra(SendAuth.Resp.EXTRA_STATE, request.getStringExtra(SendAuth.Req.EXTRA_STATE));
        Robolectric.buildActivity(BaseWXEntryActivity.class, response).setup();
        idle();
    }

    @Test
    public void wechatCancelAndDenialStayThenItsCodeSignsInThroughTheProviderPage() throws Exception {
        install(ConstantsAPI.WECHAT_PACKAGE);
        start();
        PnMainActivity screen = signInScreen(game);
        String id = sendForAnswer(top(screen), "login", "provider", "wechat", "extra", "");
        // A user cancel and an auth denial each fail the call with their own toast.
        wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        failed(screen, id);
        assertEquals("取消微信登录", ShadowToast.getTextOfLatestToast());

        id = sendForAnswer(top(screen), "login", "provider", "wechat", "extra", "");
        wechatAnswers(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        failed(screen, id);
        assertEquals("拒绝微信登录", ShadowToast.getTextOfLatestToast());

        sendForAnswer(top(screen), "login", "provider", "wechat", "extra", "");
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-9");
        // On success the code is not returned to the sign-in call; it reaches the provider page as
        // openid.
        assertEquals("wx-code-9", providerPage(screen, "wechat").getString("openid"));
    }

    /** The TapTap SDK's screen starts the TapTap app, which answers with an activity result. */
    private static void taptapAnswers(PnMainActivity screen, int resultCode, Intent data) {
        // TapTap login goes through TapLoginActivity, which starts the TapTap app for result with
        // the configured client_id.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(TapLoginActivity.class.getName(), started.getComponent().getClassName());
        TapLoginActivity tap = Robolectric.buildActivity(TapLoginActivity.class, started).setup().get();
        IntentForResult request = shadowOf(tap).getNextStartedActivityForResult();
        assertEquals("com.taptap", request.intent.getPackage());
        assertEquals("tap-client-placeholder", request.intent.getStringExtra("client_id"));
        // The answer is delivered to TapLoginActivity, which must then finish whatever the
        // outcome.
        shadowOf(tap).receiveResult(request.intent, resultCode, data);
        idle();
        assertTrue(tap.isFinishing());
    }

    @Test
    public void taptapMissingCancelAndErrorStayThenItsTokenSignsInThroughTheProviderPage() throws Exception {
        start();
        PnMainActivity screen = signInScreen(game);
        // Without the TapTap app the call fails at once and starts no activity.
        failed(screen, sendForAnswer(top(screen), "login", "provider", "taptap", "extra", ""));
        assertNull(shadowOf(screen).getNextStartedActivity());

        install("com.taptap");
        String id = sendForAnswer(top(screen), "login", "provider", "taptap", "extra", "");
        taptapAnswers(screen, Activity.RESULT_CANCELED, null);
        failed(screen, id);

        id = sendForAnswer(top(screen), "login", "provider", "taptap", "extra", "");
        // An OK result carrying an error extra fails the call just like a cancel.
        taptapAnswers(screen, Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
        failed(screen, id);

        sendForAnswer(top(screen), "login", "provider", "taptap", "extra", "");
        taptapAnswers(screen, Activity.RESULT_OK, new Intent().putExtra("kid", "k1").putExtra("access_token", "tok-5")
                .putExtra("token_type", "mac").putExtra("mac_key", "mk").putExtra("mac_algorithm", "hmac-sha-1"));
        // For TapTap the openid is the token itself as a JSON string, with access_token and kid
        // among its fields.
        JSONObject token = new JSONObject(providerPage(screen, "taptap").getString("openid"));
        assertEquals("tok-5", token.getString("access_token"));
        assertEquals("k1", token.getString("kid"));
    }

    @Test
    public void oneClickLoginWithoutSimFailsWithItsMessage() throws Exception {
        start();
        PnMainActivity screen = signInScreen(game);
        // With no SIM card, one-click login fails and shows this message as a toast.
        failed(screen, sendForAnswer(top(screen), "login", "provider", "atauth", "extra", ""));
        assertEquals("未检测到SIM卡，请使用其他方式登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutDropsThePassportLogsOutOfTheProviderAndSaysBye() throws Exception {
        // The test signs in through Facebook first, so sign-out also has a provider session to
        // end.
        facebookSignIn(signInScreen(game), "fb-2002");
        shadowOf(PnApplication.mPnApplication).clearBroadcastIntents();

        PnSDK.signOut(game);
        idle();
        // Sign-out empties every place the passport lived: account info, the persisted jwt,
        // privateSigned in tempCache, the Facebook token and loginType.
        assertNull(PnSDK.getAccountInfo());
        assertEquals("", PnSP.get("jwt", ""));
        assertNull(PnApplication.tempCache.get("privateSigned"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("", PnSP.get("loginType", ""));
        // It also sends one passport broadcast, shows BYE on the toast page and returns the
        // distinct ID to the device GUID.
        assertEquals(List.of(PnSDK.ACTION_SDK_PASSPORT), broadcastActions());
        assertEquals("javascript:PnSDKEntry('BYE')", entry(toastPage()));
        assertEquals(PnUtils.getGuid(), PnSDK.getDistinctID());
    }

    @Test
    public void onlySignedTrueWithACompletePassportGivesAnAccount() throws Exception {
        BaseFragment page = top(signInScreen(game));
        // This request carries a guid but no deviceid.
        String jwt = post("/passport", js("appid", "10001", "provider", "guest", "openid", "dev-1", "guid", "g-1")).getString("jwt");
        send(page, "save", "key", "jwt", "value", jwt, "persistence", true);
        send(page, "save", "key", "privateSigned", "value", "yes", "persistence", false);
        // Only the exact value "true" counts as signed; "yes" leaves no account.
        assertNull(PnSDK.getAccountInfo());
        send(page, "save", "key", "privateSigned", "value", "true", "persistence", false);
        assertEquals(payload(jwt).get("uid").toString(), PnSDK.getAccountInfo().get("uid"));

        // A passport without uid, and one that is no JWT, count as not signed in.
        String noUid = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"age\":30}".getBytes(StandardCharsets.UTF_8)) + ".x";
        for (String bad : new String[]{noUid, "not-a-passport"}) {
            send(page, "save", "key", "jwt", "value", bad, "persistence", true);
            // With privateSigned still "true", a passport lacking uid or not split into JWT parts
            // still gives no account, and the distinct ID falls back to the GUID.
            assertNull(bad, PnSDK.getAccountInfo());
            assertEquals(PnUtils.getGuid(), PnSDK.getDistinctID());
        }
    }
}
