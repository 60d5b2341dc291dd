/*
 * Keeps a process-wide record of event names already reported, so each name is reported once. The
 * single instance loads the list from shared preferences, where it is stored as a JSON string
 * array, when it is first built. trackedEvent checks a name; a new name is appended and the whole
 * list is written back as JSON. clearTrackedList empties only the in-memory copy and leaves the
 * stored string as it is.
 */
package com.pn.sdk.thirdHelper;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;

import java.util.ArrayList;
import java.util.List;

public class PnEventHelper {
    private static final String TAG = "PnSDK EventHelper" ;
    private static PnEventHelper instance;
    /**
     * Preference key for the JSON array of tracked names; the constructor reads it and
     * saveTrackedEnventToSP writes it, so both sides use this one value.
     */
    private String EVENT_TRACKED = "envent_tracked";
    /**
     * In-memory list of tracked names as strings; it is null after clearTrackedList, and
     * trackedEvent rebuilds it when that happens.
     */
    private List trackedEnventList;

    private PnEventHelper(Context context){
        PnLog.v(TAG,"**--EventHelper()--**");
        String LOG_HEAD = "EventHelper()>> ";
        //从sp中获取已统计事件信息
        String trackedEnvent = (String) PnSP.get(EVENT_TRACKED, "");
        //将trackedEnvent字符串化，转化为对象保存
        PnLog.d(TAG, LOG_HEAD + "SP getTrackedEnvent: " + trackedEnvent);
        try{
            Gson gson = new Gson();
            // If parsing throws, the exception is only logged and the list stays null, and the
            // check below then replaces it with an empty list.
            trackedEnventList = gson.fromJson(trackedEnvent, new TypeToken<List<String>>() {}.getType());
        } catch (Exception e){
            e.printStackTrace();
            PnLog.e(TAG,"保存已统计事件的json串转换成List时发生异常！");
        }
        
        if(trackedEnventList == null || trackedEnventList.size()<=0){
            trackedEnventList = new ArrayList<String>();
            PnLog.d(TAG,LOG_HEAD + "SP trackedEnventList is null , 实例化trackedEnventList ");
        }else{
            PnLog.d(TAG,LOG_HEAD + "SP getTrackedEnventList size " + trackedEnventList.size() );
        }
    }

    /**
     * Creates the single instance lazily with double-checked locking; the constructor reads
     * preferences through PnSP, so the context argument plays no part in the result.
     */
    public static PnEventHelper getInstance(Context context){
        PnLog.v(TAG,"EventHelper getInstance");
        if(instance == null){
            synchronized(PnEventHelper.class){
                if(instance == null){
                    instance = new PnEventHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 校验事件是否已统计
     * @return  true 有统计过
     *          false 没有统计过，成功添加统计
     */
    public boolean trackedEvent(Context context,String eventName) {
        PnLog.v(TAG,"**--check hasTrack()--**");
        boolean hasTracked = false;

        // A name containing "dup", such as "level_dup", returns false on every call and is never
        // added or saved, so such events are reported each time; eventName must not be null.
        if(!eventName.isEmpty() && eventName.contains("dup")){
            PnLog.d(TAG, "eventName contains dup , return false");
            return  false;
        }

        //校验trackedEnventList列表中是否包含该事件
        if (trackedEnventList == null || trackedEnventList.indexOf(eventName) == -1) {
            PnLog.d(TAG,"trackedEnventList add eventName: " + eventName);
            if (trackedEnventList == null) {
                trackedEnventList = new ArrayList<String>();
            }
            trackedEnventList.add(eventName);  //列表中添加该事件
            saveTrackedEnventToSP(context);
        } else {
            PnLog.d(TAG,"已统计，取消执行跟踪事件：" + eventName);
            hasTracked = true;
        }

        return hasTracked;
    }

    /**
     * 将已统计事件保存到sp中
     * @param context
     */
    private void saveTrackedEnventToSP(Context context) {
        PnLog.v(TAG,"**--saveTrackedEnventToSP()--**");
        String LOG_HEAD = "saveTrackedEnventToSP()>> ";
        // An empty list is not written, so the stored preference keeps its previous value.
        if (null == trackedEnventList || trackedEnventList.size() == 0) {
            PnLog.d(TAG, LOG_HEAD + "trackedEnventList is null, return");
            return;
        }
        String trakedEventStr = "";

        Object trakedEventList = null;
        try{
            Gson gson = new Gson();
            // toJson yields text such as ["a","b"], which is held as an Object and turned back
            // into a string below; the string stays empty if any step fails.
            trakedEventList = gson.toJson(trackedEnventList);
        }catch (Exception e){
            e.printStackTrace();
            PnLog.e(TAG,"保存已统计事件的List对象转换成json串时发生异常");
        }

        try{
            if(trakedEventList!=null){
                trakedEventStr = trakedEventList.toString();
                PnLog.d(TAG, LOG_HEAD + "trakedEventStr: " + trakedEventStr);
            }else{
                PnLog.d(TAG, LOG_HEAD + "trakedEventList to Object faild! ");
            }
        }catch (Exception e){
            PnLog.d(TAG, LOG_HEAD + "trakedEventList to String faild! ");
        }

        PnLog.i(TAG,LOG_HEAD + "sp save trackedEventStr: " + trakedEventStr);
        // The write happens even after a failed conversion; the stored value then becomes an empty
        // string, and the next load starts from an empty list.
        PnSP.put(EVENT_TRACKED, trakedEventStr);        //保存到sp中
    }



    /**
     * Drops only the in-memory list; the next name passed to trackedEvent starts a new list, and
     * saving it replaces the stored array, so names tracked earlier are forgotten.
     */
    public void clearTrackedList(){
        PnLog.v(TAG,"**--clearTrackedList()--**");
        if(trackedEnventList!=null && trackedEnventList.size()>0){
            PnLog.d(TAG,"clearTrackedList()");
            trackedEnventList.clear();
            trackedEnventList = null;
        }
    }

}
