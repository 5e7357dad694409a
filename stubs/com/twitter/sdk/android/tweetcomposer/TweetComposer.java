// Stand-in for Twitter Kit's TweetComposer (not available here): builds a plain ACTION_SEND
// share intent with the tweet text (+ url) and the image.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {

    public static class Builder {
        private String text;
        private URL url;
        private Uri imageUri;

        public Builder(Context context) {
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

        /**
         * Always a plain ACTION_SEND, whereas Twitter Kit targets the Twitter app and falls back
         * to a web tweet intent when that app is missing.
         */
        public Intent createIntent() {
            StringBuilder tweet = new StringBuilder(text != null ? text : "");
            if (url != null) {
                if (tweet.length() > 0) {
                    tweet.append(' ');
                }
                tweet.append(url.toString());
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, tweet.toString());
            intent.setType("text/plain");
            if (imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.setType("image/jpeg");
            }
            return intent;
        }
    }
}
