/*
 * Follows PnSDK.signIn from the game's activity to the login screen. The intent it starts is fed
 * into a real PnMainActivity, and the main looper is drained so the fragment shows. The test then
 * checks that PnLoginFragment fills R.id.frameLayout, with its PnWebView on main.html and a JsApi
 * bridge named PnSDKNative.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInScreenTest {

    @Before
    public void setUp() throws Exception {
        Pages.reset();
    }

    @Test
    public void signInOpensTheLoginPageWithTheBridge() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // signIn starts the screen rather than showing it in the game's activity, so the next
        // started intent names PnMainActivity.
        PnSDK.signIn(game);

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PnMainActivity.class.getName(), started.getComponent().getClassName());

        PnMainActivity screen = Robolectric.buildActivity(PnMainActivity.class, started).setup().get();
        // Fragment transactions commit on the main looper, so without idling the lookup below may
        // find nothing.
        ShadowLooper.idleMainLooper();
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(shown instanceof PnLoginFragment);

        PnWebView web = ((BaseFragment) shown).getPnWebview();
        assertEquals("file:///android_asset/pnsdk/ui/pages/main.html", shadowOf(web).getLastLoadedUrl());
        // PnSDKNative is the name page scripts use to reach the JsApi object.
        assertTrue(shadowOf(web).getJavascriptInterface("PnSDKNative") instanceof JsApi);
    }
}
