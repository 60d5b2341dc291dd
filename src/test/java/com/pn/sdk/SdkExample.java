/*
 * Runs a series of PnSDK calls under Robolectric and prints what each one visibly did, without
 * asserting anything. run prepares the device (WorkManager, mounted external storage, two
 * installed packages), loads the SDK's texts from the texts.js asset, starts the SDK, then makes
 * each call and passes its label to report. report drains the shared state after every call:
 * started activities, the toast page's newest script, the dialog showing, listener messages and
 * log lines under tracker tags. It then clears heard and the log, so each call's output stands
 * alone.
 */
package com.pn.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.work.WorkManager;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The SDK used as a library from an activity: the PnSDK calls the game does not make, each with what it did.
 *  A Robolectric program, not a test: mvn -q test-compile exec:java -Dexec.mainClass=com.pn.sdk.SdkExample */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Log tags whose entries report prints as tracker events; lines under any other tag are
     * dropped.
     */
    private static final List<String> TRACKERS = Arrays.asList("AppEventsLogger", "AppsFlyer", "TapDB", "ByteDance", "Kochava", "FirebaseAnalytics");
    private Activity activity;
    /**
     * The last toast script printed, so a script still latest at the next call is not printed
     * again; while null, the toast page has not yet been told it finished loading.
     */
    private String lastToast;
    private final List<String> heard = new ArrayList<>();
    /**
     * Shared by both feed calls; a null error is recorded as "shared", anything else as the error
     * itself.
     */
    private final IFeedListener feed = error -> heard.add("feed listener: " + (error == null ? "shared" : error));

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before the SDK starts; work() later reads the queued work through
        // WorkManager.getInstance.
        TestWorkManager.init(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).addPackage("com.facebook.katana"); // installed here; Instagram is not
        shadowOf(app.getPackageManager()).addPackage("com.twitter.android");
        // the SDK's texts, as init.html hands them over (PnTexts of texts.js, JsApi "tranlates")
        String js = new String(app.getAssets().open("pnsdk/ui/pages/texts.js").readAllBytes(), StandardCharsets.UTF_8);
        // Keeps the text from the first '{' after "PnTexts" through the file's last '}' and parses
        // that slice as one JSON object.
        js = js.substring(js.indexOf('{', js.indexOf("PnTexts")), js.lastIndexOf('}') + 1);
        new JsApi(new PnWebView(app), null).Method(new JSONObject().put("method", "tranlates")
                .put("json", new JSONObject(js).toString()).toString());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A blank 64x64 bitmap used as the picture for the three image-sharing calls.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        PnSDK.startWithAppID(activity, "10001", "key", "international", "en"); // as the game starts it: trackers from config.json
        report("startWithAppID(\"10001\", ...)");
        PnSDK.setLanguage("en");
        // langid is read back from PnSP to show what setLanguage stored.
        report("setLanguage(\"en\") -> langid " + PnSP.get("langid", ""));
        PnSDK.evtTrack(activity, "open_shop");
        report("evtTrack(\"open_shop\")");
        PnSDK.facebookFeedWithMessage(activity, "Come and play", "https://example.com/game", feed);
        // the app's onActivityResult hands the Facebook app's answer to PnSDK.onActivityResult
        PnSDK.onActivityResult(64207, Activity.RESULT_OK, new Intent().putExtra("post_id", "1_2"));
        report("facebookFeedWithMessage, then the post is made");
        PnSDK.facebookFeedWithImage(activity, picture, feed);
        // The same request code as above, this time with RESULT_CANCELED and no data.
        PnSDK.onActivityResult(64207, Activity.RESULT_CANCELED, null);
        report("facebookFeedWithImage, then the user cancels");
        PnSDK.instagramFeedWithImage(activity, picture);
        report("instagramFeedWithImage");
        PnSDK.twitterFeedWithImage(activity, "Come and play", new URL("https://example.com/game"), picture);
        report("twitterFeedWithImage");
        PnSDK.requestPermission(activity, (granted, denied) ->
                heard.add("permission listener: granted " + granted + " denied " + denied), Manifest.permission.CAMERA);
        report("requestPermission(CAMERA)");
        // Taps Continue in the explanation dialog whose texts report has just printed.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_permission_next).performClick();
        ShadowLooper.idleMainLooper();
        // Peeks at the system prompt the tap started; its intent is needed to deliver the answer
        // below.
        Intent ask = shadowOf(activity).peekNextStartedActivityForResult().intent;
        report("the user goes on: the system asks");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Names and results go back in arrays of matching order; the permission listener then
        // records the grant in heard.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        report("the user allows it");
        PnSDK.setNotification("daily", 3600, "Daily reward", "Your reward is waiting", null);
        // Prints the state of the work queued under the tag "daily".
        report("setNotification(\"daily\", in 3600 s) -> work " + work("daily"));
        PnSDK.deleteNotifications(Collections.singletonList("daily"));
        // Reading the same tag again shows what deleteNotifications did to that work.
        report("deleteNotifications([\"daily\"]) -> work " + work("daily"));
        PnSDK.showWebContent(activity, "https://example.com/news");
        report("showWebContent");
        PnSDK.openService(activity, "certification", Collections.singletonMap("from", "example"));
        report("openService(\"certification\")");
        PnSDK.storeReview(activity);
        report("storeReview");
        java.io.PrintStream err = System.err; // signed out: the SDK prints its failure to parse no account token
        // stderr goes to a null stream only for the getDistinctID call and is restored right after
        // it.
        System.setErr(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
        String id = PnSDK.getDistinctID();
        System.setErr(err);
        report("getDistinctID() -> " + id + " (signed out: the device's guid)");
    }

    private String work(String id) throws Exception {
        // get() waits on the future; the tag must have at least one work info or get(0) throws.
        return WorkManager.getInstance(activity).getWorkInfosByTag(id).get().get(0).getState().toString();
    }

    /** Prints the call, then the activities it started, toasts, the dialog, listener calls and tracker events. */
    private void report(String call) throws Exception {
        // Idles first so that whatever the call posted has run before anything is printed.
        ShadowLooper.idleMainLooper();
        System.out.println(call);
        // Drains every activity started since the last report, naming explicit ones by short class
        // name and others by action and package.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + (i.getComponent() != null ? i.getComponent().getShortClassName()
                    : i.getAction() + " " + i.getPackage()) + " " + i.getExtras());
        }
        // The toast WebView sits in a private static field of PnMessage and is read by reflection;
        // when it is null the toast checks are skipped.
        Field f = PnMessage.class.getDeclaredField("mPnWebView");
        f.setAccessible(true);
        WebView toast = (WebView) f.get(null);
        if (toast != null && lastToast == null) { // toast.html has loaded
            // No page really loads here, so onPageFinished is called by hand once; idling then
            // lets the SDK evaluate its script.
            shadowOf(toast).getWebViewClient().onPageFinished(toast, shadowOf(toast).getLastLoadedUrl());
            ShadowLooper.idleMainLooper();
        }
        String script = toast == null ? null : shadowOf(toast).getLastEvaluatedJavascript();
        if (script != null && !script.equals(lastToast)) {
            System.out.println("  toast.html: " + (lastToast = script));
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            // Only the title, the description and the next button are printed.
            for (int id : new int[]{R.id.tv_dialog_permission_title, R.id.tv_dialog_permission_description, R.id.tv_dialog_permission_next}) {
                System.out.println("  dialog text: " + ((TextView) d.findViewById(id)).getText());
            }
        }
        heard.forEach(h -> System.out.println("  " + h));
        heard.clear();
        // Clearing the log after printing keeps lines from showing up again under a later call.
        ShadowLog.getLogs().stream().filter(l -> TRACKERS.contains(l.tag)).forEach(l -> System.out.println("  " + l.tag + ": " + l.msg));
        ShadowLog.clear();
    }

    public static void main(String[] args) {
        // JUnit runs the class so that the Robolectric runner sets up the Android environment
        // before run.
        Result r = JUnitCore.runClasses(SdkExample.class);
        r.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads behind
    }
}
