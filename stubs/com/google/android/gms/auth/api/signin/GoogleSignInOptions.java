/* Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(false, false);

    final boolean requestEmail;
    final boolean requestId;

    private GoogleSignInOptions(boolean requestEmail, boolean requestId) {
        this.requestEmail = requestEmail;
        this.requestId = requestId;
    }

    public static final class Builder {
        private boolean requestEmail;
        private boolean requestId;

        public Builder(GoogleSignInOptions options) {
            this.requestEmail = options.requestEmail;
            this.requestId = options.requestId;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestId() {
            requestId = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, requestId);
        }
    }
}
