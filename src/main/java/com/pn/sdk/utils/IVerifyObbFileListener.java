package com.pn.sdk.utils;

/**
 * Result of PnUtils.verifyObbFileSize.
 */
public interface IVerifyObbFileListener {
    /**
     * @param ok      whether the expansion file has the expected size
     * @param message "Success ..." or "Error Code:..."
     */
    void onVerifyFinish(boolean ok, String message);
}
