package com.pn.sdk.permissions;

import java.util.List;

/**
 * Result of PnSDK.requestPermission: told once, when the request ends.
 */
public interface IRequestPermissionsListener {
    /**
     * @param granted the requested permissions the app holds
     * @param denied  the requested permissions it does not hold
     */
    void onResult(List<String> granted, List<String> denied);
}
