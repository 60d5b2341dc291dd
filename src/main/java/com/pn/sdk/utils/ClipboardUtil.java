package com.pn.sdk.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.wrappWebview.JsUtils;

/**
 * Reads and writes plain text on the system clipboard. Both run on the UI thread (pages call in
 * from the JavaScript thread, and the clipboard is readable only from the focused app).
 */
public class ClipboardUtil {
    private static final String TAG = "PnSDK ClipboardUtil";

    public interface ClipboardCallback {
        /**
         * @param clipboardText the clipboard's text, "" when it holds none
         */
        void invoke(String clipboardText);
    }

    /**
     * Reads the clipboard's text and hands it to the callback, on the UI thread.
     */
    public static void getClipboardText(final Activity activity, final ClipboardCallback callback) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                String text = "";
                ClipboardManager clipboard = getClipboardManager(activity);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        CharSequence item = clip.getItemAt(0).coerceToText(getContext(activity));
                        if (item != null) {
                            text = item.toString();
                        }
                    }
                }
                PnLog.d(TAG, "getClipboardText: " + text);
                if (callback != null) {
                    callback.invoke(text);
                }
            }
        });
    }

    /**
     * Puts the text on the clipboard, on the UI thread.
     */
    public static void setClipboardText(final Activity activity, final String text) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = getClipboardManager(activity);
                if (clipboard == null) {
                    PnLog.e(TAG, "setClipboardText(), no ClipboardManager!");
                    return;
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
                PnLog.d(TAG, "setClipboardText: " + text);
            }
        });
    }

    private static Context getContext(Activity activity) {
        // Pages without an activity (JsApi built on a bare web view) use the application.
        return activity != null ? activity : PnApplication.mPnApplication;
    }

    private static ClipboardManager getClipboardManager(Activity activity) {
        return (ClipboardManager) getContext(activity).getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
