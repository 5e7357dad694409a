/*
 * Login picks a helper for the named network. The Facebook and Twitter helpers report back through
 * relay forwarders, while Google and VK results arrive only through onActivityResult, where this
 * class turns them into GoogleAuth or VKAuth. Because of that, the same callbackManager,
 * twitterAuthClient and googleApiClient used by login must also receive each result. The one
 * callback is shared by all four networks, so a caller knows which network answered only from the
 * credential's type.
 */
package com.valronix.fastore.network;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.valronix.fastore.R;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

/**
 * Runs the sign-in flow of one social network for an activity and hands the resulting credential
 * to the callback (null when the user cancelled). The activity must forward onActivityResult here.
 * Networks are named as in User.setSocialAttached: "facebook", "google", "twitter", "vk".
 */
public class SocialLogin implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SocialLogin";

    private final FragmentActivity activity;
    private final Callback<AuthInterface, AppError> callback;
    /**
     * Made once per instance because the Facebook helper registers its callback on this manager,
     * and only this manager, fed in onActivityResult, can fire it.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Kept for the same reason as the manager above: the Twitter helper's callback runs only when
     * this same client receives the activity result.
     */
    private final TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
    private final GoogleApiClient googleApiClient;

    /**
     * Must be built in the activity's onCreate: the Google client is auto-managed under clientId.
     */
    public SocialLogin(FragmentActivity activity, int clientId, Callback<AuthInterface, AppError> callback) {
        this.activity = activity;
        this.callback = callback;
        // requestIdToken with the server client id makes a successful sign-in carry the ID token
        // that onActivityResult passes on as a GoogleAuth.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.google_server_client_id))
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, clientId, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * An unknown or null network matches no branch, so nothing starts and the callback is never
     * called.
     */
    public void login(String network) {
        if ("facebook".equals(network)) {
            FacebookHelper.login(activity, callbackManager, this.<FacebookAuth>relay());
        } else if ("google".equals(network)) {
            // No callback is passed here; the outcome comes back as an activity result with
            // GooglePlusHelper.RC_SIGN_IN.
            GooglePlusHelper.login(activity, googleApiClient);
        } else if ("twitter".equals(network)) {
            TwitterHelper.login(activity, twitterAuthClient, this.<TwitterAuth>relay());
        } else if ("vk".equals(network)) {
            VKHelper.login(activity);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both get every result whatever its request code, before the Google and VK handling
        // below.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        // The early return keeps Google results away from VKSdk.
        if (requestCode == GooglePlusHelper.RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                callback.onCompleted(new GoogleAuth(result.getSignInAccount().getIdToken()));
            } else if (result != null && result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                callback.onCompleted(null);
            } else {
                // A missing result or any failure status other than a cancel becomes a generic
                // AppError.
                callback.onError(new AppError());
            }
            return;
        }
        // Every request code other than the Google one is offered to VKSdk.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                callback.onCompleted(new VKAuth(token));
            }

            @Override
            public void onError(VKError error) {
                // A cancelled sign-in may come without an error object.
                if (error == null || error.errorCode == VKError.VK_CANCELED) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(new AppError());
                }
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; the login callback is not told about a failed Google connection.
        Log.w(TAG, "Google connection failed");
    }

    /**
     * Java generics do not accept a Callback<FacebookAuth> where a Callback<AuthInterface> is
     * expected, so this builds a new forwarder for each call, typed for the helper, that hands
     * results and errors to the shared callback unchanged.
     */
    private <A extends AuthInterface> Callback<A, AppError> relay() {
        return new Callback<A, AppError>() {
            @Override
            public void onCompleted(A result) {
                callback.onCompleted(result);
            }

            @Override
            public void onError(AppError error) {
                callback.onError(error);
            }
        };
    }
}
