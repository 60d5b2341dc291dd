/* Stand-in for the TapTap login SDK's AccessToken: the token of a TapTap sign-in, serialised to JSON. */
package com.taptap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the five token fields fixed at construction; toJsonString writes them under snake_case
 * keys and leaves out any field that is null.
 */
public class AccessToken {

    private final String kid;
    private final String accessToken;
    private final String tokenType;
    private final String macKey;
    private final String macAlgorithm;

    public AccessToken(String kid, String accessToken, String tokenType, String macKey, String macAlgorithm) {
        this.kid = kid;
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.macKey = macKey;
        this.macAlgorithm = macAlgorithm;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("kid", kid);
            json.put("access_token", accessToken);
            json.put("token_type", tokenType);
            json.put("mac_key", macKey);
            json.put("mac_algorithm", macAlgorithm);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
