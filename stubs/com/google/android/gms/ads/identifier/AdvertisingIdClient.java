/* Stand-in for Google Play services' AdvertisingIdClient: the advertising id is a per-device UUID;
 * here it is derived from the device's ANDROID_ID (and the package when that is empty). */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String TAG = "AdvertisingIdClient";

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = (androidId == null || androidId.isEmpty()) ? context.getPackageName() : androidId;
        String id = UUID.nameUUIDFromBytes(("adid:" + seed).getBytes(StandardCharsets.UTF_8)).toString();
        Log.d(TAG, "getAdvertisingIdInfo: " + id);
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
