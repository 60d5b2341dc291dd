/* Stand-in for the WeChat OpenSDK's PayReq: a WeChat Pay request. */
package com.tencent.mm.opensdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Unlike the WeChat OpenSDK's PayReq, this stub has no checkArgs, so an empty appId, prepayId,
 * nonceStr or sign is not caught before sending.
 */
public class PayReq extends BaseReq {

    public static final String EXTRA_APP_ID = "_wxapi_payreq_appid";
    public static final String EXTRA_PARTNER_ID = "_wxapi_payreq_partnerid";
    public static final String EXTRA_PREPAY_ID = "_wxapi_payreq_prepayid";
    public static final String EXTRA_PACKAGE_VALUE = "_wxapi_payreq_packagevalue";
    public static final String EXTRA_NONCE_STR = "_wxapi_payreq_noncestr";
    public static final String EXTRA_TIME_STAMP = "_wxapi_payreq_timestamp";
    public static final String EXTRA_SIGN = "_wxapi_payreq_sign";
    public static final String EXTRA_EXT_DATA = "_wxapi_payreq_extdata";

    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    public String extData;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString(EXTRA_APP_ID, appId);
        bundle.putString(EXTRA_PARTNER_ID, partnerId);
        bundle.putString(EXTRA_PREPAY_ID, prepayId);
        bundle.putString(EXTRA_PACKAGE_VALUE, packageValue);
        bundle.putString(EXTRA_NONCE_STR, nonceStr);
        bundle.putString(EXTRA_TIME_STAMP, timeStamp);
        bundle.putString(EXTRA_SIGN, sign);
        bundle.putString(EXTRA_EXT_DATA, extData);
    }
}
