/*
 * Robolectric tests for local notifications, which are scheduled as WorkManager work tagged with
 * their notification id, and for Firebase push messages. setUp resets the SDK's statics and only
 * then installs the test WorkManager, so the reset cannot clear that WorkManager's delegate.
 * Bridge calls go through a JsApi bound to a bare PnWebView. The helpers read back work by tag and
 * return "STATE delayMs" from its WorkSpec, and read posted notifications from the shadow
 * NotificationManager.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.api.Api;
import com.pn.sdk.firebase.PnFirebaseMessagingService;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Local notifications (PnSDK / JsApi setNotification, PnWorker) and push (Firebase messaging). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    /**
     * The test WorkManager, which can list work by tag and start work before its delay ends.
     */
    private WorkManagerImpl work;
    private PnWebView page;
    /**
     * The bridge has no fragment, so its answers appear only as scripts evaluated in the page.
     */
    private JsApi js;

    @Before
    public void setUp() throws Exception {
        // Must come before TestWorkManager.init, because reset sets WorkManagerImpl's delegate to
        // null.
        Pages.reset();
        app = RuntimeEnvironment.getApplication();
        work = TestWorkManager.init(app);
        page = new PnWebView(app);
        js = new JsApi(page, null);
    }

    private void send(JSONObject request) {
        // The request goes in as a string, the way a page sends it. The looper is then idled so
        // posted work runs before any assertion.
        js.Method(request.toString());
        ShadowLooper.idleMainLooper();
    }

    private List<WorkInfo> tagged(String id) throws Exception {
        // Blocks on the future until WorkManager's query completes.
        return work.getWorkInfosByTag(id).get();
    }

    /** State and delay (ms) of the only work of that id. */
    private String enqueued(String id) throws Exception {
        List<WorkInfo> infos = tagged(id);
        assertEquals(1, infos.size());
        // The WorkSpec is read because WorkInfo does not expose the input data or the initial
        // delay.
        WorkSpec spec = work.getWorkDatabase().workSpecDao().getWorkSpec(infos.get(0).getId().toString());
        assertEquals(id + " title", spec.input.getString("title"));
        assertEquals(id + " body", spec.input.getString("message"));
        // For example, "ENQUEUED 90000" for a 90 s notification.
        return infos.get(0).getState() + " " + spec.initialDelay;
    }

    private static long minutes(String stateAndDelay) {
        // Rounding to whole minutes absorbs the milliseconds between now and scheduling, so
        // 3,599,987 ms gives 59.9998, which rounds to 60.
        return Math.round(Long.parseLong(stateAndDelay.split(" ")[1]) / 60000.0);
    }

    private Notification onlyNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String format(long millis) {
        // Same pattern as the page's datetime field, in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    @Test
    public void notificationsInTheFutureAreEnqueuedAndPastOnesAreNot() throws Exception {
        long now = System.currentTimeMillis();
        // A seconds delay of 90 becomes an initialDelay of 90000 ms.
        PnSDK.setNotification("seconds", 90, "seconds title", "seconds body", null);
        PnSDK.setNotification("date", new Date(now + 3_600_000), "date title", "date body", null);
        // A date in the past is not enqueued at all, as the assertions below show.
        PnSDK.setNotification("oldDate", new Date(now - 60_000), "oldDate title", "oldDate body", null);
        // The page form gives an absolute datetime two hours ahead, which means 120 minutes.
        send(new JSONObject().put("method", "setNotification").put("notification_id", "page")
                .put("datetime", format(now + 7_200_000)).put("title", "page title").put("body", "page body"));
        // A past datetime from the page is also dropped.
        send(new JSONObject().put("method", "setNotification").put("notification_id", "oldPage")
                .put("datetime", format(now - 60_000)).put("title", "t").put("body", "b"));

        assertEquals("ENQUEUED 90000", enqueued("seconds"));
        assertEquals(60, minutes(enqueued("date")));
        assertEquals(120, minutes(enqueued("page")));
        assertTrue(tagged("oldDate").isEmpty());
        assertTrue(tagged("oldPage").isEmpty());
    }

    @Test
    public void deleteNotificationsByIdsThenAll() throws Exception {
        for (String id : Arrays.asList("a", "b", "c")) {
            // Three notifications with 600 s delays, cancelled one by one below.
            PnSDK.setNotification(id, 600, id + " title", id + " body", null);
        }
        PnSDK.deleteNotifications(Collections.singletonList("a"));
        // The bridge takes the ids as a JSON array encoded in a string.
        send(new JSONObject().put("method", "deleteNotifications").put("notification_ids", "[\"b\"]"));
        assertEquals(WorkInfo.State.CANCELLED, tagged("a").get(0).getState());
        assertEquals(WorkInfo.State.CANCELLED, tagged("b").get(0).getState());
        assertEquals("ENQUEUED 600000", enqueued("c"));

        // Without notification_ids, every remaining notification is cancelled.
        send(new JSONObject().put("method", "deleteNotifications"));
        assertEquals(WorkInfo.State.CANCELLED, tagged("c").get(0).getState());
    }

    @Test
    public void dueWorkPostsTheNotificationThatOpensTheGame() throws Exception {
        PnSDK.setNotification("due", 60, "due title", "due body", null);
        // Runs the work at once, whatever its delay.
        work.startWork(tagged("due").get(0).getId().toString()); // its time has come
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.SUCCEEDED, tagged("due").get(0).getState());
        Notification n = onlyNotification();
        assertEquals("due title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("due body", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("main.MainActivity", open.getComponent().getClassName());
        // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new one.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A tap on one notification leaves the next one's tap working.
        PnSDK.setNotification("next", 60, "next title", "next body", null);
        work.startWork(tagged("next").get(0).getId().toString());
        ShadowLooper.idleMainLooper();
        // PendingIntent.send throws CanceledException if the intent has been cancelled, so these
        // two sends check that both taps stay usable.
        n.contentIntent.send();
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
        all.get(1).contentIntent.send();
    }

    @Test
    public void pushMessagesAreShownOnChannelPnsdkWithTheirImage() throws Exception {
        // An 8×8 PNG served from a local server bound to port 0, which picks any free port.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        images.start();
        PnFirebaseMessagingService service = Robolectric.setupService(PnFirebaseMessagingService.class);
        try {
            service.onMessageReceived(new RemoteMessage.Builder("sender").setNotification("Event", "Starts now",
                    "http://127.0.0.1:" + images.getAddress().getPort() + "/pic.png").build());
        } finally {
            // The large icon is asserted after the server stops, so the image must be fetched
            // within onMessageReceived.
            images.stop(0);
        }
        Notification n = onlyNotification();
        assertEquals("pnsdk", n.getChannelId());
        assertEquals("Event", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts now", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        assertEquals("main.MainActivity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        service.onMessageReceived(new RemoteMessage.Builder("sender").build()); // data only: nothing shown
        // Without an image url the notification is still shown, with no large icon, which makes
        // two in total.
        service.onMessageReceived(new RemoteMessage.Builder("sender").setNotification("Plain", "text", null).build());
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, all.size());
        assertNull(all.get(1).getLargeIcon());
    }

    @Test
    public void tokensAreStoredAndPagesSeeTheNotificationSwitch() throws Exception {
        // onNewToken stores the pushed token, which getFirebaseToken then returns.
        Robolectric.setupService(PnFirebaseMessagingService.class).onNewToken("pushed-token");
        assertEquals("pushed-token", PnUtils.getFirebaseToken());
        // This replaces the stored token with the one Firebase's instance id reports.
        Api.getInstance().checkNewestFirebaseToken();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, PnUtils.getFirebaseToken());

        // With notifications switched off, params must report fcmenabled as false.
        shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        send(new JSONObject().put("method", "params").put("promiseId", "p1"));
        // Strips the resolvePromise wrapper by hand, because Pages.answer needs a fragment.
        JSONObject params = new JSONObject(shadowOf(page).getLastEvaluatedJavascript()
                .replaceFirst("^javascript:PnSDK.resolvePromise\\(", "").replaceFirst("\\)$", "")).getJSONObject("result");
        assertFalse(params.getBoolean("fcmenabled"));
        assertEquals(token, params.getString("fcmToken"));

        // fcm opens the system's notification settings for this package.
        send(new JSONObject().put("method", "fcm"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
