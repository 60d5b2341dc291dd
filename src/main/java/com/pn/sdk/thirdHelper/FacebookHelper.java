/*
 * Wraps the Facebook SDK in a singleton that handles login, share dialogs and App Events logging,
 * plus a static Instagram image share. One CallbackManager, created in the constructor, is shared
 * by login and both share dialogs. The host activity must therefore forward its results to
 * onActivityResult, which passes only the Facebook login and share request codes on to that
 * manager. Each event method returns early when the facebook_appid string resource is empty.
 * Several of them first ask PnEventHelper and skip logging when trackedEvent returns true.
 * Outcomes reach callers through ILoginListener and IFeedListener callbacks, not through return
 * values.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FacebookHelper {

    private static final String TAG = "PnSDK FacebookHelper";
    /**
     * Created on the first getInstance call and reused after that, so the app id and callback
     * manager are shared by every caller in the process.
     */
    private static FacebookHelper instance = null;
    private ProfileTracker profileTracker;
    /**
     * Resolved once, when the singleton is built, from the string resource named facebook_appid.
     * PnApplication.mPnApplication must therefore be set before the first getInstance call. An
     * empty value turns the event methods and onActivityResult into no-ops.
     */
    private String facebookAppId = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("facebook_appid", "string"));
    /**
     * The login and share methods register their callbacks here, and onActivityResult feeds the
     * activity result into it, so a callback only fires after that forwarding.
     */
    private CallbackManager callbackManager = null;

    public static FacebookHelper getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new FacebookHelper();
        return instance;
    }

    private FacebookHelper() {
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * 登录
     *
     * @param listener
     */
    public void login(final Activity ctx, final ILoginListener listener) {
        PnLog.d(TAG, "facebook login");

        // A session counts as active only when a token exists and has not expired. An expired
        // token falls through to a fresh login.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if (isLoggedIn) {
            Profile user = Profile.getCurrentProfile();
            // If no Profile is loaded yet, the cached token is not reported and the full login
            // flow runs, so the user may see the login screen even with a valid token.
            if (user != null) {
                listener.onLoginResult(true, user.getId(), "");
                return;
            }
        }

        // A new callback is registered on every call that reaches this point. Its outcome arrives
        // only after onActivityResult hands the login result to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        PnLog.d(TAG, "facebook login onSuccess");
                        // A success without a token is treated as a failure, and the session is
                        // logged out so the next login does not reuse a partial state.
                        if (loginResult == null || loginResult.getAccessToken() == null) {
                            PnLog.e(TAG, "loginResult is null ,return!");
                            listener.onLoginResult(false, "", "Facebook获取AccessToken异常！");
                            logout();
                            return;
                        }
                        // On this path the id comes from the new access token rather than from
                        // Profile.
                        String userId = loginResult.getAccessToken().getUserId();
                        PnLog.d(TAG, "userId: " + userId);
                        listener.onLoginResult(true, userId, "");
                    }

                    @Override
                    public void onCancel() {
                        PnLog.d(TAG, "Facebook login onCancel");
                        // Cancellation is reported as a failure with an empty message.
                        listener.onLoginResult(false, "", "");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        PnLog.e(TAG, "Fabcebook onError: " + e.toString());
                        if (e != null) {
                            listener.onLoginResult(false, "", e.getMessage());
                        } else {
                            listener.onLoginResult(false, "", "Facebook 登录错误！");
                        }

                        // Clears any leftover token so the next login call does not take the
                        // cached-session path.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut();
                        }
                    }
                });
        // Only the public_profile read permission is requested.
        LoginManager.getInstance().logInWithReadPermissions(ctx, Arrays.asList("public_profile"));
    }

    /**
     * 登录、分享回调处理
     *
     * @param requestCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "requestCode:" + requestCode);
        // Both the app id and SDK initialization are required. Without them, results are dropped,
        // including the result of a login started above, whose listener is then never called.
        if (TextUtils.isEmpty(facebookAppId) || !FacebookSdk.isInitialized()) {
            PnLog.e(TAG, "onActivityResult facebookAppId is empty, or facebook not initialized! facebookAppId: " + facebookAppId);
            return;
        }
        // Only the SDK's login and share request codes are forwarded. Results with any other
        // request code are ignored here.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()
                || requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()) {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            PnLog.d("not facebook login or share ,return");
        }
    }

    /**
     * 登出
     */
    public void logout() {
        PnLog.d(TAG, "facebook logout");
        LoginManager.getInstance().logOut();
    }

    /**
     * 注册完成 统计
     *
     * @param ctx
     */
    public void completedRegistration(Context ctx) {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, completedRegistration return! ");
            return;
        }
        PnLog.d(TAG, "completedRegistration");
        // When trackedEvent returns true for this event name, nothing is sent. Otherwise the event
        // goes through a logger bound to the configured app id.
        if (PnEventHelper.getInstance(ctx).trackedEvent(ctx, AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION)) {
            PnLog.d(TAG, "completedRegistration>> 取消统计：" + AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
        } else {
            AppEventsLogger logger = AppEventsLogger.newLogger(ctx, facebookAppId, null);
            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
        }
    }

    /**
     * 账号 统计 接入
     */
    public void trackAccount(Activity ctx, String svrId, Integer level) {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, trackAccount return! ");
            return;
        }
        // svrId is only written to the log. The level is sent as the value of the achieved-level
        // event, so it must not be null because it is unboxed; for example, 5 is sent as 5.0.
        PnLog.d(TAG, "trackAccount: svrId:" + svrId + " level:" + level);
        AppEventsLogger logger = AppEventsLogger.newLogger(ctx, facebookAppId, null);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, level);
    }

    /**
     * Sends the same event and value as trackAccount, but needs no server id and accepts any
     * Context.
     */
    public void trackLevel(Context ctx, Integer level) {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, trackLevel return! ");
            return;
        }
        PnLog.d(TAG, "trackAccount level:" + level);
        AppEventsLogger logger = AppEventsLogger.newLogger(ctx, facebookAppId, null);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, level);
    }

    /**
     * 教程 统计 接入 fb_mobile_tutorial_completion
     */
    public void evtCompletedTutorial(Activity ctx) {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, evtCompletedTutorial return! ");
            return;
        }
        PnLog.d(TAG, "evtCompletedTutorial");
        if (PnEventHelper.getInstance(ctx).trackedEvent(ctx, AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL)) {
            PnLog.d(TAG, "evtCompletedTutorial>> 取消统计：" + AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);
        } else {
            // The tutorial event is sent with a fixed value of 0.0.
            AppEventsLogger.newLogger(ctx, facebookAppId, null).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, 0.0);
        }
    }

    /**
     * 成就 统计 接入
     */
    public void evtUnlockedAchievement(Activity ctx, String description) {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, evtUnlockedAchievement return! ");
            return;
        }
        PnLog.d(TAG, "evtUnlockedAchievement: " + description);
        PnLog.d(TAG, "facebook evtUnlockedAchievement");
        // Sends two events: the standard unlocked-achievement event with no parameters, then a
        // second event whose name is the description text itself.
        AppEventsLogger logger = AppEventsLogger.newLogger(ctx, facebookAppId, null);
        logger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT);
        logger.logEvent(description);
    }

    /**
     * Logs an event name supplied by the caller, subject to the same trackedEvent check as the
     * fixed-name events.
     */
    public void evtTrackTransferred(Activity ctx, String evtName) {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, evtTrackTransferred return! ");
            return;
        }
        PnLog.d(TAG, "evtTrackTransferred:" + evtName);
        if (PnEventHelper.getInstance(ctx).trackedEvent(ctx, evtName)) {
            PnLog.d(TAG, "evtTrackTransferred>> 取消统计：" + evtName);
        } else {
            AppEventsLogger logger = AppEventsLogger.newLogger(ctx, facebookAppId, null);
            logger.logEvent(evtName);
        }
    }

    /**
     * 分享
     *
     * @param ctx
     * @param msg
     * @param url
     * @param listener
     */
    public void feedWithLink(final Activity ctx, String msg, String url, final IFeedListener listener) {
        // Sharing requires the package com.facebook.katana to be installed. Otherwise a translated
        // prompt is shown and the listener is never called.
        if (!PnUtils.isInstalled(ctx, "com.facebook.katana")) {
            PnLog.d("FacebookHelper", "Facebook no installed");
            PnMessage.showMessageTranslate("ALERT_INSTALL_FB");
            return;
        }
        PnLog.d(TAG, "Facebook share link");
        // Initializes the SDK on demand before the share dialog is built.
        if(!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(ctx);
        try {
            PnLog.d(TAG, "FacebookHelper---feedWithLink--- ");
            // msg becomes the share quote and url is parsed as the link. A null url throws inside
            // the try and is reported as "error".
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote(msg)
                    .setContentUrl(Uri.parse(url))
                    .build();

            ShareDialog shareDialog = new ShareDialog(ctx);
            // Success is signalled by calling onError with null, while cancel and failure pass
            // "cancel" and "error". The argument is therefore the outcome code, with null meaning
            // success.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    listener.onError(null);
                    PnLog.d(TAG, "FacebookHelper-----share onSuccess---- ");
                }

                @Override
                public void onCancel() {
                    PnLog.d(TAG, "FacebookHelper-----share onCancel---- ");
                    listener.onError("cancel");
                }

                @Override
                public void onError(FacebookException e) {
                    if (e != null) {
                        e.printStackTrace();
                        PnLog.d(TAG, "FacebookHelper-----share onError---- message" + e.toString());
                    } else {
                        PnLog.d(TAG, "FacebookHelper-----share onError---- ");
                    }
                    listener.onError("error");
                }
            });
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } catch (Throwable e) {
            e.printStackTrace();
            listener.onError("error");
        }
    }

    /**
     * @param ctx
     * @param image
     * @param listener
     */
    public void facebookFeedWithImage(Activity ctx, Bitmap image, final IFeedListener listener) {
        // The same install check as feedWithLink applies, but this path does not initialize the
        // SDK first.
        if (!PnUtils.isInstalled(ctx, "com.facebook.katana")) {
            PnLog.d(TAG, "Facebook no installed");
            PnMessage.showMessageTranslate("ALERT_INSTALL_FB");
            return;
        }
        PnLog.d(TAG, "Facebook share pic");
        try {
            // The bitmap is passed to the dialog in memory. No file is written on this path,
            // unlike instagramFeed.
            SharePhoto sharePhoto = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(sharePhoto)
                    .build();
            ShareDialog shareDialog = new ShareDialog(ctx);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    PnLog.d(TAG, "FacebookHelper--share image onSuccess-- ");
                    listener.onError(null);
                }

                @Override
                public void onCancel() {
                    PnLog.d(TAG, "FacebookHelper--share image onCancel-- ");
                    listener.onError("cancel");
                }

                @Override
                public void onError(FacebookException e) {
                    e.printStackTrace();
                    if (e != null) {
                        PnLog.d(TAG, "FacebookHelper--share onError-- message" + e.getMessage());
                    } else {
                        PnLog.d(TAG, "FacebookHelper--share onError-- ");
                    }
                    listener.onError("error");
                }
            });
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } catch (Throwable e) {
            e.printStackTrace();
            listener.onError("error");
        }
    }

    /**
     * Writes the bitmap as a JPEG into the app's external cache and hands it to Instagram through
     * a FileProvider URI. Nothing happens at all when external storage is not mounted, and no
     * result is reported to the caller.
     */
    public static void instagramFeed(Activity ctx, Bitmap bitmap) {
        FileOutputStream out = null;
        String type = "image/*";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Naming the file <millis>.jpeg gives each share its own file in the cache directory.
            String filename = ctx.getExternalCacheDir().toString() + "/" + System.currentTimeMillis() + ".jpeg";
            File outputFile = new File(filename);
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdir();
            }
            PnLog.d(TAG, "instagramFeed-file:" + filename);
            try {
                out = new FileOutputStream(outputFile);
                // Compressed at JPEG quality 90 out of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The stream is closed whether or not compression succeeded. If opening the file
            // failed, out stays null, the close is skipped and the share intent is still built.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String feedProviderAuthorities = PnUtils.getFileproviderAuthorities();
            PnLog.d(TAG, "fileprovider Path: " + feedProviderAuthorities);
            // The authority must match a FileProvider declared in the manifest that covers the
            // external cache directory; otherwise getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(ctx, feedProviderAuthorities, outputFile);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(type);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setPackage("com.instagram.android");
            // Because the intent is restricted to the Instagram package, the chooser opens only
            // when that app can handle it. Otherwise a translated install prompt is shown.
            if (ctx.getPackageManager().resolveActivity(share, 0) != null) {
                ctx.startActivity(Intent.createChooser(share, "Share to"));
            } else {
                PnLog.d(TAG, "instagram no installed");
                PnMessage.showMessageTranslate("ALERT_INSTALL_INSTAGRAM");
            }
        }
    }

    /**
     * fb_mobile_rate
     */
    public void appEventNameRated() {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, appEventNameRated return! ");
            return;
        }
        PnLog.d(TAG, "appEventNameRated");
        // No Context is passed in, so the application context is used for both the trackedEvent
        // check and the logger.
        if (PnEventHelper.getInstance(PnApplication.mPnApplication).trackedEvent(PnApplication.mPnApplication, AppEventsConstants.EVENT_NAME_RATED)) {
            PnLog.d(TAG, "appEventNameRated>> 取消统计：" + AppEventsConstants.EVENT_NAME_RATED);
        } else {
            // Sent with a value of 0.0 and no parameters.
            AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null).logEvent(AppEventsConstants.EVENT_NAME_RATED, 0.0, null);
        }
    }
}
