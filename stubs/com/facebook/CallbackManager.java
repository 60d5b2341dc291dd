/* Stand-in for the Facebook Android SDK's CallbackManager: hands activity results to the callback
 * registered for their request code. */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** Returns whether a callback registered for requestCode handled the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
