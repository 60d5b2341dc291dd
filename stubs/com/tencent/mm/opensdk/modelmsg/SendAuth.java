/* Stand-in for the WeChat OpenSDK's SendAuth: the sign-in (auth) request and its response. */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Req writes scope and state into the Bundle after the command type; Resp reads back the auth code
 * and the echoed state, each null when WeChat left it out.
 */
public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public static final String EXTRA_SCOPE = "_wxapi_sendauth_req_scope";
        public static final String EXTRA_STATE = "_wxapi_sendauth_req_state";

        public String scope;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString(EXTRA_SCOPE, scope);
            bundle.putString(EXTRA_STATE, state);
        }
    }

    public static class Resp extends BaseResp {
        /** Extra of the response: the auth code. */
        public static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";
        /** Extra of the response: the state the request carried. */
        public static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";

        public String code;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString(EXTRA_CODE);
            state = bundle.getString(EXTRA_STATE);
        }
    }
}
