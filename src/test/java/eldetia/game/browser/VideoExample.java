package eldetia.game.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.widget.AbsoluteLayout;

import eldetia.game.browser.a.j;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine's part for the video render target: creates eldetia.game.browser.a.j as the engine does,
 *  lets Android hand it a surface and frames, and prints what each call gave.
 *  A Robolectric program, not a test: mvn -q test-compile exec:java -Dexec.mainClass=eldetia.game.browser.VideoExample */
@RunWith(RobolectricTestRunner.class)
public class VideoExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AbsoluteLayout layout = new AbsoluteLayout(activity);
        j video = new j(activity, layout);
        idle(); // j adds its TextureView on the UI thread
        TextureView view = (TextureView) layout.getChildAt(0);
        System.out.println("new j(activity, layout): layout holds " + layout.getChildCount() + " view, "
                + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        video.a(() -> System.out.println("listener: onRenderTargetCreated"));
        System.out.println("listener added; b() = " + video.b());
        // Android tells the TextureView's listener that its surface exists, then that a frame came
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 32);
        System.out.println("surface available: d() is " + (video.d() != null ? "a Surface" : null) + ", b() = " + video.b());
        Bitmap frame = video.c();
        System.out.println("c() = " + size(frame) + " frame; b() = " + video.b());
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(0));
        System.out.println("a frame arrives: b() = " + video.b());
        video.c(640);
        video.d(360);
        System.out.println("c(640), d(360), then c() = " + size(video.c()) + " frame; b() = " + video.b());
        video.a();
        idle();
        System.out.println("a() disposes: layout holds " + layout.getChildCount() + " views");
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void main(String[] argv) {
        Result r = JUnitCore.runClasses(VideoExample.class);
        r.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        // Robolectric leaves non-daemon threads behind: exit explicitly, as JUnitCore.main does.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
