/*
 * Handles Twitter login, logout and tweet sharing. Login authorises through the given
 * TwitterAuthClient and builds a TwitterAuth from the session token and secret. It then asks for
 * the user's email, and the callback gets the TwitterAuth whether or not that request succeeds;
 * the email itself is not used. Sharing opens the tweet composer for a result with
 * TWITTER_REQUEST_CODE.
 */
package com.valronix.fastore.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class TwitterHelper {

    public static final int TWITTER_REQUEST_CODE = 1001;

    public static void login(final Activity context, final TwitterAuthClient twitterAuthClient, final Callback<TwitterAuth, AppError> callback) {
        twitterAuthClient.authorize(context, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> twitterSessionResult) {
                        TwitterSession session = twitterSessionResult.data;
                        TwitterAuthToken twitterAuthToken = session.getAuthToken();
                        final String token = twitterAuthToken.token;
                        final String secret = twitterAuthToken.secret;
                        final TwitterAuth twitterAuth = new TwitterAuth(token, secret);

                        // Completion waits for the email request, so the caller hears back only
                        // after it returns.
                        twitterAuthClient.requestEmail(session, new com.twitter.sdk.android.core.Callback<String>() {
                            @Override
                            public void success(Result<String> emailResult) {
                                callback.onCompleted(twitterAuth);
                            }

                            @Override
                            public void failure(TwitterException e) {
                                // Failure of the email request still completes with the
                                // credentials, so the email is optional for login.
                                callback.onCompleted(twitterAuth);
                            }
                        });
                    }
                    @Override
                    public void failure(TwitterException e) {
                        // Only a failed authorisation reaches the caller as an error.
                        callback.onError(new AppError(e));
                    }
                }
        );
    }

    public static void logout(Context context) {
        try {
            // Clears the active session, then logs out; an exception from either call is
            // discarded.
            Twitter.getSessionManager().clearActiveSession();
            Twitter.logOut();
        } catch (Exception e) {}
    }

    public static void shareNews(Activity activity, SocialShare shared) {
        try {
            TweetComposer.Builder builder = new TweetComposer
                    .Builder(activity)
                    .text(shared.getTitle() + "\n" + shared.getDescription())
                    .url(new URL(shared.getContentUrl()));
            // The photo is a file with that name at the root of external storage, attached only
            // when the name is non-empty.
            if (shared.getPhotoName() != null && !shared.getPhotoName().isEmpty()) {
                File photo = new File(Environment.getExternalStorageDirectory() + File.separator + shared.getPhotoName());
                builder.image(Uri.fromFile(photo));
            }
            Intent intent = builder.createIntent();
            activity.startActivityForResult(intent, TWITTER_REQUEST_CODE);
        } catch (IOException e) {
            Log.w("TwitterHelper", "shareNews: ", e);
        }
    }
}
