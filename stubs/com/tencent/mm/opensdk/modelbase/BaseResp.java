/* Stand-in for the WeChat OpenSDK's BaseResp: WeChat's answer, read from Intent extras. */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    /** Extra of a response: the error code (int, ErrCode). */
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public int errCode;

    public abstract int getType();

    /** Reads the error code (absent: ERR_USER_CANCEL, so nothing counts as paid unless WeChat said so); subclasses read their fields. */
    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(EXTRA_ERR_CODE, ErrCode.ERR_USER_CANCEL);
    }
}
