package eldetia.game.browser.a;

import android.view.TextureView;
import android.widget.AbsoluteLayout;

/**
 * Run on the UI thread: creates j's TextureView, with the given listener, at full size in j's layout.
 */
final class k implements Runnable {
    private final j a;
    private final TextureView.SurfaceTextureListener b;

    k(j target, j listener) {
        this.a = target;
        this.b = listener;
    }

    @Override
    public void run() {
        a.b = new TextureView(a.d);
        a.b.setSurfaceTextureListener(b);
        a.e.addView(a.b, new AbsoluteLayout.LayoutParams(a.h, a.i, 0, 0));
    }
}
