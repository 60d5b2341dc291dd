/* Stand-in for Twitter Kit's TweetComposer: composes a tweet by handing text, link and image to the
 * Twitter app (com.twitter.android) with an ACTION_SEND intent. */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URL;

public class TweetComposer {

    private static final String TAG = "TweetComposer";

    public static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class Builder {
        private final Context context;
        private String text;
        private URL url;
        private Uri imageUri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        /** Text and link go together in EXTRA_TEXT; the image, if any, is EXTRA_STREAM. */
        public void show() {
            StringBuilder tweet = new StringBuilder();
            if (text != null) {
                tweet.append(text);
            }
            if (url != null) {
                if (tweet.length() > 0) {
                    tweet.append(' ');
                }
                tweet.append(url);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            // This always targets the Twitter app. Twitter Kit's show falls back to a web tweet
            // page in the browser when the app is missing, but here startActivity fails without
            // it.
            intent.setPackage(TWITTER_PACKAGE);
            intent.putExtra(Intent.EXTRA_TEXT, tweet.toString());
            if (imageUri != null) {
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setType("text/plain");
            }
            Log.d(TAG, "show text=" + tweet + " image=" + imageUri);
            context.startActivity(intent);
        }
    }
}
