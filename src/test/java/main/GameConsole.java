package main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import eldetia.game.browser.ConchJNI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: starts the application and MainActivity under Robolectric and plays the game's
 * JavaScript. Each input line `<JSBridge method> [argument]` (standard input, or the file named by the
 * first argument) calls that JSBridge method; then every script that reached the engine and every
 * toast, dialog and activity start that followed is printed. Not a test (surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
public class GameConsole {

    /** The file named by main's first argument; a system property, as Robolectric loads this class anew. */
    private static final String FILE = "main.GameConsole.file";

    private Application app;
    private int scripts;
    private int toasts;
    private final List<Dialog> dialogs = new ArrayList<>();
    private final List<Dialog> dismissed = new ArrayList<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at start; Robolectric leaves that to us (WorkManager).
        Robolectric.setupContentProvider(InitializationProvider.class, "eldetia.game.androidx-startup");
        Robolectric.buildActivity(MainActivity.class).setup();
        settle(Duration.ofSeconds(2)); // the update check runs on a background thread
        report();
        String file = System.getProperty(FILE);
        try (BufferedReader in = file != null ? Files.newBufferedReader(Paths.get(file))
                : new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    continue;
                }
                try { // a failure in the call, or in what it posted to the UI thread
                    call(parts[0], parts.length > 1 ? parts[1] : null);
                    settle(Duration.ofMillis(300));
                } catch (Exception e) {
                    System.out.println("error: " + line.trim() + ": " + (e.getCause() != null ? e.getCause() : e));
                }
                report();
            }
        }
    }

    /** Calls the JSBridge static method of that name, the argument converted to its parameter type. */
    private static void call(String name, String arg) throws Exception {
        for (Method m : JSBridge.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == (arg == null ? 0 : 1)) {
                Class<?> type = arg == null ? null : m.getParameterTypes()[0];
                m.invoke(null, arg == null ? new Object[0] : new Object[] {type == double.class ? Double.parseDouble(arg)
                        : type == boolean.class ? Boolean.parseBoolean(arg) : type == JSONArray.class ? new JSONArray(arg) : arg});
                return;
            }
        }
        throw new NoSuchMethodException("JSBridge." + name + (arg == null ? "()" : "(argument)"));
    }

    /** Runs the main looper for that long, its clock kept in step with the time that passes (background threads). */
    private static void settle(Duration wait) throws InterruptedException {
        for (long n = wait.toMillis() / 50; n > 0; n--) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Prints what followed: new scripts, toasts, dialogs shown or dismissed, activities started. */
    private void report() {
        List<String> all = new ArrayList<>(ConchJNI.SCRIPTS);
        for (; scripts < all.size(); scripts++) {
            System.out.println(all.get(scripts));
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            String what = d instanceof AlertDialog ? "\"" + shadowOf((AlertDialog) d).getTitle() + "\" "
                    + shadowOf((AlertDialog) d).getMessage() : d.getClass().getSimpleName();
            if (!dialogs.contains(d) && dialogs.add(d)) {
                System.out.println("dialog: " + what);
            }
            if (!d.isShowing() && !dismissed.contains(d) && dismissed.add(d)) {
                System.out.println("dialog dismissed: " + what);
            }
        }
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, i); // Robolectric gives the latest first
        }
        for (Intent i : started) {
            System.out.println("activity: " + (i.getComponent() != null ? i.getComponent().getClassName() : i.getAction())
                    + (i.getExtras() != null ? " " + i.getExtras() : ""));
        }
    }

    public static void main(String[] argv) {
        if (argv.length > 0) {
            System.setProperty(FILE, argv[0]);
        }
        // The update check asks this machine (python3 -m http.server 8000 in a folder holding
        // eldetia.game_taiwan.json) unless -Deldetia.update.url names another server.
        if (System.getProperty("eldetia.update.url") == null) {
            System.setProperty("eldetia.update.url", "http://127.0.0.1:8000/");
        }
        Result r = JUnitCore.runClasses(GameConsole.class);
        for (Failure f : r.getFailures()) {
            System.out.println("FAILED: " + f.getTrace());
        }
        // Robolectric leaves non-daemon threads behind: exit explicitly, as JUnitCore.main does.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
