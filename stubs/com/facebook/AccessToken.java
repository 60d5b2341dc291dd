/* Stand-in for the Facebook Android SDK's AccessToken: the signed-in user's token, kept as the current
 * one after a login result carrying the user id. */
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /** The login result gives no expiry, so a stand-in token does not expire. */
    public boolean isExpired() {
        return false;
    }

    public String getUserId() {
        return userId;
    }
}
