/* Stand-in for the MSA OAID SDK 1.0.x's MdidSdkHelper: no device here offers an OAID provider, so
   InitSdk answers "device not supported" and never calls the listener. */
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

import com.bun.supplier.IIdentifierListener;

public class MdidSdkHelper {

    /** Result code for a device without OAID support. */
    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        Log.d("MSA", "MdidSdkHelper.InitSdk: isGetOAID=" + isGetOAID + " -> device not supported ("
                + INIT_ERROR_DEVICE_NOSUPPORT + ")");
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
