/*
 * Schedules and cancels one-off notification jobs with WorkManager. Three workEnqueue overloads
 * take a delay in milliseconds, a yyyy-MM-dd HH:mm:ss date string or a Date. The date forms turn
 * the target into a delay from now, skip past times and hand off to the delay form. That form
 * packs title and message into the input PnWorker reads and tags the request with the id.
 * deleteWork cancels by those tags. extraMap is accepted but never read.
 */
package com.pn.sdk.workManagerPush;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.DateUtil;
import com.pn.sdk.utils.PnLog;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WorkManagerHelper {

    private final static String TAG = "PnSDK WorkManagerHelper";

    public static void workEnqueue(String id,long delayTimeMillisSeconds,String title,String message,Map extraMap) {

        PnLog.v(TAG, "**--workEnqueue()--delay **");

        PnLog.d(TAG, "id: " + id + " title: " + title + " message: " + message +" delayTimeMillisSeconds: "+delayTimeMillisSeconds);

        // The keys title and message must match the ones PnWorker.doWork reads.
        Data data = new Data.Builder()
                .putString("title",title)
                .putString("message",message)
                .build();

        // The id is a tag rather than a unique name, so enqueuing the same id twice schedules two
        // jobs, and deleteWork with that id cancels both.
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(PnWorker.class)
                .setInitialDelay(delayTimeMillisSeconds, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag(id)
                .build();

        WorkManager.getInstance(PnApplication.mPnApplication).enqueue(oneTimeWorkRequest);

    }

    public static void workEnqueue(String id, String targetDate,String title,String message,Map extraMap){
        PnLog.v(TAG, "**--workEnqueue()-- targetDate String **");

        long now = System.currentTimeMillis();

        long targetTimeMillis = getTimeMillis(targetDate);

        // Example: a target of 10:00:30 with now at 10:00:00 gives 30000 ms. A target equal to now
        // gives 0 and is still enqueued.
        long delayTimeMillis = targetTimeMillis - now;

        // An unparseable string makes getTimeMillis return 0, so the delay is negative and nothing
        // is enqueued.
        if (delayTimeMillis<0){
            PnLog.d(TAG, "时间已成为过去时，不加入任务！");
            return;
        }

        PnLog.d(TAG, "delayTimeMillis: " + delayTimeMillis);

        workEnqueue(id,delayTimeMillis,title,message,extraMap);


    }


    public static void workEnqueue(String id, Date targetDate,String title,String message,Map extraMap){
        PnLog.v(TAG, "**--workEnqueue()-- targetDate **");

        long now = System.currentTimeMillis();

        long targetTimeMillis = getTimeMillis(targetDate);

        long delayTimeMillis = targetTimeMillis - now;

        if (delayTimeMillis<0){
            PnLog.d(TAG, "时间已成为过去时，不加入任务！");
            return;
        }

        PnLog.d(TAG, "delayTimeMillis: " + delayTimeMillis);

        workEnqueue(id,delayTimeMillis,title,message,extraMap);

    }

    /**
     *
     * 删除在WorkManager中的任务
     * @param ids 任务标签ids
     *            若不为空，则删除ids相应的任务
     *            若为空或null，则删除所有任务
     *
     * */
    public static void deleteWork(List<String> ids) {
        PnLog.v(TAG, "**--deleteWork()--**");

        if (null == ids || ids.isEmpty()) {
            PnLog.d(TAG, "ids is null , delete all work!");
            // cancelAllWork cancels every WorkManager job of the app, not only those scheduled
            // here.
            WorkManager.getInstance(PnApplication.mPnApplication).cancelAllWork();
            return;
        }

        for (String id : ids) {
            PnLog.d(TAG, "cancelAllWorkByTag is: " + id);
            WorkManager.getInstance(PnApplication.mPnApplication).cancelAllWorkByTag(id);
        }

    }

    /**
     * 将指定日期转换为毫秒数
     */
    private static long getTimeMillis(Date date) {
        PnLog.v(TAG, "**--getDelay()--**");

        PnLog.d(TAG, "string date: " + date.toString());

        long timeMillis = DateUtil.dateToLong(date);

        PnLog.d(TAG, "long time: " + timeMillis);

        return timeMillis;
    }


    private static long getTimeMillis(String date) {
        PnLog.v(TAG, "**--getDelay()--String **");

        PnLog.d(TAG, "string date: " +  date);

        // Stays 0 when parsing fails, which the caller then treats as a time in the past.
        long timeMillis = 0;
        try {
            timeMillis = DateUtil.stringToLong(date, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        PnLog.d(TAG, "long time: " + timeMillis);

        PnLog.v(TAG, "**--getDelay()--String end**");

        return timeMillis;
    }

}
