package main.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceView;

import androidx.annotation.RequiresApi;

/**
 * 设备工具
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * 设置刷新率 (API 30+)
     * @param activity activity
     * @param surfaceView the game's surface view
     * @param frameRate frames per second
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static void setFrameRate(Activity activity, SurfaceView surfaceView, int frameRate) {
        // A missing view, a released surface or an invalid rate is reported, not thrown.
        try {
            surfaceView.getHolder().getSurface().setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }
}
