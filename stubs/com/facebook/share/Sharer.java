/* Stand-in for the Facebook Android SDK's Sharer: holds the Result type of a share. */
package com.facebook.share;

public interface Sharer {

    /** Outcome of a successful share: the id of the post the Facebook app reported. */
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
