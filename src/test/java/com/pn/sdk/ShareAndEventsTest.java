/*
 * Drives PnSDK's share calls and its event trackers under Robolectric, watching only their
 * effects. Those effects are started intents, the JavaScript the toast WebView last evaluated, and
 * log lines each tracker writes under its own tag. Installed apps are faked through the shadow
 * PackageManager, so each share path is tried with its target app missing and present. Tracker
 * output is read through sent(), which also drains the log, so each assertion sees only what the
 * calls since the previous sent() produced. Before every test, setUp resets Pages, mounts external
 * storage, empties FileProvider's static cache and builds a fresh activity.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.PnEventHelper;
import com.pn.sdk.thirdHelper.TwitterHelper;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Sharing to Facebook, Instagram and Twitter, and the event trackers. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndEventsTest {
    /**
     * Only log lines under these tags count as tracker output in sent(); everything else is
     * dropped.
     */
    private static final List<String> TRACKERS = Arrays.asList(
            "AppEventsLogger", "AppsFlyer", "TapDB", "ByteDance", "Kochava", "FirebaseAnalytics");
    /**
     * This prefix starts each Facebook app-events line, and the event name (and any value) follows
     * it.
     */
    private static final String FB = "AppEventsLogger: logEvent appId=000000000000000 name=";

    private Activity game;
    private WebView toastView;
    /**
     * Collects what the Facebook share listener receives; the facebook test expects null for a
     * posted share.
     */
    private final List<String> feeds = new ArrayList<>();
    /**
     * A small, non-empty image is used for every share.
     */
    private final Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        // External storage is mounted so getExternalCacheDir exists for the Instagram JPEG.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the folders it resolved; each test here has new ones
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The activity is built after the cache is cleared, so nothing it resolves is thrown away.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sets a private static field through reflection; the event test uses it to drop
     * PnEventHelper's singleton.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * A PackageInfo with only a package name is enough to make package lookups find the app.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    /** The script toast.html got last (PnMessage.showMessageTranslate). */
    private String lastToast() throws Exception {
        // Idling first lets any posted toast work run, including creating the WebView.
        ShadowLooper.idleMainLooper();
        Field f = PnMessage.class.getDeclaredField("mPnWebView");
        f.setAccessible(true);
        WebView view = (WebView) f.get(null);
        // The field is null until some message has been shown.
        if (view == null) {
            return null;
        }
        // Robolectric does not finish page loads by itself, so for each new WebView the
        // page-finished callback is fired once by hand with its last URL. The looper is then idled
        // so the queued script is evaluated; remembering toastView keeps this to once per view.
        if (view != toastView) {
            toastView = view;
            shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
            ShadowLooper.idleMainLooper();
        }
        // Only the latest script is returned, so each call sees the most recent message.
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** What the trackers logged since the last call. */
    private static List<String> sent() {
        // Keeps tracker tags only, formats each line as "tag: msg", then clears the log so the
        // next call starts empty.
        List<String> lines = ShadowLog.getLogs().stream().filter(l -> TRACKERS.contains(l.tag))
                .map(l -> l.tag + ": " + l.msg).collect(Collectors.toList());
        ShadowLog.clear();
        return lines;
    }

    /** The SDK started with every tracker that pnsdk/config.json configures. */
    private static void configureTrackers() throws Exception {
        // Starting the trackers also logs, and clearing the log keeps those lines out of the first
        // sent().
        DataHelper.initialThirdParty("international_en");
        ShadowLog.clear();
    }

    @Test
    public void sharingWithoutTheAppsAsksToInstallThem() throws Exception {
        // With no target app installed, each share shows an install alert in the toast page
        // instead of starting an activity, and the listener is never called.
        PnSDK.facebookFeedWithMessage(game, "Join me", "https://example.com/game", feeds::add);
        assertEquals("javascript:PnSDKEntry('ALERT_INSTALL_FB')", lastToast());
        PnSDK.instagramFeedWithImage(game, picture);
        assertEquals("javascript:PnSDKEntry('ALERT_INSTALL_INSTAGRAM')", lastToast());
        PnSDK.twitterFeedWithImage(game, "Join me", new URL("https://example.com/game"), picture);
        assertEquals("javascript:PnSDKEntry('ALERT_INSTALL_TWITTER')", lastToast());
        PnSDK.facebookFeedWithImage(game, picture, feeds::add);
        assertEquals("javascript:PnSDKEntry('ALERT_INSTALL_FB')", lastToast());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(feeds.isEmpty());
    }

    @Test
    public void facebookShareDialogResultsReachTheListener() throws Exception {
        // With Facebook installed, the share starts an activity for result carrying the package,
        // the quote and the link as EXTRA_TEXT.
        install("com.facebook.katana");
        PnSDK.facebookFeedWithMessage(game, "Join me", "https://example.com/game", feeds::add);
        Intent share = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("Join me", share.getStringExtra("quote"));
        assertEquals("https://example.com/game", share.getStringExtra(Intent.EXTRA_TEXT));
        // the game's onActivityResult forwards the dialog's result
        PnSDK.onActivityResult(64207, Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));

        PnSDK.facebookFeedWithImage(game, picture, feeds::add);
        share = shadowOf(game).getNextStartedActivityForResult().intent;
        // An image share passes the bitmap itself in a one-item "photos" list.
        assertEquals(Collections.singletonList(picture), share.getParcelableArrayListExtra("photos"));
        PnSDK.onActivityResult(64207, Activity.RESULT_CANCELED, null);

        PnSDK.facebookFeedWithImage(game, picture, feeds::add);
        PnSDK.onActivityResult(64207, Activity.RESULT_OK, new Intent().putExtra("error", "network"));
        // The listener got null for the OK result with post_id, "cancel" for RESULT_CANCELED, and
        // "error" for an OK result carrying an error extra.
        assertEquals(Arrays.asList(null, "cancel", "error"), feeds);
    }

    @Test
    public void instagramGetsTheJpegUnlessAShareWasJustMade() throws Exception {
        install("com.instagram.android");
        ComponentName share = new ComponentName("com.instagram.android", "com.instagram.share.Share");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(share, filter);

        PnSDK.instagramFeedWithImage(game, picture);
        // The share goes through a chooser that wraps a SEND intent bound to Instagram.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", send.getPackage());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The bitmap is written as <digits>.jpeg in the external cache and exposed through the
        // FileProvider authority's external_cache path.
        assertTrue(image.toString(), image.toString().matches("content://eldetia.gamefileprovider/external_cache/\\d+\\.jpeg"));
        File jpeg = new File(game.getExternalCacheDir(), image.getLastPathSegment());
        assertTrue(jpeg.length() > 0);
        PnSDK.instagramFeedWithImage(game, picture); // within 3 s of that share
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void twitterComposerGetsTextLinkAndImageAndKitSignInIsLogged() throws Exception {
        // initialize logs the host package name under the "Twitter" tag.
        TwitterHelper.getInstance().initialize(game);
        assertEquals("initialize " + game.getPackageName(), ShadowLog.getLogsForTag("Twitter").get(0).msg);
        // Without the Twitter app installed, login logs that the app is missing.
        TwitterHelper.getInstance().login(game);
        assertTrue(ShadowLog.getLogsForTag("PnSDK TwitterHelper").stream()
                .anyMatch(l -> l.msg.endsWith("Twitter app not installed")));

        install("com.twitter.android");
        TwitterHelper.getInstance().login(game);
        // Once the app is installed, login starts an activity for result with request code 140.
        assertEquals(140, shadowOf(game).getNextStartedActivityForResult().requestCode);
        PnSDK.twitterFeedWithImage(game, "Join me", new URL("https://example.com/game"), picture);
        Intent tweet = shadowOf(game).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        // The tweet text is the message and the URL joined by one space.
        assertEquals("Join me https://example.com/game", tweet.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = tweet.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is saved as temp_<digits>.jpg under cache/pnsdk/images and exposed through the
        // pnsdk_images path.
        assertTrue(image.toString(), image.toString().matches("content://eldetia.gamefileprovider/pnsdk_images/temp_\\d+\\.jpg"));
        assertTrue(new File(game.getCacheDir(), "pnsdk/images/" + image.getLastPathSegment()).length() > 0);
    }

    @Test
    public void eventsReachEveryTrackerOnceEvenAfterARestartAndDupEventsEveryTime() throws Exception {
        configureTrackers();
        // On its first call, open_shop reaches Facebook twice (an achievement event, then its own
        // name), plus AppsFlyer, ByteDance and Firebase once each; TapDB and Kochava log nothing
        // for it.
        List<String> openShop = Arrays.asList(FB + "fb_mobile_achievement_unlocked", FB + "open_shop",
                "AppsFlyer: logEvent: open_shop {}", "ByteDance: AppLog.onEventV3: open_shop {}",
                "FirebaseAnalytics: logEvent open_shop {}");
        PnSDK.evtTrack(game, "open_shop");
        assertEquals(openShop, sent());
        // Repeating the event in the same run sends nothing. Dropping the singleton to mimic a
        // restart still sends nothing, so the once-only record outlives the PnEventHelper
        // instance.
        PnSDK.evtTrack(game, "open_shop");
        setStatic(PnEventHelper.class, "instance", null); // the app starts again
        PnSDK.evtTrack(game, "open_shop");
        assertEquals(Collections.emptyList(), sent());

        // Unlike open_shop, dup_gift is sent on each call: two calls give 10 lines in all, with
        // Firebase's line twice.
        PnSDK.evtTrack(game, "dup_gift");
        PnSDK.evtTrack(game, "dup_gift");
        List<String> dup = sent();
        assertEquals(10, dup.size());
        assertEquals(2, dup.stream().filter(l -> l.equals("FirebaseAnalytics: logEvent dup_gift {}")).count());
    }

    @Test
    public void stdEventsAreSentUnderEachTrackersStandardName() throws Exception {
        configureTrackers();
        PnSDK.evtTrack(game, "stdrate");
        List<String> sent = sent();
        // stdrate is sent under each tracker's own standard name: fb_mobile_rate, af_rate and
        // post_score.
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList(FB + "fb_mobile_rate",
                "AppsFlyer: logEvent: af_rate {}", "FirebaseAnalytics: logEvent post_score {}")));
        // Only ByteDance's line may still carry the raw name stdrate.
        assertTrue(sent.stream().noneMatch(l -> l.contains("stdrate") && !l.startsWith("ByteDance")));
    }

    @Test
    public void levelServerAccountPaymentSignInAndTutorialReachTheTrackers() throws Exception {
        configureTrackers();
        // setLevel reaches six trackers in this order; Facebook gets the level as a float value
        // (7.0) and Kochava gets it as a type 5 event.
        DataHelper.setLevel(7);
        assertEquals(Arrays.asList("TapDB: setLevel: 7", "AppsFlyer: logEvent: af_level_achieved {af_level=7}",
                "ByteDance: onEventUpdateLevel: level=7", FB + "fb_mobile_level_achieved value=7.0",
                "FirebaseAnalytics: logEvent level_up {level=7}", "Kochava: sendEvent: type=5 {level=7}"), sent());
        // setServer reaches TapDB only.
        DataHelper.setServer("s1");
        assertEquals(Collections.singletonList("TapDB: setServer: s1"), sent());
        // trackAccount sets the server and then the level; the level lines match setLevel's except
        // that no Kochava line is sent.
        DataHelper.trackAccount(game, "s2", 8);
        assertEquals(Arrays.asList("TapDB: setServer: s2", "TapDB: setLevel: 8",
                "AppsFlyer: logEvent: af_level_achieved {af_level=8}", "ByteDance: onEventUpdateLevel: level=8",
                FB + "fb_mobile_level_achieved value=8.0", "FirebaseAnalytics: logEvent level_up {level=8}"), sent());

        // A zero amount sends nothing to any tracker.
        DataHelper.paymentSuccess(game, "gem1", 0f, "o0", "USD", "google");
        assertEquals(Collections.emptyList(), sent());
        DataHelper.paymentSuccess(game, "gem1", 1.99f, "o1", "USD", "google");
        List<String> paid = sent();
        // TapDB gets the amount in hundredths: 1.99 becomes 199.
        assertTrue(paid.toString(), paid.get(0).startsWith("TapDB: onCharge: orderId=o1, product=gem1, amount=199, currency=USD"));
        assertTrue(paid.get(1).startsWith("AppsFlyer: logEvent: af_purchase {") && paid.get(1).contains("af_revenue=1.99"));
        assertTrue(paid.get(2).startsWith("ByteDance: onEventPurchase:"));
        // Kochava prints the float price widened to double, 1.9900000095367432, so the test
        // normalises it to 1.99 before comparing.
        assertEquals("Kochava: sendEvent: type=6 {price=1.99, currency=USD, name=gem1}", paid.get(3).replace("1.9900000095367432", "1.99"));

        String payload = "{\"uid\":\"u1\",\"identifier\":\"id-1\",\"provider\":\"google\"}";
        // This builds a three-part, dot-separated token whose middle part is the URL-safe,
        // unpadded base64 JSON payload. From the lines that follow, identifier feeds TapDB setUser
        // and ByteDance, and uid feeds TapDB setName.
        PnSP.put(PnSP.KEY_JWT, "h." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s");
        DataHelper.didSignIn(game);
        List<String> signedIn = sent();
        assertTrue(signedIn.toString(), signedIn.containsAll(Arrays.asList("TapDB: setUser: id-1", "TapDB: setName: u1",
                "AppsFlyer: logEvent: af_complete_registration {af_registration_method=}",
                "ByteDance: AppLog.setUserUniqueID: id-1", FB + "fb_mobile_complete_registration",
                "FirebaseAnalytics: logEvent login {}", "Kochava: sendEvent: type=8 {}")));

        DataHelper.eventCompletedTutorial(game);
        // Tutorial completion sends Facebook a 0.0 value, AppsFlyer the tutorial id TUTORIAL_ID,
        // and Firebase tutorial_complete.
        assertEquals(Arrays.asList(FB + "fb_mobile_tutorial_completion value=0.0",
                "AppsFlyer: logEvent: af_tutorial_completion {af_tutorial_id=TUTORIAL_ID}",
                "FirebaseAnalytics: logEvent tutorial_complete {}"), sent());
        DataHelper.eventCompletedTutorial(game);
        DataHelper.didSignIn(game);
        // A second tutorial completion and sign-in send neither tutorial lines nor Facebook's
        // registration event, so both are once-only.
        assertTrue(sent().stream().noneMatch(l -> l.contains("tutorial") || l.endsWith("fb_mobile_complete_registration")));
    }
}
