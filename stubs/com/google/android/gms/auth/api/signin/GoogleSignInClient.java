/* Stand-in for Google Play services' GoogleSignInClient: builds the sign-in request Intent that the
 * caller starts for result; the Google app answering it returns the account in the result Intent. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String TAG = "GoogleSignInClient";
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("requestEmail", options.requestEmail);
        intent.putExtra("requestId", options.requestId);
        return intent;
    }

    public Task<Void> signOut() {
        Log.d(TAG, "signOut");
        return Tasks.forResult(null);
    }
}
