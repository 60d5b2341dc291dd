/* Stand-in for the ByteDance / Ocean Engine AppLog SDK's GameReportHelper (game event reports): a plain
   tracker that sends nothing anywhere; every report logs its values under the tag "ByteDance". */
package com.bytedance.applog;

import android.util.Log;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean isSuccess) {
        Log.d(AppLog.TAG, "onEventRegister: method=" + method + ", success=" + isSuccess);
    }

    public static void onEventLogin(String method, boolean isSuccess) {
        Log.d(AppLog.TAG, "onEventLogin: method=" + method + ", success=" + isSuccess);
    }

    public static void onEventUpdateLevel(int level) {
        Log.d(AppLog.TAG, "onEventUpdateLevel: level=" + level);
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        Log.d(AppLog.TAG, "onEventPurchase: type=" + contentType + ", name=" + contentName + ", id=" + contentId
                + ", number=" + contentNumber + ", channel=" + paymentChannel + ", currency=" + currency
                + ", success=" + isSuccess + ", amount=" + currencyAmount);
    }

    public static void onEventQuest(String questId, String questType, String questName, int questNo,
                                    boolean isSuccess, String description) {
        Log.d(AppLog.TAG, "onEventQuest: id=" + questId + ", type=" + questType + ", name=" + questName
                + ", no=" + questNo + ", success=" + isSuccess + ", description=" + description);
    }
}
