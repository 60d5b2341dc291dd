/*
 * Runs as a WorkManager job and turns its input data into a notification. It reads the title and
 * message strings set by WorkManagerHelper.workEnqueue, passes them to
 * NotificationHelper.sendNotification and reports success.
 */
package com.pn.sdk.workManagerPush;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pn.sdk.utils.PnLog;

import org.jetbrains.annotations.NotNull;

public class PnWorker extends Worker {

    private final static String TAG = "PnSDK PnWorker";

    public PnWorker(@NonNull @NotNull Context context, @NonNull @NotNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @NotNull
    @Override
    public ListenableWorker.Result doWork() {
        PnLog.v(TAG,"**--doWork()--**" );

        Data inputData = getInputData();

        String message = "";
        String title = "";

        // Data.getString returns null for a missing key, so either value can still reach
        // sendNotification as null despite the empty-string defaults.
        if (null!=inputData){
            title = inputData.getString("title");
            message = inputData.getString("message");
        }

        PnLog.d(TAG,"title: " + title + " message: " + message);

        NotificationHelper.sendNotification(title,message);

        return ListenableWorker.Result.success();

    }
}
