package com.pn.sdk.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

/**
 * Entry of the permission requests of an activity:
 * PnPermission.with(activity).runtime(requestCode).permissions(...).onBeforeRequest(...)
 * .onBeenDenied(...).onGoSetting(...).request(listener).
 */
public class PnPermission {
    private final Activity mActivity;

    private PnPermission(Activity activity) {
        this.mActivity = activity;
    }

    public static PnPermission with(Activity activity) {
        return new PnPermission(activity);
    }

    /**
     * Starts building a runtime permission request.
     *
     * @param requestCode request code of the app settings page opened for permissions denied for
     *                    good; PnSDK.onActivityResult hands it back to the requester
     */
    public RuntimePermissionsRequester runtime(int requestCode) {
        return new RuntimePermissionsRequester(mActivity, requestCode);
    }

    /**
     * @return a display name of the permission: its label from the system when it has one,
     * otherwise the part after the last '.' (e.g. "CAMERA")
     */
    public String name(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return "";
        }
        try {
            PackageManager pm = mActivity.getPackageManager();
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            CharSequence label = info.loadLabel(pm);
            if (!TextUtils.isEmpty(label) && !TextUtils.equals(label, permission)) {
                return label.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not known to the system: use the name itself
        }
        return permission.substring(permission.lastIndexOf('.') + 1);
    }
}
