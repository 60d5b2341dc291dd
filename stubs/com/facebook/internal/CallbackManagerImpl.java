/* Stand-in for the Facebook Android SDK's CallbackManagerImpl: keeps one callback per request code
 * (login, share) and routes activity results to it. */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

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

    /** Builds the success of a RESULT_OK result from its data; a FacebookException makes it an error. */
    public interface Success<T> {
        T from(Intent data);
    }

    /** Extra of a failed result from the Facebook app: the error message. */
    public static final String EXTRA_ERROR = "error";

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    /**
     * Routes the Facebook app's answer to a request to the caller's callback: an error extra gives
     * onError, RESULT_CANCELED onCancel, RESULT_OK the success built from the data.
     */
    public <T> void registerCallback(RequestCodeOffset offset, final FacebookCallback<T> callback, final Success<T> success) {
        registerCallback(offset.toRequestCode(), (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK) {
                T result;
                try {
                    result = success.from(data);
                } catch (FacebookException e) {
                    callback.onError(e);
                    return true;
                }
                callback.onSuccess(result);
            } else {
                return false;
            }
            return true;
        });
    }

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
