package com.pn.sdk.fragment;

/**
 * 客服 webview (navigate.html): the page gets type, name and extra.
 */
public class PnServiceFragment extends PnNavigateFragment {

    /**
     * The Android Fragment class constructor
     */
    public PnServiceFragment() {
        super();
    }

    @Override
    protected String[] entryKeys() {
        return new String[]{"type", "name", "extra"};
    }
}
