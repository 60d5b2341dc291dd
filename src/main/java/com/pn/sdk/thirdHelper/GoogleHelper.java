/*
 * Runs Google Sign-In with the games sign-in defaults plus email and id, using static state: a
 * lazily built client and the listener of the latest sign-in. signIn stores the listener and
 * starts the sign-in activity with RC_SIGN_IN. The host activity must then pass its result to
 * onActivityResult, which turns the returned account or failure into one onLoginResult call.
 * signOut reuses or builds the same client and only logs the outcome.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pn.sdk.utils.PnLog;

public class GoogleHelper {

    private static final String TAG = "PnSDK GoogleHelper";
    /**
     * Built from the application context on first use by signIn or signOut, then kept for the life
     * of the process.
     */
    private static GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code used to start sign-in. onActivityResult ignores results that carry any other
     * code.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Holds only the listener from the most recent signIn. A second signIn before the first result
     * arrives replaces it, so the earlier listener is never called.
     */
    private static ILoginListener loginListener;

    private static void initGoogleSignInClient(Activity ctx) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestEmail()
                .requestId()
                .build();
        // Using the application context keeps the cached static client from holding a reference to
        // the activity.
        mGoogleSignInClient = GoogleSignIn.getClient(ctx.getApplicationContext(), gso);
    }

    public static void signIn(Activity ctx, @NonNull final ILoginListener listener) {
        PnLog.d(TAG, "GooglHelper-->login");
        if (mGoogleSignInClient == null) {
            initGoogleSignInClient(ctx);
        }
        // Stored before the activity starts, so the listener is in place when the result comes
        // back.
        loginListener = listener;

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ctx.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static void signOut(Activity activity) {
        if (mGoogleSignInClient == null) {
            initGoogleSignInClient(activity);
        }
        // Completion is bound to the activity and is only logged; the caller receives no result.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        PnLog.d(TAG, "Google signOut+++++" + task.isSuccessful());
                    }
                });
    }

    /**
     * google 登陆回调处理
     *
     * @param requestCode
     * @param data
     */
    public static void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "requestCode:" + requestCode);
        if (requestCode != RC_SIGN_IN) {
            PnLog.d("not google login return");
            return;
        }
        // A sign-in result that arrives with no listener stored in this process is dropped.
        if (loginListener == null) {
            PnLog.e(TAG, "loginListener is null, return!");
            return;
        }
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Google Sign In was successful ");
                    // getResult is reached only after isSuccessful, so it yields the account. Any
                    // exception it throws is still caught below.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    String openid = account.getId();
                    String email = account.getEmail();
                    // Success requires a non-empty account id, which is reported as the openid.
                    // The email is only logged.
                    if (!TextUtils.isEmpty(openid)) {
                        loginListener.onLoginResult(true, openid, "");
                    } else {
                        loginListener.onLoginResult(false, "", "Google登录获取openid失败！");
                    }

                    PnLog.d(TAG, "GoogleHelper--------personId:" + openid);
                    PnLog.d(TAG, "GoogleHelper--------email:" + email);
                } else {
                    PnLog.e(TAG, "task is failed! Google sign in failed ");
                    Exception exception = task.getException();
                    if (exception != null) {
                        PnLog.e(TAG, "task is failed! Google sign in failed toString: " + exception.toString());

                        String msg = exception.getMessage();
                        // A message of exactly "4: " or "4:" gets a suffix appended; for example,
                        // "4: " becomes "4: Play Game Service unavailable". All other messages
                        // pass through unchanged.
                        if (!TextUtils.isEmpty(msg) && (msg.equals("4: ") || msg.equals("4:"))) {
                            PnLog.d(TAG, "exception.getMessage() is  4: ");
                            loginListener.onLoginResult(false, "", exception.getMessage()+"Play Game Service unavailable");
                        } else {
                            loginListener.onLoginResult(false, "", exception.getMessage());
                        }

                    } else {
                        PnLog.e(TAG, "task is failed! Google sign in failed exception is null! ");
                        loginListener.onLoginResult(false, "", "Google登录发生未知异常.");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Google sign in failed");
                if (e != null) {
                    loginListener.onLoginResult(false, "", e.getMessage());
                } else {
                    loginListener.onLoginResult(false, "", "Google登录发生未知异常！");
                }
            }
        }
    }

}
