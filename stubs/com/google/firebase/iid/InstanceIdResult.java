/* Stand-in for Firebase Instance ID's InstanceIdResult: the app instance's messaging token. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
