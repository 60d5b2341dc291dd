/*
 * Connects the app to Twitter by setting up the Twitter kit, running its OAuth login and opening
 * the tweet composer with text, a link and an optional image. A shared instance holds one lazily
 * built TwitterAuthClient that login uses. Sharing is static: it checks that the Twitter app is
 * installed and writes the bitmap as a JPEG into the app cache. It exposes that file through the
 * FileProvider authority from PnUtils and attaches the content URI to the composer. If any step of
 * the image path fails, the composer still opens without the image.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class TwitterHelper {
    private static final String TAG = "PnSDK TwitterHelper";
    volatile TwitterAuthClient authClient;
    private static TwitterHelper instance = null;

    /**
     * Creates the instance on the first call without locking and returns that same object
     * afterwards.
     */
    public static TwitterHelper getInstance() {
        // Return the instance
        if (instance != null) {
            return instance;
        }
        instance = new TwitterHelper();
        return instance;
    }

    /**
     * Twitter kit setup that getId, getTwitterAuthClient and login rely on, so it must be called
     * before them.
     */
    public void initialize(Activity ctx) {
        Twitter.initialize(ctx);
    }

    /**
     * Returns the active session's id as decimal text, or an empty string when no session exists
     * or the id is negative.
     */
    private String getId() {
        TwitterSession session =
                TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            return "";
        }
        long id = session.getId();
        if (id < 0) {
            return "";
        }
        PnLog.d(TAG, "getId: " + id);
        return String.valueOf(id);
    }

    /**
     * Double-checked creation on the volatile field, so concurrent callers end up sharing one
     * client.
     */
    public TwitterAuthClient getTwitterAuthClient() {
        PnLog.d(TAG, "getTwitterAuthClient");
        if (authClient == null) {
            synchronized (TwitterHelper.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }

    public void login(Activity activity) {
        // The result is only logged: success records the user name, user id and session id, and
        // failure records the message; the caller gets nothing back. The Twitter kit delivers the
        // outcome through the client's onActivityResult, so the activity must pass its result to
        // the client from getTwitterAuthClient.
        getTwitterAuthClient().authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(final Result<TwitterSession> result) {
                PnLog.d(TAG, "Twitter登录成功,开始请求服务器");
                String name = result.data.getUserName();
                long userId = result.data.getUserId();
                long id = result.data.getId();
                PnLog.d(TAG, "twitter, userId:" + userId + " name:" + name
                        + " id:" + id);
            }

            @Override
            public void failure(TwitterException e) {
                PnLog.d(TAG, "Twitter登录失败 ：" + e.getMessage());
            }
        });
    }

    public static void feedWithImage(Activity ctx, String content, URL url, Bitmap bitmap) {
        // The check is by package name; without the app, a translated install prompt is shown and
        // no composer opens.
        if (PnUtils.isInstalled(ctx, "com.twitter.android")) {
            Uri contentUri = null;

            // Any failure while writing or exposing the image is caught here and leaves contentUri
            // null, so the composer opens with text and link only.
            try {
                contentUri = getImgUri(ctx, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            TweetComposer.Builder builder =
                    new TweetComposer.Builder(ctx)
                            .text(content)
                            .url(url);

            if (contentUri != null) {
                builder = builder.image(contentUri);
            } else {
                PnLog.d(TAG, "get Image uri faile!");
            }

            builder.show();

        } else {
            PnLog.d(TAG, "twitter no installed");
            PnMessage.showMessageTranslate("ALERT_INSTALL_TWITTER");
        }
    }

    /**
     * Returns a content URI instead of a file path so that the Twitter app, running in its own
     * process, can read the image through the provider.
     */
    private static Uri getImgUri(Activity activity, Bitmap image) throws IOException {
        //文件路径
        File imgFile = new File(activity.getCacheDir(), "pnsdk/images");
        //生成文件名
        File targetFile = new File(imgFile, "temp_" + System.currentTimeMillis() + ".jpg");

        //若文件夹不存在沂创建文件夹*必须
        File parentFile = targetFile.getParentFile();
        // Creates the pnsdk/images folder under the cache directory when it is missing, which the
        // stream below needs; the file name includes the current millisecond time, so each share
        // writes a new file.
        parentFile.mkdirs();


        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(targetFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // jpg 格式有损压缩
        image.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = null;
        try {
            // getUriForFile throws if the authority does not match a declared FileProvider or the
            // cache path is not in its configured paths; the throwable is only logged, and null is
            // returned.
            String providerUrl = PnUtils.getFileproviderAuthorities();
            uri = FileProvider.getUriForFile(activity, providerUrl, targetFile);
            PnLog.d(TAG, "getImgUri-- " + uri);
        } catch (Throwable e) {
            PnLog.d(TAG, e.getMessage());
            e.printStackTrace();
        }

        return uri;
    }
}
