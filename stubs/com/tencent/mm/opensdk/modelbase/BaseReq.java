/* Stand-in for the WeChat OpenSDK's BaseReq: a request to WeChat, written into Intent extras. */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

public abstract class BaseReq {

    public abstract int getType();

    /** Writes the command type; subclasses add their fields. */
    public void toBundle(Bundle bundle) {
        bundle.putInt(ConstantsAPI.EXTRA_COMMAND_TYPE, getType());
    }
}
