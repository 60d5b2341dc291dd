package eldetia.game.browser.a;

import android.graphics.Bitmap;
import android.view.Surface;

/**
 * A video render target as the engine sees it (implemented by j).
 */
public interface a_2 {
    /** dispose */
    void a();

    void a(int value);

    /** adds a listener told when the render target exists */
    void a(b listener);

    void b(int value);

    /** whether a frame arrived since the last c() */
    boolean b();

    /** the current frame */
    Bitmap c();

    /** sets the width */
    void c(int width);

    /** the surface that frames are drawn into */
    Surface d();

    /** sets the height */
    void d(int height);
}
