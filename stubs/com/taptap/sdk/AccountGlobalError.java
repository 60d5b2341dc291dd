/* Stand-in for the TapTap login SDK's AccountGlobalError: a sign-in error, serialised to JSON. */
package com.taptap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountGlobalError {

    private final String error;

    public AccountGlobalError(String error) {
        this.error = error;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
