/*
 * Gathers device, app, screen and locale facts for the SDK, persists generated identifiers, and
 * answers lookups against values other SDK code has stored in PnSP and in the loaded
 * configuration. Most getters depend on PnApplication.mPnApplication already being set and
 * dereference it without a null check. Identifier getters such as getDeviceId and getOAID return
 * only what initDeviceId has cached, so they give "" until that call's background work finishes.
 * Translations are served from a per-language JSON object kept in a static cache, and registered
 * activities are held weakly until finshSignActivity closes them.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.firebase.FirebaseHelper;
import com.pn.sdk.fragment.BaseFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PnUtils {

    private static final String TAG = "PnSDK PnUtils";
    /**
     * Elapsed-realtime stamp of the last click accepted as non-fast; isFastClick alone reads and
     * writes it.
     */
    private static long mClickTime;
    /**
     * Set on the first cache miss in getTextTranslate and then reused for every later key, even
     * after stored translations or langid change, until clearCacheTranslateText resets it to null.
     */
    private static JSONObject cacheContentJSONObj;  // 缓存的，当前语言的key value json对象
    /**
     * Weak references let registered activities be garbage-collected while still listed;
     * finshSignActivity skips entries whose activity is already gone.
     */
    private static ArrayList<WeakReference<Activity>> tempActivity = new ArrayList<>();

    /**
     * Falls back in two stages: a non-empty SP "langid" wins, then the configured
     * default_language, then "cn".
     */
    public static final String getLanguage() {
        String lang = (String) PnSP.get("langid", "");
        if(TextUtils.isEmpty(lang)){
            // 假如SP中，没有保存过langid，取默认值
            lang = PnConfigParameterUtil.getConfig("default_language", "cn");
        }
        PnLog.d(TAG, "getLanguage: " + lang);
        return lang;
    }

    /**
     * 获取设备id
     * @return
     */
    public static String getDeviceId(){
        // Returns "" until initDeviceId's worker thread has stored an advertising id; a failed
        // lookup never writes the key.
        String deviceId = (String) PnSP.get("deviceId", "");
        PnLog.d(TAG, "getDeviceId: " + deviceId);
        return deviceId;
    }

    public static String getOAID() {
        // Filled only by the OAID supplier callback registered in initDeviceId, so it stays "" on
        // unsupported devices or before the callback fires.
        String oaid = (String) PnSP.get("oaid", "");
        PnLog.d(TAG, "getOAID: " + oaid);
        return oaid;
    }
    
    public static String getOneToken() {
        String oneToken = (String) PnSP.get("oneToken", "");
        PnLog.d(TAG, "getOneToken: " + oneToken);
        return oneToken;
    }
    
    /**
     * 获取设备id
     * @return
     */
    public static final void initDeviceId(final Activity activity, final IDeviceIdListener listener){
        // The advertising-id query runs on a new thread, so the listener is invoked on that worker
        // thread, not the caller's, with the id on success or "" on any failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info advInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                    String deviceId = advInfo.getId();
                    // Only the successful branch persists the id; every catch below reports ""
                    // without touching SP, so an earlier stored id survives a later failure.
                    PnSP.put("deviceId", deviceId);
                    if(listener != null){
                        listener.onDeviceId(deviceId);
                    }
                    PnLog.i(TAG, "AdvertisingIdClient deviceId : " + deviceId);
                } catch (IOException e) {
                    if(listener != null){
                        listener.onDeviceId("");
                    }
                    PnLog.e(TAG, "获取deviceId失败1！");
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    if(listener != null){
                        listener.onDeviceId("");
                    }
                    PnLog.e(TAG, "获取deviceId失败2！");
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    if(listener != null){
                        listener.onDeviceId("");
                    }
                    PnLog.e(TAG, "获取deviceId失败3！");
                    e.printStackTrace();
                } catch (Exception e){
                    if(listener != null){
                        listener.onDeviceId("");
                    }
                    PnLog.e(TAG, "获取deviceId失败4！");
                    e.printStackTrace();
                }
            }
        }).start();
        
        try {
            PnLog.d(TAG, "getOAID...");
            // Runs on the caller's thread, unlike the advertising-id lookup above; its result
            // arrives through OnSupport and is written straight to SP without notifying the
            // listener.
            int  ret  = MdidSdkHelper.InitSdk(activity, true, new IIdentifierListener() {
                public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                    // A null supplier or one reporting no support leaves any previously saved
                    // "oaid" untouched.
                    if(idSupplier == null) {
                        PnLog.e(TAG, "idSupplier is null , canot get oaid ,return!");
                        return;
                    }

                    if(!idSupplier.isSupported()) {
                        PnLog.e(TAG, "idSupplier isSupported is false , canot get oaid ,return!");
                        return;
                    }
                    PnLog.d(TAG, "idSupplier.getOAID(): " + idSupplier.getOAID());
                    PnSP.put("oaid", idSupplier.getOAID());
                }
            });
            // 获取OAID过程，根据返回码输出结果
            if(ret == 1008612) {
                PnLog.e(TAG, "获取OAID：不支持的设备");
            }else if(ret == 1008613) {
                PnLog.e(TAG, "获取OAID：加载配置文件出错");
            }else if(ret == 1008611) {
                PnLog.e(TAG, "获取OAID：不支持的设备厂商");
            }
            else if(ret == 1008614) {
                PnLog.e(TAG, "获取OAID：获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程");
            }
            else if(ret == 1008615) {
                PnLog.e(TAG, "获取OAID：反射调用出错");
            }
            else {
                PnLog.d(TAG, "获取OAID：获取成功");
            }
        }catch (NoClassDefFoundError e){
            PnLog.e(TAG, "获取OAID 发生空指针 检查是否缺少 msa_mdid_1.0.13.aar");
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取应用id
     * @return
     */
    public static String getAppId(){
        return (String) PnSP.get("appid", "");
    }

    /**
     * 获取应用key
     * @return
     */
    public static String getAppKey(){
        return (String) PnSP.get("appkey", "");
    }

    /**
     * 获取渠道id
     * @return
     */
    public static String getChannel(){
        return (String) PnSP.get("channel", "");

    }

    /**
     * 获取本地GUID
     */
    public static String getGuid(){
        String keyGuid = "guid";
        // The UUID is created on the first call only and persisted, so later calls, and later
        // launches reading the same SP, return the same value.
        String uuidInSP = (String) PnSP.get(keyGuid, "");
        if(TextUtils.isEmpty(uuidInSP)){
            String uuid = UUID.randomUUID().toString();
            PnSP.put(keyGuid, uuid);
            uuidInSP = uuid;
        }
        PnLog.d(TAG, "getGuid: " + uuidInSP);
        return uuidInSP;
    }

    /**
     * 获取 当前时间字符串
     * @return
     */
    public static String getCurrentTimeStr(){
        StringBuilder stringBuilder = new StringBuilder();
        // 10位秒数 单位秒
        stringBuilder.append(System.currentTimeMillis()/1000L);
        return stringBuilder.toString();
    }


    /**
     * 是否快速点击
     * 500毫秒内，视为快速点击。
     * @return true：快速点击 false：非快速点击
     */
    public static boolean isFastClick() {
        boolean flag = false;
        // 用单调时钟
        long curClickTime = SystemClock.elapsedRealtime();
        // Only a click accepted as non-fast moves mClickTime, so a rapid burst is measured from
        // its first click: clicks at 1000, 1200 and 1400 ms give false, true, true, and one at
        // 1600 ms (600 after 1000) gives false and becomes the new reference. A zero or negative
        // gap also counts as non-fast.
        if ((curClickTime - mClickTime) < 500 && (curClickTime - mClickTime) > 0) {
            flag = true;
        } else {
            mClickTime = curClickTime;
        }
        return flag;
    }

    /**
     * 获取设备信息
     * @return
     */
    public static String getDeviceInfo(){
        // Produces a three-field object such as
        // {"manufacturer":"X","model":"Y","cpu":"arm64-v8a"}; a JSONException would leave any
        // fields already put.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("manufacturer", Build.MANUFACTURER);  // 生产厂商
            jsonObject.put("model", Build.MODEL);               // 型号
            jsonObject.put("cpu", Build.CPU_ABI);               // CPU指令集
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String result = jsonObject.toString();
        PnLog.d(TAG, "deviceInfo: " + result);
        return result;
    }

    /**
     * 获取 版本名称
     * @return
     */
    public static String getVersion(){
        String versionName = "";
        try {
            // Returns "" when the package lookup fails; the application context must already be
            // set or this line throws.
            PackageInfo pi = PnApplication.mPnApplication.getPackageManager().getPackageInfo(PnApplication.mPnApplication.getPackageName(), 0);
            versionName = pi.versionName;
            PnLog.d(TAG, "versionName: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            PnLog.e(TAG, "versionName is empty");
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取 版本号
     * @return
     */
    public static int getVersionCode(){
        int version = 0;
        try {
            PackageInfo pi = PnApplication.mPnApplication.getPackageManager().getPackageInfo(PnApplication.mPnApplication.getPackageName(), 0);
            // Falls back to 0 on lookup failure; verifyObbFileSize uses this number when building
            // the OBB file name.
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取分辨率
     * @return
     */
    public static String getFbl(){
        WindowManager windowManager = (WindowManager)PnApplication.mPnApplication.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        int width = point.x;
        int height = point.y;
        // Width and height of the default display joined by an underscore, e.g. 1080 by 2340 gives
        // "1080_2340".
        String fbl = String.format(Locale.CHINESE, "%d_%d", width, height);
        return fbl;
    }

    /**
     * 获取操作系统版本号
     * @return
     */
    public static String getOSVersion() {
        // Combines release and codename, e.g. "10(REL)" on a release build.
        String osVersion = String.format(Locale.CHINESE, "%s(%s)", Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        return osVersion;
    }

    /**
     * 判断传入的字符串是否是json格式
     * @param mString
     * @return
     */
    public static boolean isJSONObject(String mString) {
        boolean result = false;
        try {
            // True only when the text parses as a JSON object; a JSON array such as "[1]" or any
            // malformed text is caught and gives false.
            JSONObject mJSONObject = new JSONObject(mString);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * 获取App名称
     * @return
     */
    public static String getAppName() {
        String appName = null;
        try {
            PackageManager packageManager = PnApplication.mPnApplication.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(PnApplication.mPnApplication.getPackageName(), 0);
            // When the manifest label is a literal string rather than a resource, labelRes is 0,
            // getString throws, and the method returns null.
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = PnApplication.mPnApplication.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * 获取包名
     * @return
     */
    public static String getPackageName() {
        String package_name = null;
        try {
            PackageManager packageManager = PnApplication.mPnApplication.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(PnApplication.mPnApplication.getPackageName(), 0);
            // Returns null instead of throwing when the lookup fails.
            package_name = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return package_name;
    }

    /**
     * 获取手机系统语言
     * @return
     */
    public static String getSyslang(){
        Locale curLocale;
        // api 24 使用新方法
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            curLocale = PnApplication.mPnApplication.getResources().getConfiguration().getLocales().get(0);
        }else{
            curLocale = PnApplication.mPnApplication.getResources().getConfiguration().locale;
        }
        return curLocale.getLanguage();
    }

    public static String getFirebaseToken(){
        String firebaseToken = (String) PnSP.get("firebaseToken", "");
        PnLog.d(TAG, "FirebaseToken: " + firebaseToken);
        return firebaseToken;
    }

    /**
     * 获取应用签名的Hash Key
     * getHashKey
     */
    public static final String getHashKey() {
        // A non-empty cached value short-circuits the signature read, so a hash is computed at
        // most once per stored SP state.
        String hashKey = (String) PnSP.get("hashkey", "");
        if(!TextUtils.isEmpty(hashKey)){
            PnLog.i_permission(TAG, "SP hashKey: " + hashKey);
        }else{
            try {
                PnLog.d(TAG, "getHashKey: bundleID: " + PnApplication.mPnApplication.getPackageName());
                PackageInfo packageInfo = PnApplication.mPnApplication.getPackageManager().getPackageInfo(PnApplication.mPnApplication.getPackageName(), PackageManager.GET_SIGNATURES);
                // 只取第一个签名
                for (Signature signature : packageInfo.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    // SHA-1 of the signature bytes, Base64-encoded; trim removes the newline that
                    // Base64.DEFAULT appends, leaving 28 characters for a 20-byte digest.
                    hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                    PnSP.put("hashkey", hashKey);
                    PnLog.i_permission(TAG, "hashKey: " + hashKey);
                    return hashKey;
                }
            } catch (PackageManager.NameNotFoundException e) {
                PnLog.e(TAG, "getHashKey has exception: " + e.getLocalizedMessage());
            } catch (NoSuchAlgorithmException e) {
                PnLog.e(TAG, "getHashKey has exception: " + e.getLocalizedMessage());
            }
            // Failures are not cached, so the next call retries the lookup.
            hashKey = "";
        }
        return hashKey;
    }

    /**
     * fcm推送开关是否打开
     * @return true ：成功 false：失败
     */
    public static boolean fcmEnabled() {
        // Delegates entirely to FirebaseHelper.
        return FirebaseHelper.areNotificationsEnabled();
    }

    /**
     * 是否横向
     * @param act
     * @return
     */
    public static boolean isLandscape(Activity act) {
        return act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 从view中拿到activity
     *
     * @param view
     * @return
     */
    public static Activity getActivityFromView(View view) {
        if (null != view) {
            Context context = view.getContext();
            // Views can hold a chain of ContextWrappers around an Activity, so base contexts are
            // unwrapped until an Activity appears; null is returned for a null view or a chain
            // without one.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return null;
    }

    /**
     * 应用是否已安装
     * @param context
     * @param packagename
     * @return
     */
    public static boolean isInstalled(Context context, String packagename) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        } catch (Exception e) {
            packageInfo = null;
        }
        // Any failure to resolve the package, not only NameNotFoundException, is reported as not
        // installed.
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * 退出应用程序
     * @param activity
     */
    public static void exit(final Activity activity){
        PnLog.d(TAG, "exit");
        PnApplication.exitApp();
    }

    /**
     * 清除缓存的翻译文本
     */
    public static void clearCacheTranslateText() {
        // Needs calling after langid or translateContent changes; otherwise getTextTranslate keeps
        // answering from the old language's object.
        cacheContentJSONObj = null;
    }

    /**
     * 文本多语言翻译
     * @param originText 文本key
     * @return
     */
    public static String getTextTranslate(String originText) {
        String result = originText;
        PnLog.d(TAG,"getTextTranslate key: " + originText);
        // A cached hit returns at once; a missing key, or a getString failure here, falls through
        // to the full reparse from SP below.
        if(cacheContentJSONObj != null && cacheContentJSONObj.has(result)) {
            try {
                result = cacheContentJSONObj.getString(result);
                PnLog.d(TAG,"取缓存中的文本");
                return result;
            } catch (JSONException e) {
                PnLog.d(TAG,"获取缓存值失败！");
                e.printStackTrace();
            }
        }

        String defaultLanguage = PnConfigParameterUtil.getConfig("default_language");
        // This fallback reads default_language without a "cn" default, unlike getLanguage, so the
        // two can disagree when SP has no langid.
        String langId = (String) PnSP.get("langid", defaultLanguage);
        String translateContent = (String) PnSP.get("translateContent", "");
        PnLog.d(TAG,"getTextTranslate>>translateContent: " + translateContent);
        if(TextUtils.isEmpty(translateContent)) {
            PnLog.e(TAG,"存储的多语言文本空值!");
        }else {
            try {
                JSONObject jsonObject = new JSONObject(translateContent);
                // translateContent maps language ids to per-language key/value objects; a missing
                // language id throws and is caught, leaving the key untranslated.
                String langContent = jsonObject.getString(langId);
                if(TextUtils.isEmpty(langContent)) {
                    PnLog.e(TAG,"根据语言ID，没有获得文本 " + langId);
                }else {
                    // 根据langId 翻译
                    cacheContentJSONObj = new JSONObject(langContent);
                    if(cacheContentJSONObj != null && cacheContentJSONObj.has(result)) {
                        result = cacheContentJSONObj.getString(result);
                    }else {
                        PnLog.e(TAG,"根据Key值，获得文本失败！");
                    }
                }
            } catch (JSONException e) {
                PnLog.e(TAG,"解析SP失败！");
                e.printStackTrace();
                PnLog.e(TAG,"解析文本失败！");
            }
        }
        // Whenever translation fails, the original key is returned unchanged.
        return result;
    }

    /**
     * 字符串预留占位，字符串根据占位符 进行多语言和填充
     * @param originText
     * @param placeholderValue {"0", 1}
     * @return
     */
    public static String getTextTranslate(String originText, Object[] placeholderValue) {
        String result;
        try {
            PnLog.d(TAG,"getTextTranslate(包含占位)：" + placeholderValue.toString());
            // Translation happens first, and the translated text is the MessageFormat pattern:
            // "Level {0}" with {5} gives "Level 5". MessageFormat treats single quotes in the
            // pattern as quoting, and any exception, including a null array hitting toString
            // above, yields "".
            result = MessageFormat.format(getTextTranslate(originText), placeholderValue);
        }catch (Exception e) {
            result = "";
            PnLog.e(TAG,"getTextTranslate(包含占位)：发生异常 " + e.toString());
        }
        return result;
    }

    /*获取assets目录下的JSON文件并返回JSON字符串*/
    public static String getAssetsJson(String fileName){
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assetManager = PnApplication.mPnApplication.getAssets();
            //BufferedReader对象
            BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));
            String line;
            //读取内容
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * 防沉迷是否开启
     * 看SP中保存的config配置是否包含 antiaddiction 字段
     * @return
     */
    public static boolean isAntiaddiction() {
        PnLog.v(TAG,"isAntiaddiction ? ");
        boolean result = false;
        String config = (String) PnSP.get("config", "");
        if(TextUtils.isEmpty(config)) {
            PnLog.e(TAG,"config is empty! 不执行防沉迷");
        }else {
            try {
                JSONObject configJsonObject = new JSONObject(config);
                // Only the key's presence matters, not its value: {"antiaddiction":false} still
                // returns true, while a missing or unparsable config returns false.
                if(configJsonObject != null && configJsonObject.has("antiaddiction")) {
                    result = true;
                    PnLog.d(TAG,"has antiaddiction:" + configJsonObject.get("antiaddiction") + " 执行防沉迷");
                }else{
                    result = false;
                    PnLog.d(TAG,"not has antiaddiction , 不执行防沉迷");
                }
            } catch (JSONException e) {
                PnLog.e(TAG,"解析config 发生异常， 不执行防沉迷");
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 屏幕方向
     * @param context
     * @return 0：横屏, 1：竖屏
     */
    public static int getScreenOrientation(Context context) {
        int orientation = 0;
        // Anything other than portrait, including landscape and undefined orientations, maps to 0.
        if (context.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_PORTRAIT) {
            orientation = 0;
        } else {
            orientation = 1;
        }
        return orientation;
    }

    /**
     * 获取FileProvider的Authorities参数值
     *
     * @return FileProvider的Authorities参数值
     */
    public static String getFileproviderAuthorities() {
        // The suffix is appended with no separator, e.g. "com.a.b" gives "com.a.bfileprovider";
        // FileProvider lookups succeed only if this equals the authority declared in the manifest.
        String fileProviderAuthorities = PnApplication.mPnApplication.getPackageName() + "fileprovider";
        PnLog.d(TAG,"FileProviderAuthorities: " + fileProviderAuthorities);
        return fileProviderAuthorities;
    }

    /**
     * 配置的providers字段，是否包含 providerItem
     * @param providerItem
     * @return true 包含、false 不包含
     */
    public static boolean containProvider(String providerItem){
        if(TextUtils.isEmpty(providerItem)) {
            PnLog.e(TAG,"method containProvider, providerItem is empty, return false!");
            return false;
        }
        boolean contain = false;
        String providers = PnConfigParameterUtil.getConfig("providers");
        PnLog.d(TAG,"method containProvider , providers: " + providers + " providerItem: " + providerItem);
        // A plain substring test on the raw config string, so with providers "google,facebook" the
        // item "face" also matches.
        if(!TextUtils.isEmpty(providers) && providers.contains(providerItem)) {
            PnLog.d(TAG,"method containProvider, 当前配置项包含：" + providerItem);
            contain = true;
        }
        return contain;
    }
    /**
     *  加入注销Activity的信息类
     * @param temp
     */
    public static void addSignActivity(Activity temp){
        if(null != temp) {
            WeakReference<Activity> weakReference = new WeakReference<>(temp);
            tempActivity.add(weakReference);
        }
    }

    /**
     * 退出程序
     */
    public static void finshSignActivity() {
        // Each still-alive activity is finished with its exit animation suppressed, then the list
        // is emptied so no reference is processed twice.
        int length = tempActivity.size();
        for (int i = 0 ; i < length; i++) {
            WeakReference<Activity> weak = tempActivity.get(i);
            Activity tempAct = weak.get();
            if(tempAct != null){
                PnLog.d(TAG,"finshSignActivity : " + tempAct.getLocalClassName() + "  toString:" + tempAct.toString());
                tempAct.finish();
                tempAct.overridePendingTransition(0, 0);
            }

        }
        if(tempActivity != null && tempActivity.size() > 0) {
            tempActivity.clear();
        }
    }
    /**
     * Codes appended to the messages sent to the IVerifyObbFileListener so callers can tell which
     * check in verifyObbFileSize decided the result.
     */
    private static final String SUCCESS_CODE_INCOMING_SIZE_BIGER = "90004";
    private static final String SUCCESS_CODE_SD_OBB_SIZE_BIGER = "90005";
    public static final String ERRO_CODE_INCOMING_SIZE = "90001";
    private static final String ERRO_CODE_NO_OBB_FILE = "90002";
    private static final String ERRO_CODE_SD_OBB_FILE_SIZE_ERRO = "90003";
    private static final String ERRO_CODE_INCONSISTENT_SIZE = "90006";
    /**
     * 验证Obb文件大小
     * @param activity
     * @param incomingFileSize 传过来的Obb文件大小
     * @param listener 验证结果回调
     */
    public static void verifyObbFileSize(final Activity activity, final long incomingFileSize, final IVerifyObbFileListener listener) {
        // The listener is called exactly once on every path, with success or failure plus a
        // message, and it must be non-null because each branch calls it unconditionally.
        PnLog.d(TAG,"*** verifyObbFileSize() ***");
        String method = "verifyObbFileSize()-->  ";
        // 传过来的size小于等于0的情况
        if(incomingFileSize <= 0)
        {
            PnLog.d(TAG,method + "size is error!" + incomingFileSize);
            listener.onVerifyFinish(false, "Error Code:" + ERRO_CODE_INCOMING_SIZE);
            return;
        }

        // 设备中主obb拓展文件绝对路径
        String mainObbFilePath = activity.getObbDir().getAbsolutePath() + "/main." + getVersionCode() + "." + activity.getPackageName() + ".obb";
        PnLog.d(TAG,method + "obbpath: " + mainObbFilePath);
        File obbFile = getFile(mainObbFilePath);
        if(obbFile == null) {
            PnLog.d(TAG,method + "file is null return empty!");
            listener.onVerifyFinish(false, "Error Code:" + ERRO_CODE_NO_OBB_FILE);
            return;
        }

        // 存在obb文件的情况
        PnLog.d(TAG,method + "file exists");
        // SD中obb文件大小
        long obbFileSize = getFileSize(obbFile);

        // 获取sd卡中的obb文件大小错误
        if(obbFileSize == -1) {
            listener.onVerifyFinish(false, "Error Code:" + ERRO_CODE_SD_OBB_FILE_SIZE_ERRO + getFileInfoStr(obbFile, Long.toString(incomingFileSize)));
            PnLog.d(TAG,method + "Failed to get file size");
            return;
        }

        // 传来的大小== 获取的sd卡中的obb大小情况
        if(incomingFileSize == obbFileSize)
        {
            listener.onVerifyFinish(true, "Success, Consistent file size！");
            PnLog.d(TAG,method + "Success, Consistent file size！");
            return;
        }
        // 传来的大小 > 获取的sd卡中的obb大小
        // 差值的容差范围后，允许游戏继续执行下去
        long toleranceValue = 0L;  //容差值
        if(incomingFileSize > obbFileSize && (incomingFileSize - obbFileSize) < toleranceValue)
        {
            listener.onVerifyFinish(true, "Success " + SUCCESS_CODE_INCOMING_SIZE_BIGER);
            PnLog.d(TAG,method + "传来的大小 > 获取的sd卡中的obb大小，在1MB容差范围内，验证成功");
            return;
        }

        // 传来的大小 < 获取的sd卡中的obb大小
        // 差值的容差范围后，允许游戏继续执行下去
        if(obbFileSize > incomingFileSize && (obbFileSize - incomingFileSize) < toleranceValue)
        {
            listener.onVerifyFinish(true, "Success " + SUCCESS_CODE_SD_OBB_SIZE_BIGER);
            PnLog.d(TAG,method + "传来的大小 < 获取的sd卡中的obb大小，在1MB容差范围内，验证成功");
            return;
        }

        // "Inconsistent file size！"
        String errorTip =  "Error Code:" + ERRO_CODE_INCONSISTENT_SIZE + getFileInfoStr(obbFile, Long.toString(incomingFileSize));
        listener.onVerifyFinish(false, errorTip);

    }

    /**
     * 根据 文件路径字符串，获得文件的File对象
     *
     * @param filePath 文件路径字符串
     * @return null：文件路径字符串为空或者文件不存在
     */
    private static File getFile(String filePath) {
        PnLog.d(TAG,"*** getFile() ***");
        File file = null;
        if(TextUtils.isEmpty(filePath))
        {
            PnLog.d(TAG,"getFile()-->文件路径是空值！");
            return null;
        }

        file = new File(filePath);
        // A directory at the path is treated the same as a missing file.
        if (file.exists() && file.isFile()) {
            PnLog.d(TAG,"getFile()-->文件存在");
        }else {
            PnLog.d(TAG,"getFile()-->文件不存在！");
            PnLog.d(TAG,"*** getFile() *** end");
            return null;
        }
        return file;

    }
    /**
     * 获取指定文件的字节大小
     *
     * @param file 待获取的file
     * @return -1：失败 其它：正常的
     */
    private static long getFileSize(File file) {
        PnLog.d(TAG,"*** getFileSize() ***");
        String method = "getFileSize()--> ";
        FileInputStream fis = null;
        FileChannel channel = null;
        // Stays -1 when the file is missing, not a regular file, or an IOException occurs.
        long fileSize = -1;
        PnLog.d(TAG,method+"开始获取文件大小");
        try
        {
            if(file.exists() && file.isFile()){
                fis = new FileInputStream(file);
                channel = fis.getChannel();
                fileSize = channel.size();
                PnLog.d(TAG,method + "SD中obb文件大小：" + fileSize);
                PnLog.d(TAG,method+"结束获取文件大小");
            }else{
                PnLog.d(TAG,method+"file doesn't exist or is not a file");
            }
        }
        catch(IOException e)
        {
            PnLog.d(TAG,method+"获得文件大小异常");
            e.printStackTrace();
        }finally {
            try
            {
                // Closing the channel obtained from the stream also closes that stream, so fis
                // needs no separate close here.
                if (channel != null) {
                    channel.close();
                    PnLog.d(TAG,method+"fileChannel close");
                }

            }
            catch (IOException e)
            {
                PnLog.d(TAG,method+"fileChannel close has exception!");
                e.printStackTrace();
            }

        }

        return fileSize;
    }
    /**
     * 获取指定File的详细信息字符串
     *
     * @param file 指定的File文件
     * @return 文件详细的字符串
     */
    private static String getFileInfoStr(File file,String incomming) {
        // The three early returns give a short reason in place of the detailed block.
        if(file == null) {
            return "file is null!";
        }
        if(!file.exists()) {
            return "file not exists!";
        }

        if(!file.isFile()) {
            return "file is no File!";
        }
        StringBuffer stringBuffer = new StringBuffer("");
        stringBuffer.append("\n");
        stringBuffer.append("Incomming value：" + incomming + "\n");
        stringBuffer.append("File size：" + getFileSize(file) + "\n");
        stringBuffer.append("Can read：" + file.canRead() + "\n");
        stringBuffer.append("File time：" + new Date(file.lastModified()));

        return stringBuffer.toString();
    }
    /**
     * check Close Btn Status
     * @param baseFragment
     * @param url "enable_close_btn=yes"/"disable_close_btn=yes"
     */
    public static void checkCloseBtnStatus(BaseFragment baseFragment,String url) {
        PnLog.v(TAG, "**--checkCloseBtnStatus--**");
        if(TextUtils.isEmpty(url)){
            PnLog.e(TAG, "checkCloseBtnStatus , url is empty , return!");
            return;
        }
        if(baseFragment == null){
            PnLog.e(TAG, "checkCloseBtnStatus , baseFragment is null , return!");
            return;
        }
        PnLog.d(TAG, "checkCloseBtnStatus baseFragment" + baseFragment.toString());
        PnLog.d(TAG, "checkCloseBtnStatus url: " + url);

        // Both checks run independently, so a URL containing both markers ends with the button
        // shown because the enable check runs last; a URL with neither leaves the fragment
        // unchanged.
        if(url.contains("disable_close_btn")){
            PnLog.d(TAG, "checkCloseBtnStatus , disable_close_btn , baseFragment.setHiddenClose(true)");
            baseFragment.setHiddenClose(true);
        }
        if(url.contains("enable_close_btn")){
            PnLog.d(TAG, "checkCloseBtnStatus , enable_close_btn , baseFragment.setHiddenClose(false)");
            baseFragment.setHiddenClose(false);
        }
    }
    /**
     *  获取防沉迷状态
     * @return
     */
    public static String getAAStatus() {
        PnLog.v(TAG, "**--getAAStatus()--**");
        String aaStatus,tempCacheStr;
        // Returns "" both when the cache map is missing and when it lacks "privateAntiAStatus".
        if(PnApplication.tempCache == null){
            PnLog.e(TAG, "getAAStatus() tempCache is null , return!");
            return "";
        }

        PnLog.d(TAG, "tempCache: " + PnApplication.tempCache.toString());
        // 循环输出key value
        for(Map.Entry<String,String> entry : PnApplication.tempCache.entrySet()){
            PnLog.d(TAG, "key: " + entry.getKey() + " value: " + entry.getValue());
        }

        // api 级别差异
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tempCacheStr = PnApplication.tempCache.getOrDefault("privateAntiAStatus","");
        }else{
            tempCacheStr = PnApplication.tempCache.get("privateAntiAStatus");
            if(tempCacheStr == null) {
                tempCacheStr = "";
            }
        }

        aaStatus = tempCacheStr;
        PnLog.d(TAG, "getAAStatus(), aaStatus: " + aaStatus);
        return aaStatus;
    }

    /**
     * 私有 日志跟踪
     * @return true:打开  false:关闭
     */
    public static boolean isPrivateTrackLog() {
        String privateTrackLog = (String) PnSP.get("privateTrackLog", "no");
        PnLog.d(TAG,"privateTrackLog: " + privateTrackLog);
        // Only the exact stored value "yes" enables tracking; a missing key defaults to "no".
        return TextUtils.equals(privateTrackLog, "yes");
    }

    /**
     * 是否有SIM卡
     */
    public static boolean hasSimCard() {
        TelephonyManager telMgr = (TelephonyManager)PnApplication.mPnApplication.getSystemService(Context. TELEPHONY_SERVICE );
        int simState = telMgr .getSimState();
        boolean result = true;
        // Only the absent and unknown states count as no SIM; every other state, such as locked or
        // ready, returns true.
        switch (simState) {
            case TelephonyManager .SIM_STATE_ABSENT:
                result = false;
                break;
            case TelephonyManager .SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        PnLog.d(TAG, result?"有SIM卡" : "无SIM卡" );
        return result;
    }
}
