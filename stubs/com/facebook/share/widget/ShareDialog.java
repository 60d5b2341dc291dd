/* Stand-in for the Facebook Android SDK's ShareDialog: hands the content to the Facebook app
 * (com.facebook.katana) by starting it for a result, and turns that result (through
 * CallbackManager.onActivityResult) into a FacebookCallback<Sharer.Result> call. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {

    private static final String TAG = "ShareDialog";

    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    /** Extra of a link share: the quote (the link itself is Intent.EXTRA_TEXT). */
    public static final String EXTRA_QUOTE = "quote";
    /** Extra of a photo share: ArrayList<Bitmap> of the photos. */
    public static final String EXTRA_PHOTOS = "photos";
    /** Extra of the request: the Mode name. */
    public static final String EXTRA_MODE = "mode";
    /** Extra of a RESULT_OK result: the id of the created post. */
    public static final String EXTRA_POST_ID = "post_id";

    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Share, callback,
                data -> new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
    }

    public void show(ShareContent content, Mode mode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.putExtra(EXTRA_MODE, mode.name());
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            intent.setType("text/plain");
            if (link.getContentUrl() != null) {
                intent.putExtra(Intent.EXTRA_TEXT, link.getContentUrl().toString());
            }
            intent.putExtra(EXTRA_QUOTE, link.getQuote());
        } else if (content instanceof SharePhotoContent) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                bitmaps.add(photo.getBitmap());
            }
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(EXTRA_PHOTOS, bitmaps);
        }
        Log.d(TAG, "show " + content.getClass().getSimpleName() + " mode=" + mode);
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
    }

}
