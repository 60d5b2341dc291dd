package com.pn.sdk.utils;

/**
 * Receives the advertising id looked up by PnUtils.initDeviceId ("" when it could not be read).
 */
public interface IDeviceIdListener {
    void onDeviceId(String deviceId);
}
