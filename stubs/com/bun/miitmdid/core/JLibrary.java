/* Stand-in for the MSA OAID SDK 1.0.x's JLibrary (native library loader): there is no native part
   here, so InitEntry only logs under the tag "MSA". */
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {

    public static void InitEntry(Context context) {
        Log.d("MSA", "JLibrary.InitEntry: package=" + (context == null ? null : context.getPackageName()));
    }
}
