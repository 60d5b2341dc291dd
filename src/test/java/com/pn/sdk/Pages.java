package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.webkit.WebView;

import androidx.work.impl.WorkManagerImpl;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.thirdHelper.PnEventHelper;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What the sign-in and bridge tests share. A test plays a page by calling the JsApi its fragment
 * registered as "PnSDKNative" with the JSON the page sends; Java's answers are the scripts the web
 * view evaluated.
 */
public final class Pages {
    static final String PAGES = "file:///android_asset/pnsdk/ui/pages/";
    private static int promise;

    private Pages() {
    }

    /**
     * Drops the SDK's static state a former test (of any class) left; every test class calls it
     * first. The application itself is new per test.
     */
    public static void reset() throws Exception {
        setStatic(PnSDK.class, "signInlastClick", 0L);
        setStatic(PnSDK.class, "lastClick", 0L);
        setStatic(PnSDK.class, "instagramLastClick", 0L);
        setStatic(Api.class, "mBillingManager", null);
        setStatic(BillingManager.class, "mIsPurchasing", false);
        setStatic(PnEventHelper.class, "instance", null);
        setStatic(PnSP.class, "sharedPreferences", null);
        setStatic(PnMessage.class, "mPnWebView", null);
        PnUtils.clearCacheTranslateText();
        WorkManagerImpl.setDelegate(null);
        // The app is in the background until an activity of this test starts.
        setStatic(PnApplication.class, "isForground", false);
        setStatic(PnApplication.class, "actAccount", 0);
        PnApplication.gameActivity = null;
        PnApplication.disableFcmDialogNum = 0;
        setStatic(PnApplication.class, "addictionList", new ArrayList<String>());
        // What PnApplication.onCreate keeps, as on a fresh start.
        String config = PnUtils.getAssetsJson("pnsdk/config.json");
        PnApplication.tempCache.clear();
        PnApplication.tempCache.put("config", config);
        PnSP.put("config", config);
        PnSP.put("localConfigJson", config);
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        // An installed app is signed (params carries the signature's hash); Robolectric's is not.
        Application app = PnApplication.mPnApplication;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a2".getBytes(StandardCharsets.UTF_8))};
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The SDK screen an intent the SDK started opens. */
    static PnMainActivity screen(Intent started) {
        assertEquals(PnMainActivity.class.getName(), started.getComponent().getClassName());
        PnMainActivity screen = Robolectric.buildActivity(PnMainActivity.class, started).setup().get();
        idle();
        return screen;
    }

    /** The sign-in screen (main.html) the game opens with PnSDK.signIn. */
    static PnMainActivity signInScreen(Activity game) {
        PnSDK.signIn(game);
        return screen(shadowOf(game).getNextStartedActivity());
    }

    static BaseFragment top(PnMainActivity screen) {
        return (BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    static String loaded(BaseFragment page) {
        return shadowOf(page.getPnWebview()).getLastLoadedUrl();
    }

    static JSONObject js(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    /** The page sends {"method": method, ...fields}. */
    static void send(WebView web, String method, Object... fields) throws Exception {
        JSONObject request = js(fields).put("method", method);
        ((JsApi) shadowOf(web).getJavascriptInterface("PnSDKNative")).Method(request.toString());
        idle();
    }

    static void send(BaseFragment page, String method, Object... fields) throws Exception {
        send(page.getPnWebview(), method, fields);
    }

    /** Sends with a new promise id and returns its id. */
    static String sendForAnswer(BaseFragment page, String method, Object... fields) throws Exception {
        String id = "p" + (++promise);
        Object[] withId = java.util.Arrays.copyOf(fields, fields.length + 2);
        withId[fields.length] = "promiseId";
        withId[fields.length + 1] = id;
        send(page, method, withId);
        return id;
    }

    /** The page's call and Java's answer: {"promiseId", "result"?, "error"?}. */
    static JSONObject ask(BaseFragment page, String method, Object... fields) throws Exception {
        return answer(page, sendForAnswer(page, method, fields));
    }

    /** The last PnSDK.resolvePromise(...) the page got, which must answer promise id. */
    static JSONObject answer(BaseFragment page, String id) throws Exception {
        String js = shadowOf(page.getPnWebview()).getLastEvaluatedJavascript();
        String head = "javascript:PnSDK.resolvePromise(";
        assertTrue(js, js != null && js.startsWith(head) && js.endsWith(")"));
        JSONObject answer = new JSONObject(js.substring(head.length(), js.length() - 1));
        assertEquals(id, answer.getString("promiseId"));
        return answer;
    }

    /** Finishes loading the page in web and returns the script the SDK then ran in it. */
    static String entry(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The off-screen toast.html web view PnMessage keeps. */
    static WebView toastPage() throws Exception {
        Field field = PnMessage.class.getDeclaredField("mPnWebView");
        field.setAccessible(true);
        WebView web = (WebView) field.get(null);
        assertEquals(PAGES + "toast.html", shadowOf(web).getLastLoadedUrl());
        return web;
    }

    static List<Intent> broadcasts() {
        return shadowOf(PnApplication.mPnApplication).getBroadcastIntents();
    }

    static List<String> broadcastActions() {
        return broadcasts().stream().map(Intent::getAction).collect(Collectors.toList());
    }
}
