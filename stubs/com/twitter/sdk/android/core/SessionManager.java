/* Stand-in for Twitter Kit's SessionManager: holds the active session. Only a completed sign-in would
 * set one, and the project routes no sign-in result back to Twitter Kit, so it stays empty. */
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }
}
