/*
 * Wraps the Facebook SDK for login with the email permission, logout, and link sharing. Both login
 * overloads launch the SDK read-permission login, then register a callback on the LoginManager
 * singleton that turns the result into a FacebookAuth. The caller's CallbackManager must therefore
 * receive the activity result for the callback to fire. Logout clears the WebView session cookies
 * as well as the SDK login.
 */
package com.valronix.fastore.network;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;

import java.util.Arrays;
import java.util.List;

public class FacebookHelper {

    public static final String TAG = "FacebookHelper";

    /**
     * The fragment overload routes the login activity result through the fragment; the rest
     * matches the Activity overload.
     */
    public static void login(final Fragment fragment, final CallbackManager fbManager, final Callback<FacebookAuth, AppError> callback) {
        FacebookSdk.sdkInitialize(fragment.getContext());
        List<String> permissionNeeds = Arrays.asList("email");
        LoginManager.getInstance().logInWithReadPermissions(fragment, permissionNeeds);
        // Registering after the launch still works, because the login result only arrives later
        // through the activity result.
        registerCallback(fbManager, callback);
    }

    public static void login(final Activity context, final CallbackManager fbManager, final Callback<FacebookAuth, AppError> callback) {
        FacebookSdk.sdkInitialize(context);
        List<String> permissionNeeds = Arrays.asList("email");
        LoginManager.getInstance().logInWithReadPermissions(context, permissionNeeds);
        registerCallback(fbManager, callback);
    }

    public static void logout(Context context) {
        FacebookSdk.sdkInitialize(context);
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // Only session cookies are removed; persistent cookies stay.
        cookieManager.removeSessionCookie();
        LoginManager.getInstance().logOut();
    }

    private static void registerCallback(CallbackManager fbManager, final Callback<FacebookAuth, AppError> callback) {
        LoginManager.getInstance().registerCallback(fbManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResults) {
                        // Only the token string is kept from the login result.
                        final String token = loginResults.getAccessToken().getToken();
                        FacebookAuth fbAuth = new FacebookAuth(token);
                        callback.onCompleted(fbAuth);
                    }

                    @Override
                    public void onCancel() {
                        // A cancel is reported as success with null, so callers must treat a null
                        // FacebookAuth as cancelled rather than as an error.
                        callback.onCompleted(null);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        callback.onError(new AppError(e));
                    }
                });
    }

    /**
     * Builds a link post from SocialShare and shows the share dialog. The image is optional and is
     * left out when getImageUrl is null. The outcome reaches callback once callbackManager is
     * given the dialog's activity result.
     */
    public static void shareNews(Activity activity, SocialShare shared, CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // The SDK is initialised here only when needed, unlike the login and logout methods, which
        // always call sdkInitialize.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity);
        }

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentUrl(Uri.parse(shared.getContentUrl()));
        builder.setContentDescription(shared.getDescription());
        builder.setContentTitle(shared.getTitle());
        if (shared.getImageUrl() != null)
            builder.setImageUrl(Uri.parse(shared.getImageUrl()));
        ShareLinkContent content = builder.build();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(callbackManager, callback);
        dialog.show(activity, content);
    }
}
