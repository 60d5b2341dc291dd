package com.pn.sdk.wrappWebview;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI thread.
 */
public class JsUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts the runnable to the main thread's queue, also when called on the main thread, so
     * runnables run one after the other in the order they were posted. A Thread passed here
     * (e.g. CallJsThread) is only run, never started.
     */
    public static void executeMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
