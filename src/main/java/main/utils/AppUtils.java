package main.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * app工具
 */
public final class AppUtils {
    /**
     * Only static helpers here, so the class is never instantiated.
     */
    private AppUtils() {
    }

    /**
     * 查找SurfaceView
     * @param rootView rootView
     * @return SurfaceView
     */
    public static SurfaceView findSurfaceView(ViewGroup rootView) {
        // Scans direct children only, so a SurfaceView nested deeper is not found. Returns the
        // first match, or null when there is none.
        for (int i = 0, childCount = rootView.getChildCount(); i < childCount; i++) {
            View child = rootView.getChildAt(i);
            if (child instanceof SurfaceView) {
                return (SurfaceView) child;
            }
        }
        return null;
    }

    /**
     * 隐藏全屏导航栏
     */
    public static void hideNavigationBar(Activity activity) {
        // A failure is reported to Sentry instead of being thrown, so the caller carries on with
        // the bars still visible.
        try {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    /**
     * 调节屏幕亮度
     * @param activity Activity
     * @param screenBrightness screenBrightness
     */
    public static void screenBrightness(Activity activity, float screenBrightness) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // This override applies to this window only. Values run from 0 to 1, and a negative value
        // falls back to the user's setting.
        layoutParams.screenBrightness = screenBrightness;
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * set keepScreenOn
     * @param activity Activity
     * @param on boolean
     */
    public static void screenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 刷新率
     * @param activity activity
     * @param frameRate frameRate
     * @param surfaceView surfaceView
     */
    public static void setDisplayModeId(Activity activity, int frameRate, SurfaceView surfaceView) {
        // On API 30 and up, the call goes to DeviceUtils with the surface. On API 23 to 29, the
        // display's mode of the current size with that refresh rate is preferred (none: no
        // change). Below 23 nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DeviceUtils.setFrameRate(activity, surfaceView, frameRate);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            for (Display.Mode mode : display.getSupportedModes()) {
                if (Math.round(mode.getRefreshRate()) == frameRate
                        && mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                    params.preferredDisplayModeId = mode.getModeId();
                }
            }
            activity.getWindow().setAttributes(params);
        }
    }

    /**
     * 重启app
     * @param context context
     * @param activity activity
     */
    public static void restart(Context context, Class<?> activity) {
        // 跳转为启动activity
        Intent intent = new Intent(context, activity);
        // 设置启动参数
        Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
        // restart activity
        context.startActivity(mainIntent);

        // 杀死进程
        System.exit(0);
    }

    /**
     * 显示对话框
     * @param context 上下文
     * @param activity 重启的Activity
     * @param title 标题
     * @param content 内容
     * @param button 按钮名称
     */
    @SuppressWarnings({"DataFlowIssue"})
    public static void showRestartDialog(Context context, Class<?> activity, String title, String content, String button) {
        // A null or empty title, content or button text falls back to a string resource looked up
        // by name.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (StringUtils.isNotEmpty(title)) {
            builder.setTitle(title);
        } else {
            builder.setTitle(ResUtils.getStringId(context, "game_update_title"));
        }

        if (StringUtils.isNotEmpty(content)) {
            builder.setMessage(content);
        } else {
            builder.setMessage(ResUtils.getStringId(context, "game_update_content"));
        }

        if (StringUtils.isNotEmpty(button)) {
            // The button dismisses the dialog and then calls restart, which ends the process. Back
            // can still close the dialog without restarting, because cancelable is left on.
            builder.setPositiveButton(button, (dialog, id) -> {
                dialog.dismiss();
                restart(context, activity);
            });
        } else {
            builder.setPositiveButton(ResUtils.getStringId(context, "game_update_button"), (dialog, id) -> {
                dialog.dismiss();
                restart(context, activity);
            });
        }

        builder.show();
    }
}
