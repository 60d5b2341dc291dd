/* Stand-in for the Facebook Android SDK's ShareContent: common base of what ShareDialog shows. */
package com.facebook.share.model;

public abstract class ShareContent {
}
