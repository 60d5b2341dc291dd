/* Stand-in for the WeChat OpenSDK's ConstantsAPI: command types, plus how the stand-in talks to the
 * WeChat app (com.tencent.mm): requests go out as an Intent with ACTION_REQ and the request's fields as
 * extras; WeChat answers by starting the app's entry activity with the response's fields as extras. */
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {

    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_PAY_BY_WX = 5;

    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_REQ = "com.tencent.mm.opensdk.ACTION_REQ";
    /** Extra of a request: the registered app id. */
    public static final String EXTRA_APP_ID = "_wxapi_app_id";
    /** Extra of a request and of a response: the command type (int). */
    public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";

    private ConstantsAPI() {
    }
}
