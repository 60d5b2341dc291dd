/*
 * Copies frames from a TextureView into one reusable ARGB_8888 bitmap and hands out a Surface that
 * wraps the view's SurfaceTexture. Once that texture becomes available, the Surface is built, the
 * readable flag is raised and every listener registered so far is called back. The bitmap starts
 * at the display's pixel size and is rebuilt only when the width or height setter changes a
 * dimension. The flag is raised on each texture update and cleared on each read, so b() tells
 * whether a frame has arrived since the last c(). Work on the view is posted to the Activity's UI
 * thread.
 */
package eldetia.game.browser.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public final class j implements TextureView.SurfaceTextureListener, a_2 {
    Context d;
    TextureView b;
    Surface c;
    Bitmap g;
    private ArrayList<b> a = new ArrayList<>();
    AbsoluteLayout e = null;
    int h;
    int i;
    // set whenever the texture has a frame that can be read
    private boolean f;

    /**
     * The context must be an Activity because it is cast to call runOnUiThread. The first bitmap
     * matches the display, for example 1080 by 2340 pixels.
     */
    public j(Context context, AbsoluteLayout layout) {
        this.d = context;
        this.e = layout;
        f = false;
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        h = metrics.widthPixels;
        i = metrics.heightPixels;
        g = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        ((Activity)context).runOnUiThread(new k(this, this));
    }

    @Override
    public void a() {
        Log.i("LayaVideo", "[Debug][Video] dispose");
        ((Activity)d).runOnUiThread(new l(this));
    }

    @Override
    public void a(int value) {
    }

    @Override
    public void a(b listener) {
        a.add(listener);
    }

    @Override
    public void b(int value) {
    }

    @Override
    public boolean b() {
        return f;
    }

    @Override
    public Bitmap c() {
        // Clearing the flag before the copy means that only updates arriving after this read mark
        // a new frame.
        f = false;
        // getBitmap(Bitmap) draws the view's content into the existing bitmap, so no new bitmap is
        // allocated per frame.
        b.getBitmap(g);
        return g;
    }

    @Override
    public void c(int width) {
        // The bitmap is rebuilt only when the width changes. For example, going from 1080 to 720
        // creates a 720 by i bitmap, and setting 720 again does nothing.
        if (h != width) {
            h = width;
            g = Bitmap.createBitmap(h, i, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    public Surface d() {
        // Stays null until the SurfaceTexture is available.
        return c;
    }

    @Override
    public void d(int height) {
        if (i != height) {
            i = height;
            g = Bitmap.createBitmap(h, i, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.c = new Surface(surface);
        f = true;
        // Listeners registered after this point get no call back for this surface.
        for (int index = 0; index < a.size(); ++index) {
            a.get(index).onRenderTargetCreated();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells the framework not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        f = true;
    }
}
