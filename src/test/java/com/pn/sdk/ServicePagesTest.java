/*
 * Checks PnMainActivity, the SDK's own screen, as the game's calls open it: which fragment each
 * call shows, which page that fragment loads and what PnSDKEntry data the page gets. It also
 * covers how the close and back buttons, the Back key, page messages and markers in addresses move
 * through the fragment stack. open makes the call on a plain game activity, then builds
 * PnMainActivity from the intent the call started. entry finishes a page load by hand and parses
 * the script the SDK evaluates, and page acts as the HTML side by passing a JSON message to the
 * PnSDKNative interface.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnAppReviewFragment;
import com.pn.sdk.fragment.PnNavigateFragment;
import com.pn.sdk.fragment.PnServiceFragment;
import com.pn.sdk.fragment.PnStorereviewFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ServicePagesTest {
    /**
     * Address prefix of the SDK's bundled pages, which loaded URLs are compared against.
     */
    private static final String PAGES = "file:///android_asset/pnsdk/ui/pages/";
    /**
     * Only used to build addresses the tests load and compare.
     */
    private static final String SERVER = "http://127.0.0.1:8765";

    private Activity game;

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs an SDK call from the game and opens the SDK screen with the intent the call started. */
    private ActivityController<PnMainActivity> open(Consumer<Activity> call) {
        call.accept(game);
        // The call must have started PnMainActivity by explicit class; that intent carries the
        // data the screen reads.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PnMainActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the screen through create, start and resume; idling then lets it add its
        // first page.
        ActivityController<PnMainActivity> screen = Robolectric.buildActivity(PnMainActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static BaseFragment top(Activity screen) {
        // The fragment in R.id.frameLayout is the page on top; pages opened over others change
        // what this returns.
        return (BaseFragment) ((PnMainActivity) screen).getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    private static List<Fragment> shownPages(Activity screen) {
        // Every fragment the manager holds, which is empty once the last page is closed.
        return ((PnMainActivity) screen).getSupportFragmentManager().getFragments();
    }

    private static String loaded(BaseFragment page) {
        return shadowOf(page.getPnWebview()).getLastLoadedUrl();
    }

    /** Finishes loading the page shown and returns the PnSDKEntry data the SDK then hands it (null if none). */
    private static JSONObject entry(BaseFragment page) throws Exception {
        PnWebView web = page.getPnWebview();
        // Robolectric's WebView never finishes a load by itself, so onPageFinished is called with
        // the loaded URL; the SDK answers by evaluating its PnSDKEntry script.
        shadowOf(web).getWebViewClient().onPageFinished(web, loaded(page));
        ShadowLooper.idleMainLooper();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // No evaluated script means the page got no entry data, as with storeReview.
        if (js == null) {
            return null;
        }
        assertTrue(js, js.startsWith("javascript:PnSDKEntry(") && js.endsWith(")"));
        // Parses the argument between "javascript:PnSDKEntry(" and the final ")" as a JSON object.
        return new JSONObject(js.substring("javascript:PnSDKEntry(".length(), js.length() - 1));
    }

    /** What a page of that fragment sends to PnSDKNative. */
    private static void page(BaseFragment page, String json) {
        ((JsApi) shadowOf(page.getPnWebview()).getJavascriptInterface("PnSDKNative")).Method(json);
        // Idles so that any page opened or button changed by the message is in place before the
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The level events sent to the trackers (Firebase's stand-in logs them). */
    private static List<String> levelEvents() {
        // Only FirebaseAnalytics entries beginning "logEvent level_up" are kept, one for each
        // level the SDK tracked.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("logEvent level_up")).collect(Collectors.toList());
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The device's Back key. */
    private static void pressBack(Activity screen) {
        // Key down then key up, as a real press delivers them.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog quitDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The dialog shows the text key itself, since this test class loads no translations.
        assertEquals("QUIT_CONFIRM_CONTENT", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) dialog;
    }

    private static int shown(Activity screen, int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE.
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void userCenterBugReportAndServiceOpenNavigateWithTheirEntryData() throws Exception {
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("level", 12);
        extra.put("guild", "north");
        // userCenter with a numeric level opens navigate.html and also sends one level_up event
        // with that level.
        BaseFragment page = top(open(a -> PnSDK.userCenter(a, "s1", "Ann", "1.2", extra)).get());
        assertTrue(page instanceof PnNavigateFragment);
        assertEquals(PAGES + "navigate.html", loaded(page));
        JSONObject data = entry(page);
        assertEquals("userCenter", data.getString("type"));
        assertEquals("s1", data.getString("srvid"));
        assertEquals("Ann", data.getString("nickname"));
        assertEquals("1.2", data.getString("version"));
        // extra arrives as a JSON string inside the entry, so it is parsed a second time.
        JSONObject sent = new JSONObject(data.getString("extra"));
        assertEquals(12, sent.getInt("level"));
        assertEquals("north", sent.getString("guild"));
        assertEquals(List.of("logEvent level_up {level=12}"), levelEvents());

        // A level that is no number is not tracked, and the call still goes through with it.
        Map<String, Object> badLevel = new LinkedHashMap<>();
        badLevel.put("level", "high");
        page = top(open(a -> PnSDK.bugReport(a, "s2", "Bo", "2.0", badLevel)).get());
        assertTrue(page instanceof PnNavigateFragment);
        data = entry(page);
        assertEquals("bugReport", data.getString("type"));
        assertEquals("s2", data.getString("srvid"));
        assertEquals("high", new JSONObject(data.getString("extra")).getString("level"));
        // Still one event, the earlier one: the level "high" added none.
        assertEquals(1, levelEvents().size());

        // openService with null extra opens PnServiceFragment on the same page; its entry has a
        // name, an empty-string extra and no srvid.
        page = top(open(a -> PnSDK.openService(a, "vip", null)).get());
        assertTrue(page instanceof PnServiceFragment);
        assertEquals(PAGES + "navigate.html", loaded(page));
        data = entry(page);
        assertEquals("openService", data.getString("type"));
        assertEquals("vip", data.getString("name"));
        assertEquals("", data.getString("extra"));
        assertFalse(data.has("srvid"));
    }

    @Test
    public void reviewsAndWebContentOpenTheirPages() throws Exception {
        // appReview loads storereview.html with the caller's data, but its entry carries no type
        // field.
        BaseFragment page = top(open(a -> PnSDK.appReview(a, "s3", "Cy", "3.1", null)).get());
        assertTrue(page instanceof PnAppReviewFragment);
        assertEquals(PAGES + "storereview.html", loaded(page));
        JSONObject data = entry(page);
        assertEquals("s3", data.getString("srvid"));
        assertEquals("Cy", data.getString("nickname"));
        assertEquals("3.1", data.getString("version"));
        assertEquals("", data.getString("extra"));
        assertFalse(data.has("type"));

        // storeReview loads the same page but evaluates no entry script.
        page = top(open(PnSDK::storeReview).get());
        assertTrue(page instanceof PnStorereviewFragment);
        assertEquals(PAGES + "storereview.html", loaded(page));
        assertNull(entry(page));

        // Web content loads the given address itself, not a bundled page.
        String url = SERVER + "/notice?uid=7";
        page = top(open(a -> PnSDK.showWebContent(a, url)).get());
        assertTrue(page instanceof PnWebviewFragment);
        assertEquals(url, loaded(page));
    }

    @Test
    public void closeButtonRemovesTheTopPageAndFinishesWithTheLast() {
        Activity screen = open(PnSDK::storeReview).get();
        BaseFragment review = top(screen);
        // storereview.html's "write to support": the feedback page opens over it.
        page(review, "{\"method\":\"open\",\"url\":\"" + SERVER + "/feedback?jwt=\",\"target\":\"302\"}");
        BaseFragment feedback = top(screen);
        // Target "302" stacked a new PnWebviewFragment over the review page.
        assertTrue(feedback instanceof PnWebviewFragment);
        assertEquals(SERVER + "/feedback?jwt=", loaded(feedback));

        // The first close removes only the top page; the review page is back and the screen stays
        // open.
        click(screen, R.id.closeBtn);
        assertTrue(top(screen) == review);
        assertFalse(screen.isFinishing());

        // Closing the last page empties the manager and finishes the screen.
        click(screen, R.id.closeBtn);
        assertTrue(shownPages(screen).isEmpty());
        assertTrue(screen.isFinishing());
    }

    /** Robolectric's WebView keeps a history but answers canGoBackOrForward with false: answer from that history. */
    @Implements(WebView.class)
    public static class HistoryWebView extends ShadowWebView {
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // Valid only if the entry that many steps away lies in 0..size-1: with three entries
            // and the current one at 2, steps -1 gives 1 (true) and steps -3 gives -1 (false).
            WebBackForwardList list = copyBackForwardList();
            int index = list.getCurrentIndex() + steps;
            return index >= 0 && index < list.getSize();
        }
    }

    @Test
    @Config(shadows = HistoryWebView.class)
    public void backGoesBackInTheHistoryAndFinishesAtTheFirstPage() {
        Activity screen = open(a -> PnSDK.userCenter(a, "s1", "Ann", "1.2", null)).get();
        BaseFragment page = top(screen);
        PnWebView web = page.getPnWebview();
        // navigate.html opens the server's page in place, and that page a second one.
        String userCenter = SERVER + "/usercenter?jwt=&srvid=s1";
        // Target "301" loads the address in the same page rather than stacking a new fragment.
        page(page, "{\"method\":\"open\",\"url\":\"" + userCenter + "\",\"target\":\"301\"}");
        assertEquals(userCenter, loaded(page));
        // History is pushed by hand, three entries with the bugreport page last, so the WebView
        // has pages to go back to.
        shadowOf(web).pushEntryToHistory(PAGES + "navigate.html");
        shadowOf(web).pushEntryToHistory(userCenter);
        shadowOf(web).pushEntryToHistory(SERVER + "/bugreport");

        // The back button goes back in the WebView's history; the page stays on top and the screen
        // stays open.
        click(screen, R.id.backBtn);
        assertEquals(userCenter, web.getUrl());
        assertTrue(top(screen) == page);
        assertFalse(screen.isFinishing());

        pressBack(screen);
        // By now the WebView has gone back twice in all, and the screen is finishing.
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backClosesAStackedPageThenTheLastOne() {
        Activity screen = open(PnSDK::storeReview).get();
        BaseFragment review = top(screen);
        page(review, "{\"method\":\"open\",\"url\":\"" + SERVER + "/feedback?jwt=\",\"target\":\"302\"}");
        assertTrue(top(screen) instanceof PnWebviewFragment);

        // Back first closes the stacked feedback page and leaves the review page on top.
        pressBack(screen);
        assertTrue(top(screen) == review);
        assertFalse(screen.isFinishing());

        // With one page left, the back button finishes the screen.
        click(screen, R.id.backBtn);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void hiddenCloseAndWaitPagesAskBeforeQuitting() {
        Activity screen = open(a -> PnSDK.userCenter(a, "s1", "Ann", "1.2", null)).get();
        BaseFragment page = top(screen);
        // hideClose with hidden true hides the whole button bar; Back then asks before quitting.
        page(page, "{\"method\":\"hideClose\",\"hidden\":true}");
        assertEquals(View.GONE, shown(screen, R.id.btnLayout));

        pressBack(screen);
        // Answering no keeps the page and the screen.
        quitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(top(screen) == page);
        assertFalse(screen.isFinishing());

        page(page, "{\"method\":\"hideClose\",\"hidden\":false}");
        // wait stacks PnWaitFragment on wait.html; the bar is visible until that page starts
        // loading.
        page(page, "{\"method\":\"wait\",\"msg\":\"Loading\",\"seconds\":5}");
        BaseFragment wait = top(screen);
        assertTrue(wait instanceof PnWaitFragment);
        assertEquals(PAGES + "wait.html", loaded(wait));
        assertEquals(View.VISIBLE, shown(screen, R.id.btnLayout));
        shadowOf(wait.getPnWebview()).getWebViewClient().onPageStarted(wait.getPnWebview(), PAGES + "wait.html", null);
        assertEquals(View.GONE, shown(screen, R.id.btnLayout)); // a local page hides the close bar
        click(screen, R.id.backBtn);
        // Answering yes finishes both the SDK screen and the game activity.
        quitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertTrue(game.isFinishing());
    }

    @Test
    public void closeButtonMarkersHideOrShowTheButton() {
        String url = SERVER + "/notice?uid=7&disable_close_btn=1";
        Activity screen = open(a -> PnSDK.showWebContent(a, url)).get();
        BaseFragment page = top(screen);
        PnWebView web = page.getPnWebview();
        // disable_close_btn=1 in the address hides the bar when the screen opens; once the page
        // starts, the bar shows but the close button is invisible, and Back asks before quitting.
        assertEquals(View.GONE, shown(screen, R.id.btnLayout));
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, shown(screen, R.id.btnLayout));
        assertEquals(View.INVISIBLE, shown(screen, R.id.closeBtn));
        pressBack(screen);
        quitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A page that hid its close button opens an address with enable_close_btn in place.
        screen = open(a -> PnSDK.userCenter(a, "s1", "Ann", "1.2", null)).get();
        page = top(screen);
        page(page, "{\"method\":\"hideClose\",\"hidden\":true}");
        page(page, "{\"method\":\"open\",\"url\":\"" + SERVER + "/usercenter?enable_close_btn=1\",\"target\":\"301\"}");
        // enable_close_btn=1 in an address opened in place shows the bar again, so Back finishes
        // the screen without a dialog.
        assertEquals(View.VISIBLE, shown(screen, R.id.btnLayout));
        Dialog before = ShadowDialog.getLatestDialog();
        pressBack(screen);
        // The latest dialog is the same as before Back, so no quit dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fcmDialogMarkerPausesTheTimerWhileThePageIsOpen() {
        PnApplication.restartDelayed();
        String url = SERVER + "/notice?uid=7&disable_fcm_dialog=1";
        ActivityController<PnMainActivity> screen = open(a -> PnSDK.showWebContent(a, url));
        // An address with disable_fcm_dialog=1 raises disableFcmDialogNum to 1; loading the same
        // address again in place does not raise it further.
        assertEquals(1, PnApplication.disableFcmDialogNum);
        page(top(screen.get()), "{\"method\":\"open\",\"url\":\"" + url + "\",\"target\":\"301\"}"); // the same page again
        assertEquals(1, PnApplication.disableFcmDialogNum);
        // With the count above zero, 121 s of looper time pass without a timer log line.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        assertEquals(0, timerTicks());

        click(screen.get(), R.id.closeBtn);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Once the screen is destroyed the count is back to 0, and the same 121 s then give one
        // timer log line.
        assertEquals(0, PnApplication.disableFcmDialogNum);
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        assertEquals(1, timerTicks());
    }

    private static long timerTicks() {
        // Counts log lines under tag "PnSDK PnApplication" whose message matches exactly; the test
        // takes each as one run of the timer.
        return ShadowLog.getLogsForTag("PnSDK PnApplication").stream().filter(l -> l.msg.equals("执行定时任务")).count();
    }

    @Test
    public void pnsdkDeepLinkRelaunchesTheGame() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pnsdk://open")).setClass(game, PnMainActivity.class);
        PnMainActivity screen = Robolectric.buildActivity(PnMainActivity.class, link).setup().get();
        Intent started = shadowOf(screen).getNextStartedActivity();
        // For this link the screen starts the game's main.MainActivity, finishes, and adds no
        // page.
        assertEquals("main.MainActivity", started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(shownPages(screen).isEmpty());
    }
}
