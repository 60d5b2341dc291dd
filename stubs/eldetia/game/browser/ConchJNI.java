/* Stand-in for the game engine's ConchJNI: the engine hands each script to its JavaScript VM; this
 * stand-in logs the script and keeps it in SCRIPTS, in the order received, so the start command and
 * the tests can read what reached the engine. */
package eldetia.game.browser;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConchJNI {

    private static final String LOG_TAG = "ConchJNI";

    /**
     * Every script given to RunJS, oldest first. Synchronized, since scripts may come from any thread.
     */
    public static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

    public static void RunJS(String script) {
        Log.i(LOG_TAG, "RunJS: " + script);
        SCRIPTS.add(script);
    }
}
