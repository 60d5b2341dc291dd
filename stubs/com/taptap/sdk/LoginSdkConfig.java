/* Stand-in for the TapTap login SDK's LoginSdkConfig: login options (the project uses the defaults). */
package com.taptap.sdk;

public class LoginSdkConfig {
}
