package com.pn.sdk;

import static com.pn.sdk.Pages.PAGES;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.WebView;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** PnApplication, the manifest's application: config, foreground pages and the anti-addiction timer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartUpTest.PageLoads.class)
public class StartUpTest {

    /** Web views the app keeps nowhere: the pages they load are noted here. */
    @Implements(WebView.class)
    public static class PageLoads extends ShadowWebView {
        static final List<String> URLS = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            URLS.add(url);
        }
    }

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        PageLoads.URLS.clear();
    }

    @Test
    public void startLoadsConfigAndTheForegroundLoadsKeepAliveInitAndEvery120sAntiAddiction() throws Exception {
        // Robolectric started the app before the reset; the system starts it again on the cleared state.
        PnApplication.tempCache.clear();
        PnSP.put("config", null);
        PnSP.put("localConfigJson", null);
        ((PnApplication) RuntimeEnvironment.getApplication()).onCreate();
        String config = PnUtils.getAssetsJson("pnsdk/config.json");
        assertEquals(config, PnApplication.tempCache.get("config"));
        assertEquals(config, PnSP.get("config", ""));
        assertEquals(config, PnSP.get("localConfigJson", ""));

        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        twoMinutes(); // no "antiaddiction" in the config
        PnSP.put("config", "{\"antiaddiction\":false}");
        twoMinutes();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        game.pause().stop(); // another screen still shows: the app stays in the foreground
        twoMinutes();
        other.pause().stop(); // the background: the timer stops
        twoMinutes();
        game.start();
        assertEquals(List.of(PAGES + "alive.html", PAGES + "init.html", PAGES + "antiaddiction.html",
                PAGES + "antiaddiction.html", PAGES + "alive.html", PAGES + "init.html"), PageLoads.URLS);
    }

    private static void twoMinutes() {
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
    }
}
