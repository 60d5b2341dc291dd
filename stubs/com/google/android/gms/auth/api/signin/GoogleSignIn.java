/* Stand-in for Google Play services' GoogleSignIn: makes sign-in clients and reads the sign-in result
 * Intent (extras "id" and "email" on success, else "status", 12501 = cancelled when absent). */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final String TAG = "GoogleSignIn";
    /** Status code of a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra("id") && data.hasExtra("email")) {
            String id = data.getStringExtra("id");
            Log.d(TAG, "signed in: " + id);
            return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra("email")));
        }
        int status = data == null ? SIGN_IN_CANCELLED : data.getIntExtra("status", SIGN_IN_CANCELLED);
        Log.d(TAG, "sign-in failed, status " + status);
        return Tasks.forException(new ApiException(status));
    }
}
