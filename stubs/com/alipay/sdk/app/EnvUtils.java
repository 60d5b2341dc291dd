/* Stand-in for the Alipay SDK's EnvUtils: records which Alipay environment (sandbox) payments use. */
package com.alipay.sdk.app;

import android.util.Log;

public class EnvUtils {

    public enum EnvEnum {
        SANDBOX
    }

    private static EnvEnum env;

    public static void setEnv(EnvEnum envEnum) {
        env = envEnum;
        Log.d("Alipay", "EnvUtils.setEnv: " + envEnum);
    }

    /** The environment set with setEnv, or null for the default (online) one. */
    static EnvEnum getEnv() {
        return env;
    }
}
