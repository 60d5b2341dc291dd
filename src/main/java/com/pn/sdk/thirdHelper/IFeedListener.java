package com.pn.sdk.thirdHelper;

/**
 * Result of a share (feed).
 */
public interface IFeedListener {
    /**
     * @param error null when the share succeeded, otherwise "cancel" or "error"
     */
    void onError(String error);
}
