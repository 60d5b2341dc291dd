/* Stand-in for the Facebook Android SDK's LoginManager: asks the Facebook app to sign in by starting
 * it for a result, and turns that result (through CallbackManager.onActivityResult) into the current
 * AccessToken/Profile and a FacebookCallback<LoginResult> call. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final String TAG = "LoginManager";

    /** Action of the sign-in request sent to the Facebook app. */
    public static final String ACTION_LOGIN = "com.facebook.katana.LOGIN";
    /** Extra of the request: ArrayList<String> of the asked read permissions. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Extra of a RESULT_OK result: the signed-in user's id. */
    public static final String EXTRA_USER_ID = "user_id";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login, callback, data -> {
            String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
            if (userId == null) {
                throw new FacebookException("login result carries no " + EXTRA_USER_ID);
            }
            AccessToken token = new AccessToken(userId);
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(userId));
            return new LoginResult(token);
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        Log.d(TAG, "logInWithReadPermissions " + permissions);
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        Log.d(TAG, "logOut");
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

}
