/*
 * Checks a handful of SDK utilities under Robolectric. PropertiesLoader reads key/value assets and
 * falls back to an empty string or to a default the caller gives. PnUtils.verifyObbFileSize
 * reports its outcome through a callback. PnHelper.getStringByLanguage picks a string resource by
 * locale code. The last test covers PnHelper's double-click timer and its toast. Each test starts
 * after Pages.reset().
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.utils.PropertiesLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Settings files, the expansion file check and PnHelper's language strings, double clicks and toasts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpersTest {

    @Before
    public void setUp() throws Exception {
        Pages.reset();
    }

    @Test
    public void propertiesComeFromOneOrSeveralAssetsWithEmptyOrDefaultWhenMissing() {
        PropertiesLoader sdk = new PropertiesLoader("pnsdk/sdk.properties");
        // A missing key yields an empty string, not null.
        assertEquals("PnSDK", sdk.getProperty("name"));
        assertEquals("", sdk.getProperty("nope"));
        assertEquals("fallback", sdk.getProperty("nope", "fallback"));

        // A missing asset does not throw, and every lookup falls back to "" or to the given
        // default.
        PropertiesLoader missing = new PropertiesLoader("pnsdk/missing.properties");
        assertEquals("", missing.getProperty("name"));
        assertEquals("fallback", missing.getProperty("name", "fallback"));

        // A key absent from the first asset is still found in a later one, so the order only
        // matters for keys both define.
        PropertiesLoader several = new PropertiesLoader("pnsdk/missing.properties", "pnsdk/sdk.properties");
        assertEquals("PnSDK", several.getProperty("name"));
    }

    @Test
    public void obbFileIsCheckedAgainstTheGivenSize() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage, where obb files live
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        // There are four checks: no file yet (expected 10), then a 10-byte file against 10, the
        // same file against 11, and finally against 0.
        long[] sizes = {10, 10, 11, 0};
        for (int i = 0; i < sizes.length; i++) {
            // The obb is written only before the second check, so the first check sees no file.
            if (i == 1) {
                File obb = new File(game.getObbDir(), "main.1." + game.getPackageName() + ".obb");
                try (FileOutputStream out = new FileOutputStream(obb)) {
                    out.write(new byte[10]);
                }
            }
            // Only the first line of each message is kept, so the codes can be compared.
            PnUtils.verifyObbFileSize(game, sizes[i], (ok, message) -> results.add(ok + " " + message.split("\n")[0]));
        }
        // The expected outcomes in order are: missing file 90002, matching size success, size
        // mismatch 90006, expected size 0 gives 90001.
        assertEquals(List.of("false Error Code:90002", "true Success, Consistent file size！",
                "false Error Code:90006", "false Error Code:90001"), results);
    }

    @Test
    public void stringsInTheLanguageAsked() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The same resource name gives a different text for each locale code, so the lookup
        // follows the language asked and not the device locale.
        assertEquals("完成", PnHelper.getStringByLanguage(game, "abc_action_mode_done", "zh_CN"));
        assertEquals("Fertig", PnHelper.getStringByLanguage(game, "abc_action_mode_done", "de"));
    }

    @Test
    public void doubleClickWithin500MsAndToastFromAnyThread() throws Exception {
        // After the reset, the first call is not a double click and an immediate second call is.
        PnHelper.initLastClickTime();
        assertFalse(PnHelper.isDoubleClick());
        assertTrue(PnHelper.isDoubleClick());
        Field last = PnHelper.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Moving the last click 600 ms back puts it past the 500 ms window, so the next call is
        // not a double click.
        last.set(null, System.currentTimeMillis() - 600);
        assertFalse(PnHelper.isDoubleClick());

        // The toast is requested from a worker thread and appears only once the main looper idles.
        Thread worker = new Thread(() -> PnHelper.showToast("Saved"));
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
