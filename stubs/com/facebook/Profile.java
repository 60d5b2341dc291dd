/* Stand-in for the Facebook Android SDK's Profile: the signed-in user's profile (its id), set by a
 * successful login. */
package com.facebook;

public class Profile {

    private static Profile currentProfile;

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }
}
