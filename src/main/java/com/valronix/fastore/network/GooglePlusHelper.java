/*
 * Starts Google sign-in and Google+ sharing as activities for result. Sign-in uses RC_SIGN_IN and
 * sharing uses GOOGLE_REQUEST_CODE, so the calling screen's onActivityResult must tell the two
 * apart. Login calls connect on the GoogleApiClient unless it is already connecting, then launches
 * the sign-in intent at once. Logout signs out only when the client is connected.
 */
package com.valronix.fastore.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusShare;

public class GooglePlusHelper {

    public static final int RC_SIGN_IN = 6001;
    public static final int GOOGLE_REQUEST_CODE = 1002;

    /**
     * The fragment overload sends the result to the fragment's onActivityResult; otherwise it
     * matches the Activity overload.
     */
    public static void login(final Fragment fragment, final GoogleApiClient mGoogleApiClient) {
        if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static void login(final Activity activity, final GoogleApiClient mGoogleApiClient) {
        if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static void logout(GoogleApiClient mGoogleApiClient) {
        // A null or disconnected client makes logout do nothing.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
    }

    public static void shareNews(Activity activity, SocialShare shared) {
        PlusShare.Builder builder = new PlusShare.Builder(activity);
        builder.setType("text/plain");
        // Title, description and content link go on separate lines of plain text; the image URL is
        // attached as the content URL only when present.
        builder.setText(shared.getTitle() + "\n" + shared.getDescription() + "\n" + shared.getContentUrl());
        if (shared.getImageUrl() != null)
            builder.setContentUrl(Uri.parse(shared.getImageUrl()));
        Intent shareIntent = builder.getIntent();
        activity.startActivityForResult(shareIntent, GOOGLE_REQUEST_CODE);
    }
}
