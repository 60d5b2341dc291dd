/* Stand-in for the WeChat OpenSDK's PayResp: WeChat Pay's answer, with the request's extData echoed. */
package com.tencent.mm.opensdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    /** Extra of the response: the extData of the pay request. */
    public static final String EXTRA_EXT_DATA = "_wxapi_payresp_extdata";

    public String extData;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        extData = bundle.getString(EXTRA_EXT_DATA);
    }
}
