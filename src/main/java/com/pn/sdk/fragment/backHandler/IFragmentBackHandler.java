package com.pn.sdk.fragment.backHandler;

/**
 * A fragment that wants to handle the Back key itself.
 */
public interface IFragmentBackHandler {
    /**
     * @return true when the fragment handled the press, false to let it go on
     */
    boolean onBackPressed();
}
