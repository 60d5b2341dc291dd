/* Stand-in for Twitter Kit's TwitterSession: a signed-in user (id and screen name). */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final long userId;
    private final String userName;

    public TwitterSession(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    /** A session is identified by its user's id. */
    public long getId() {
        return userId;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
