/* Stand-in for the Facebook Android SDK's CallbackManagerImpl: keeps one callback per request code
 * (login, share) and routes activity results to it. */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {

    /** Request codes start at 0xface, one per feature. */
    private static final int REQUEST_CODE_BASE = 0xface;

    public enum RequestCodeOffset {
        Login(0),
        Share(1);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return REQUEST_CODE_BASE + offset;
        }
    }

    /** Handles the result of an activity started with the request code it was registered for. */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    /** A later registration for the same request code replaces the earlier one. */
    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
