/*
 * Takes a snapshot of the device as a Lombok data object. Manufacturer, model and OS release come
 * from android.os.Build, the pixel size from the activity's display metrics, and the system
 * language and device id from PnUtils.
 */
package main.model;

import android.os.Build;
import android.util.DisplayMetrics;

import com.pn.sdk.utils.PnUtils;

import lombok.Data;
import lombok.ToString;

import main.MainActivity;

/**
 * 设备信息
 */
@Data
@ToString
public class DeviceInfo {
    /**
     * 生产厂商
     */
    private String manufacturer;
    /**
     * 型号
     */
    private String model;
    /**
     * 系统版本
     */
    private String osVersion;
    /**
     * 屏幕宽度(像素)
     */
    private int screenWidth;
    /**
     * 屏幕高度(像素)
     */
    private int screenHeight;
    /**
     * 系统语言
     */
    private String systemLanguage;
    /**
     * 设备id, as the SDK stored it ("" until the SDK has one)
     */
    private String deviceId;

    /**
     * Each call returns a new instance, so a screen size read before a rotation is not refreshed
     * later.
     */
    public static DeviceInfo deviceInfo(MainActivity activity) {
        DeviceInfo info = new DeviceInfo();
        info.setManufacturer(Build.MANUFACTURER);
        info.setModel(Build.MODEL);
        info.setOsVersion(Build.VERSION.RELEASE);
        // Width and height are the widthPixels and heightPixels of the activity's resources, in
        // pixels rather than dp.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        info.setScreenWidth(metrics.widthPixels);
        info.setScreenHeight(metrics.heightPixels);
        info.setSystemLanguage(PnUtils.getSyslang());
        // This may still be empty if the SDK has not produced an id yet, so callers needing a real
        // id must call again later.
        info.setDeviceId(PnUtils.getDeviceId());
        return info;
    }
}
