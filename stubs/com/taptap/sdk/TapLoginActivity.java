/* Stand-in for the TapTap login SDK's own sign-in screen: as the real SDK, it receives the TapTap app's
 * answer itself. This activity starts the TapTap app (com.taptap) for a result, hands that result to
 * the callback registered with TapLoginHelper and finishes: RESULT_OK with the token's fields as
 * extras is a sign-in, RESULT_CANCELED a cancel, an "error" extra an error. */
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class TapLoginActivity extends Activity {

    private static final String TAG = "TapLoginActivity";

    /** Extras of a RESULT_OK answer: the token's fields. */
    public static final String EXTRA_KID = "kid";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_TOKEN_TYPE = "token_type";
    public static final String EXTRA_MAC_KEY = "mac_key";
    public static final String EXTRA_MAC_ALGORITHM = "mac_algorithm";
    /** Extra of a failed answer: the error message. */
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // The request carries what startTapLogin put in: the client id and the permissions.
            Intent login = new Intent(TapLoginHelper.ACTION_LOGIN);
            login.setPackage(TapLoginHelper.TAPTAP_PACKAGE);
            login.putExtras(getIntent());
            startActivityForResult(login, TapLoginHelper.REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TapLoginHelper.REQUEST_CODE) {
            return;
        }
        TapLoginHelper.TapLoginResultCallback callback = TapLoginHelper.getLoginCallback();
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        Log.d(TAG, "login result " + resultCode + " error=" + error + " token=" + (token != null));
        if (callback == null) {
            Log.d(TAG, "no login callback registered, result dropped");
        } else if (error != null) {
            callback.onLoginError(new AccountGlobalError(error));
        } else if (resultCode == RESULT_CANCELED) {
            callback.onLoginCancel();
        } else if (resultCode == RESULT_OK && token != null) {
            callback.onLoginSuccess(new AccessToken(data.getStringExtra(EXTRA_KID), token,
                    data.getStringExtra(EXTRA_TOKEN_TYPE), data.getStringExtra(EXTRA_MAC_KEY),
                    data.getStringExtra(EXTRA_MAC_ALGORITHM)));
        } else {
            callback.onLoginError(new AccountGlobalError("login result " + resultCode + " carries no " + EXTRA_ACCESS_TOKEN));
        }
        finish();
    }
}
