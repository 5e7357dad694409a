// Stand-in for Twitter Kit's TwitterAuthClient (not available here): authorize() asks for a
// sign-in with the intent action "com.twitter.sdk.android.AUTHORIZE"; the result intent carries
// the extras "token", "secret", "user_id" (long), "screen_name" and optionally "email".
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";
    public static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;
    private String email;

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), getRequestCode());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != getRequestCode() || callback == null) {
            return;
        }
        Callback<TwitterSession> pending = callback;
        callback = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            TwitterSession session = new TwitterSession(
                    new TwitterAuthToken(data.getStringExtra("token"), data.getStringExtra("secret")),
                    data.getLongExtra("user_id", 0), data.getStringExtra("screen_name"));
            email = data.getStringExtra("email");
            Twitter.getSessionManager().setActiveSession(session);
            pending.success(new Result<>(session, null));
        } else {
            pending.failure(new TwitterException("Authorize failed."));
        }
    }

    /**
     * The session argument is ignored and no request is made: the address comes from the last
     * authorize result, whereas Twitter Kit asks the Twitter API for the session's e-mail.
     */
    public void requestEmail(TwitterSession session, Callback<String> callback) {
        if (email != null) {
            callback.success(new Result<>(email, null));
        } else {
            callback.failure(new TwitterException("No e-mail address for this user."));
        }
    }
}
