/* Stand-in for Twitter Kit's TwitterException: an error reported by a Twitter request. */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
