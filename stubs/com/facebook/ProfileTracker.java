/* Stand-in for the Facebook Android SDK's ProfileTracker: only used as a field type by the project. */
package com.facebook;

public abstract class ProfileTracker {
}
