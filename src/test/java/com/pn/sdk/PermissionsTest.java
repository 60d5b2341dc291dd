/*
 * Drives PnSDK.requestPermission under Robolectric, acting as both the system's permission prompt
 * and the user who taps the SDK's own dialogs. setUp loads English texts through JsApi's
 * "tranlates" method and then selects them, so dialog texts can be matched exactly. Each test
 * calls request, taps dialog buttons with click and answers each system prompt with answer, in the
 * order the SDK opens them. Every listener call lands in results as one "granted denied" string,
 * so a one-element list shows the listener fired exactly once.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** PnSDK.requestPermission from a plain android.app.Activity that forwards no permission result. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    private Activity game;
    /**
     * Each entry joins the two lists' toString forms with a space, e.g.
     * "[android.permission.CAMERA] []" when CAMERA is granted and nothing is denied.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        // the translations as init.html hands them over (JsApi "tranlates")
        JSONObject en = new JSONObject().put("PERMISSIONS_TITLE", "Permissions needed")
                .put("PERMISSIONS_ALERT", "The game asks for {0}").put("PERMISSIONS_TO_REQUEST", "Continue")
                .put("PERMISSIONS_RETRY_REQUEST", "Ask again").put("PERMISSIONS_REFUSE_REQUEST", "{0} was refused")
                .put("PERMISSIONS_TO_SETTING", "Open settings").put("PERMISSIONS_REFUSE_ALERT", "Allow {0} in the settings");
        // The texts go in as a JSON string of language-keyed tables under "json"; {0} marks where
        // the SDK puts the permission name, as the asserts show ("The game asks for " + CAMERA).
        new JsApi(new PnWebView(RuntimeEnvironment.getApplication()), null).Method(new JSONObject()
                .put("method", "tranlates").put("json", new JSONObject().put("en", en).toString()).toString());
        // The asserts below expect the "en" table just loaded, so that language is selected.
        PnSDK.setLanguage("en");
        // setup() takes the activity through create, start and resume, so dialogs can show on it.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void request(String... permissions) {
        PnSDK.requestPermission(game, (granted, denied) -> results.add(granted + " " + denied), permissions);
        // Idling runs whatever the SDK posted, so the explanation dialog or the listener call is
        // in place for the asserts as soon as request returns.
        ShadowLooper.idleMainLooper();
    }

    private static Dialog dialog() {
        // Fails unless the most recent dialog is still showing, so a dismissed dialog is never
        // taken for the current one.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Width of the dialog's content layout (dp = px at the default density). */
    private static int width(Dialog d) {
        // The layout parameters of the title's parent; the tests expect 280 in portrait and 400 in
        // landscape.
        return ((View) d.findViewById(R.id.tv_dialog_permission_title).getParent()).getLayoutParams().width;
    }

    private static void click(int id) {
        // Clicks in whatever dialog is showing now, then idles so the SDK's response, such as
        // starting a system prompt, has run.
        dialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The system's permission dialog the requester opened; the user answers it. */
    private void answer(String permission, boolean grant, boolean rationale) {
        // The next activity started for result must be the system prompt asking for exactly this
        // one permission, which shows that the SDK asks for one permission at a time.
        Intent ask = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Collections.singletonList(permission),
                Arrays.asList(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        if (grant) {
            // Granting in the shadow application makes later permission checks agree with the
            // result sent below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        // The rationale flag picks the follow-up after a denial: true gives the retry dialog and
        // false gives the go-to-settings dialog (see the two denial tests).
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Hands the prompt's answer back to the activity, with names and results in arrays of
        // matching order.
        shadowOf(game).receiveResult(ask, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void grantedPermissionsAreReportedWithoutAskingAgain() {
        // CAMERA is granted before the request, so the listener reports it at once with nothing
        // denied, and neither a dialog nor a system prompt appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        request(CAMERA);
        assertEquals(Collections.singletonList("[" + CAMERA + "] []"), results);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void explanationOnceThenTheSystemGrantsEach() {
        request(CAMERA, MIC);
        Dialog explanation = dialog();
        assertEquals("Permissions needed", text(explanation, R.id.tv_dialog_permission_title));
        // With CAMERA and MIC both requested, the explanation fills {0} with CAMERA alone.
        assertEquals("The game asks for " + CAMERA, text(explanation, R.id.tv_dialog_permission_description));
        assertEquals("Continue", text(explanation, R.id.tv_dialog_permission_next));
        assertEquals(game.getColor(R.color.dialog_bg),
                ((ColorDrawable) explanation.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(280, width(explanation)); // the portrait layout
        // Nothing is asked of the system until Continue is tapped.
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        click(R.id.tv_dialog_permission_next);
        assertFalse(explanation.isShowing());
        answer(CAMERA, true, false);
        // After CAMERA alone the listener has not fired; it waits until every requested permission
        // has an answer.
        assertTrue(results.isEmpty());
        // The latest dialog is still the first one, so MIC goes straight to its system prompt.
        assertEquals(explanation, ShadowDialog.getLatestDialog()); // no second explanation
        answer(MIC, true, false);
        assertEquals(Collections.singletonList("[" + CAMERA + ", " + MIC + "] []"), results);
    }

    @Test
    public void deniedThenGrantedAfterTheRetryDialog() {
        request(CAMERA);
        click(R.id.tv_dialog_permission_next);
        // Denied with rationale true: the retry dialog follows.
        answer(CAMERA, false, true);
        Dialog retry = dialog();
        // The title uses the short form "CAMERA", not the full android.permission string.
        assertEquals("CAMERA", text(retry, R.id.tv_dialog_permission_title)); // its display name
        assertEquals("CAMERA was refused", text(retry, R.id.tv_dialog_permission_description));
        assertEquals("Ask again", text(retry, R.id.tv_dialog_permission_next));
        assertTrue(results.isEmpty());

        click(R.id.tv_dialog_permission_next);
        answer(CAMERA, true, false);
        assertEquals(Collections.singletonList("[" + CAMERA + "] []"), results);
    }

    @Test
    public void deniedForGoodGoesToTheAppSettingsAndChecksOnReturn() {
        request(CAMERA, MIC);
        click(R.id.tv_dialog_permission_next);
        // Denied with rationale false: the dialog that sends the user to the settings follows.
        answer(CAMERA, false, false);
        Dialog toSettings = dialog();
        assertEquals("Allow CAMERA in the settings", text(toSettings, R.id.tv_dialog_permission_description));
        assertEquals("Open settings", text(toSettings, R.id.tv_dialog_permission_next));

        click(R.id.tv_dialog_permission_next);
        // Open settings starts the app-details settings screen for result, addressed by this
        // package's "package:" URI.
        Intent settings = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + game.getPackageName(), settings.getDataString());
        // the user allows it there; the game's onActivityResult hands the result to the SDK
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // On this return the SDK finds CAMERA granted and moves on to MIC's system prompt, which
        // answer checks next.
        PnSDK.onActivityResult(1, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // MIC is also denied without rationale, and the user comes back from the settings without
        // allowing it.
        answer(MIC, false, false);
        click(R.id.tv_dialog_permission_next);
        shadowOf(game).getNextStartedActivityForResult();
        PnSDK.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // One listener call: CAMERA granted through the settings and MIC denied.
        assertEquals(Collections.singletonList("[" + CAMERA + "] [" + MIC + "]"), results);
    }

    @Test
    @Config(qualifiers = "land")
    public void closingADialogCancelsTheRequest() {
        request(CAMERA, MIC);
        // The "land" qualifier gives the 400-wide layout.
        assertEquals(400, width(dialog())); // the landscape layout
        // Closing the explanation reports every requested permission as denied and starts no
        // system prompt.
        click(R.id.tv_dialog_permission_close);
        assertEquals(Collections.singletonList("[] [" + CAMERA + ", " + MIC + "]"), results);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }
}
