package com.pn.sdk.thirdHelper;

/**
 * Result of a sign-in with a provider (Google, Facebook, WeChat, TapTap, Ali one-click login).
 */
public interface ILoginListener {
    /**
     * @param success whether the provider signed the user in
     * @param openid  the provider's user id or token (on failure it may carry error text)
     * @param msg     extra data or an error message
     */
    void onLoginResult(boolean success, String openid, String msg);
}
