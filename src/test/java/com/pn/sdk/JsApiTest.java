/*
 * Robolectric tests that play the web pages' bridge calls against the sign-in screen that
 * PnSDK.signIn opens. Each test sends JSON through the fragment's "PnSDKNative" JsApi with
 * Pages.send, or Pages.ask when it wants an answer. It then checks the resolvePromise answer,
 * broadcasts, toasts, started activities or the fragment stack. setUp clears the SDK's static
 * state before any activity is built, so earlier tests cannot leak into a new one.
 */
package com.pn.sdk;

import static com.pn.sdk.Pages.PAGES;
import static com.pn.sdk.Pages.answer;
import static com.pn.sdk.Pages.ask;
import static com.pn.sdk.Pages.broadcasts;
import static com.pn.sdk.Pages.entry;
import static com.pn.sdk.Pages.idle;
import static com.pn.sdk.Pages.js;
import static com.pn.sdk.Pages.loaded;
import static com.pn.sdk.Pages.send;
import static com.pn.sdk.Pages.signInScreen;
import static com.pn.sdk.Pages.toastPage;
import static com.pn.sdk.Pages.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The bridge pages call (PnSDKNative.Method), played on the sign-in screen's page. */
@RunWith(RobolectricTestRunner.class)
public class JsApiTest {
    /**
     * Every one of these keys must be present in both the cn and en tables of texts.js, and
     * getTextTranslate must return that table's text for the current language.
     */
    private static final String[] TEXT_KEYS = {"PERMISSIONS_TO_REQUEST", "PERMISSIONS_TITLE", "PERMISSIONS_ALERT",
            "PERMISSIONS_RETRY_REQUEST", "PERMISSIONS_REFUSE_REQUEST", "PERMISSIONS_TO_SETTING", "PERMISSIONS_REFUSE_ALERT",
            "QUIT_CONFIRM_CONTENT", "CANCEL", "OK", "MSG_PAY_EXCEPTION", "ERROR_INFO", "ERROR_INFO_RETRY",
            "ERROR_NOT_LOGIN", "BYE", "ALERT_INSTALL_FB", "ALERT_INSTALL_INSTAGRAM", "ALERT_INSTALL_TWITTER"};

    /**
     * The plain host activity that calls PnSDK.signIn and that exit is expected to finish.
     */
    private Activity game;
    /**
     * The PnMainActivity started by signIn.
     */
    private PnMainActivity screen;
    /**
     * The fragment held in R.id.frameLayout when the screen opens, which is main.html's page.
     */
    private BaseFragment page;

    @Before
    public void setUp() throws Exception {
        // Runs first because static click times, cached translations and the toast web view from a
        // former test would otherwise change what this test sees.
        Pages.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        screen = signInScreen(game);
        page = top(screen);
    }

    @Test
    public void saveKeepsValuesForTheSessionOrOnDisk() throws Exception {
        // With persistence false the value lives only in the session store. A get without
        // persistence finds "v1", while a persistent get falls back to its default "none".
        send(page, "save", "key", "privateNote", "value", "v1", "persistence", false);
        assertEquals("v1", ask(page, "get", "key", "privateNote").getString("result"));
        assertEquals("none", ask(page, "get", "key", "privateNote", "defaultvalue", "none", "persistence", true).getString("result"));

        send(page, "save", "key", "showTerms", "value", "yes", "persistence", true);
        send(page, "save", "key", "opentime", "value", 5, "persistence", true);
        assertEquals("yes", ask(page, "get", "key", "showTerms", "defaultvalue", "no", "persistence", true).getString("result"));
        // The number 5 saved to disk comes back as the string "5".
        assertEquals("5", ask(page, "get", "key", "opentime", "defaultvalue", 0, "persistence", true).getString("result"));
        // The session store does not see disk values, so the answer has no result key at all.
        assertFalse(ask(page, "get", "key", "showTerms").has("result"));

        // A null value deletes the key.
        send(page, "save", "key", "privateNote", "value", JSONObject.NULL, "persistence", false);
        // JSONObject.NULL deletes the key from whichever store persistence selects, so the
        // persistent get returns its default "no".
        send(page, "save", "key", "showTerms", "value", JSONObject.NULL, "persistence", true);
        assertFalse(ask(page, "get", "key", "privateNote").has("result"));
        assertEquals("no", ask(page, "get", "key", "showTerms", "defaultvalue", "no", "persistence", true).getString("result"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void paramsCarryTheStartSettingsTheDeviceAndSessionValues() throws Exception {
        // The expected params show that appid ("10001" from config.json) and channel are not taken
        // from these arguments, while appkey and language are.
        PnSDK.startWithAppID(game, "arg-app", "arg-key", "arg-channel", "cn");
        // The device id arrives after startWithAppID returns, so the test polls at most 200 times
        // 10 ms, which is 2 s.
        for (int i = 0; i < 200 && PnUtils.getDeviceId().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Runs the main-looper work that the start posted.
        idle();
        // Session values saved by pages are merged into params.
        send(page, "save", "key", "privateAntiAStatus", "value", "normal", "persistence", false);

        JSONObject params = ask(page, "params").getJSONObject("result");
        assertEquals("10001", params.getString("appid"));
        assertEquals("arg-key", params.getString("appkey"));
        assertEquals("international_fr", params.getString("channel"));
        assertEquals("cn", params.getString("l"));
        assertFalse(params.getString("deviceid").isEmpty());
        assertEquals(PnUtils.getGuid(), params.getString("guid"));
        assertEquals("normal", params.getString("privateAntiAStatus"));
        // config is a JSON string inside params and has to be parsed a second time.
        assertEquals("http://127.0.0.1:8765", new JSONObject(params.getString("config")).getString("server"));
    }

    @Test
    public void notifyBroadcastsPassportPaymentRequestPaymentAndFailure() throws Exception {
        // Drops the broadcasts that sign-in produced, so the indices below count only these five
        // sends.
        shadowOf(game.getApplication()).clearBroadcastIntents();
        send(page, "notify", "notice", "PnSDKPassportNotification");
        send(page, "notify", "notice", "PnSDKRequestPaymentNotification", "data", "gem_100");
        send(page, "notify", "notice", "PnSDKPaymentNotification",
                "data", js("productid", "gem_100", "nonce", "n7", "orderid", "PN1", "transactionid", "GPA.1").toString());
        // Empty data still broadcasts a payment intent, with "" in its extras.
        send(page, "notify", "notice", "PnSDKPaymentNotification", "data", "");
        // An unknown notice broadcasts nothing, which is why five sends give four intents.
        send(page, "notify", "notice", "SomethingElse");

        List<Intent> sent = broadcasts();
        assertEquals(4, sent.size());
        assertEquals(PnSDK.ACTION_SDK_PASSPORT, sent.get(0).getAction());
        assertEquals(PnSDK.ACTION_REQUEST_PAYMENT, sent.get(1).getAction());
        assertEquals("gem_100", sent.get(1).getStringExtra("productid"));
        Intent paid = sent.get(2);
        assertEquals(PnSDK.ACTION_PAYMENT, paid.getAction());
        assertEquals("n7", paid.getStringExtra("nonce"));
        assertEquals("PN1", paid.getStringExtra("orderid"));
        assertEquals("GPA.1", paid.getStringExtra("transactionid"));
        assertEquals(PnSDK.ACTION_PAYMENT, sent.get(3).getAction());
        assertEquals("", sent.get(3).getStringExtra("productid"));
        assertEquals("", sent.get(3).getStringExtra("transactionid"));
    }

    @Test
    public void toastsShowNativeTextsAndKeysGoThroughToastPage() throws Exception {
        // The message "{}" shows no toast at all.
        send(page, "androidToast", "msg", "{}");
        assertEquals(0, ShadowToast.shownToastCount());
        send(page, "androidToast", "msg", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // toast does not show the text natively. It hands the key to the off-screen toast.html
        // page, which gets PnSDKEntry('key') once its load finishes.
        send(page, "toast", "msg", "ERROR_NOT_LOGIN");
        WebView toast = toastPage();
        assertEquals("javascript:PnSDKEntry('ERROR_NOT_LOGIN')", entry(toast));
        // A single quote inside the message is escaped with a backslash so the script string stays
        // closed.
        send(page, "toast", "msg", "it's");
        assertEquals("javascript:PnSDKEntry('it\\'s')", shadowOf(toast).getLastEvaluatedJavascript());
        // The extra arguments become further quoted PnSDKEntry arguments after the key.
        PnMessage.showMessageTranslate("ERROR_INFO", "13");
        idle();
        assertEquals("javascript:PnSDKEntry('ERROR_INFO','13')", shadowOf(toast).getLastEvaluatedJavascript());
        // toast.html shows the text through its own bridge, which has no activity.
        send(toast, "androidToast", "msg", "Something went wrong, code 13");
        assertEquals("Something went wrong, code 13", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void translatesFromInitPageTextsFollowTheLanguageAndFillPlaceholders() throws Exception {
        // init.html sends JSON.stringify(PnTexts) of texts.js; its literal turned into JSON here.
        String script;
        // Loads the same texts.js asset that init.html reads.
        try (InputStream in = game.getAssets().open("pnsdk/ui/pages/texts.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Cuts from the first '{' after "var PnTexts" to the last '}' in the file.
        String literal = script.substring(script.indexOf('{', script.indexOf("var PnTexts")), script.lastIndexOf('}') + 1);
        // Quotes bare keys at line starts, so that `  en: {` becomes `  "en": {`, and turns single
        // quotes into double quotes so JSONObject accepts the literal.
        JSONObject texts = new JSONObject(literal.replaceAll("(?m)^(\\s*)(\\w+):", "$1\"$2\":").replace('\'', '"'));
        // The whole table goes in the field "json" as one string.
        send(page, "tranlates", "json", texts.toString());

        // config.json's default_language (en) until the game sets one.
        assertEquals(texts.getJSONObject("en").getString("QUIT_CONFIRM_CONTENT"), PnUtils.getTextTranslate("QUIT_CONFIRM_CONTENT"));
        // setLanguage changes both which table getTextTranslate reads and the "l" field of params.
        PnSDK.setLanguage("cn");
        assertEquals(texts.getJSONObject("cn").getString("QUIT_CONFIRM_CONTENT"), PnUtils.getTextTranslate("QUIT_CONFIRM_CONTENT"));
        assertEquals("cn", ask(page, "params").getJSONObject("result").getString("l"));
        // Each {0} placeholder is filled from the argument array, so here it becomes "13".
        assertEquals(texts.getJSONObject("cn").getString("ERROR_INFO").replace("{0}", "13"),
                PnUtils.getTextTranslate("ERROR_INFO", new Object[]{"13"}));
        // A key missing from the table comes back unchanged.
        assertEquals("NO_SUCH_KEY", PnUtils.getTextTranslate("NO_SUCH_KEY"));

        for (String language : new String[]{"cn", "en"}) {
            PnSDK.setLanguage(language);
            for (String key : TEXT_KEYS) {
                assertTrue(language + " " + key, texts.getJSONObject(language).has(key));
                assertEquals(texts.getJSONObject(language).getString(key), PnUtils.getTextTranslate(key));
            }
        }
    }

    @Test
    public void clipboardWritesAndReads() throws Exception {
        // A write answers with an empty error and no result.
        JSONObject written = ask(page, "clipboard", "data", "invite-42");
        assertFalse(written.has("result"));
        assertEquals("", written.getString("error"));
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Without data, clipboard reads the current primary clip's text.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "from-chat"));
        assertEquals("from-chat", ask(page, "clipboard").getString("result"));
    }

    @Test
    public void openInPageOnNewPageOrInBrowserAndHomepageReturns() throws Exception {
        String site = "http://127.0.0.1:8765/";
        // Target 301 loads the url in the same fragment. enable_close_btn=1 then shows the close
        // bar.
        send(page, "open", "url", site + "notice?enable_close_btn=1", "target", "301");
        assertEquals(site + "notice?enable_close_btn=1", loaded(page));
        assertFalse(page.isHiddenClose());
        // homepage reloads main.html and hides the close bar again.
        send(page, "homepage");
        assertEquals(PAGES + "main.html", loaded(page));
        assertTrue(page.isHiddenClose());

        // Target 302 pushes a new PnWebviewFragment over the page, leaving two fragments.
        send(page, "open", "url", site + "service", "target", "302");
        BaseFragment opened = top(screen);
        assertTrue(opened instanceof PnWebviewFragment);
        assertEquals(site + "service", loaded(opened));
        assertEquals(2, screen.getSupportFragmentManager().getFragments().size());

        // Target 303 hands the url to an outside app through ACTION_VIEW.
        send(page, "open", "url", site + "review", "target", "303");
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(site + "review"), view.getData());
    }

    @Test
    public void hideCloseWaitAndCloseDriveTheScreen() throws Exception {
        // btnLayout is the close bar that hideClose shows or hides.
        View closeBar = screen.findViewById(R.id.btnLayout);
        send(page, "hideClose", "hidden", false);
        assertFalse(page.isHiddenClose());
        assertEquals(View.VISIBLE, closeBar.getVisibility());
        send(page, "hideClose", "hidden", true);
        assertEquals(View.GONE, closeBar.getVisibility());

        // wait pushes a PnWaitFragment with wait.html. Its entry gets the message double-quoted
        // and the seconds single-quoted.
        send(page, "wait", "msg", "Paying", "seconds", 3);
        BaseFragment wait = top(screen);
        assertTrue(wait instanceof PnWaitFragment);
        assertEquals(PAGES + "wait.html", loaded(wait));
        assertEquals("javascript:PnSDKEntry(\"Paying\",'3')", entry(wait.getPnWebview()));
        // seconds 0, sent from the wait page itself, pops it again without finishing the screen.
        send(wait, "wait", "msg", "Paying", "seconds", 0);
        assertSame(page, top(screen));
        assertFalse(screen.isFinishing());

        send(page, "close");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logWritesThePageLinesAndExitFinishesTheApp() throws Exception {
        // The log line is written under the tag "PnSDK JsApi" in the form "meg: <msg>  logs:
        // <logs>".
        send(page, "log", "msg", "alive", "logs", "connection refused");
        assertTrue(ShadowLog.getLogsForTag("PnSDK JsApi").stream().anyMatch(l -> l.msg.equals("meg: alive  logs: connection refused")));
        // exit finishes the game activity as well as the SDK screen.
        send(page, "exit");
        assertTrue(game.isFinishing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logoutInitStoreReviewEventAndPendingTransaction() throws Exception {
        // The jwt is saved to disk so the test can check that logout removes it and shows the BYE
        // toast.
        send(page, "save", "key", "jwt", "value", "h.p.s", "persistence", true);
        send(page, "logout");
        assertEquals("none", ask(page, "get", "key", "jwt", "defaultvalue", "none", "persistence", true).getString("result"));
        assertEquals("javascript:PnSDKEntry('BYE')", entry(toastPage()));

        // init starts the SDK with the page's values; config.json still gives the appid
        send(page, "init", "appid", "page-app", "appkey", "page-key", "channel", "page-channel", "langid", "cn");
        JSONObject params = ask(page, "params").getJSONObject("result");
        assertEquals("10001", params.getString("appid"));
        assertEquals("page-key", params.getString("appkey"));
        assertEquals("cn", params.getString("l"));

        // A store review hands the store's web url to the browser.
        send(page, "storereview"); // no store app here: the store's web page
        assertEquals("https://play.google.com/store/apps/details?id=" + game.getPackageName(),
                shadowOf(screen).getNextStartedActivity().getDataString());

        // The event reaches Firebase Analytics with empty parameters.
        send(page, "event", "event", "open_shop");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("logEvent open_shop {}")));

        // the payment page's bridge asks the store for unfinished purchases: none
        new JsApi(screen, page, true).Method(js("method", "getPendingTransaction", "promiseId", "pending").toString());
        // The store query answers asynchronously, so the looper is idled before the answer is
        // read. No result means there are no pending purchases.
        idle();
        assertFalse(answer(page, "pending").has("result"));
    }
}
