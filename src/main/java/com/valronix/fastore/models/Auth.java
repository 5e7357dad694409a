/*
 * Signs the user in and renews tokens through the RestifizerManager held by Networking. login and
 * refreshToken both post with client auth and, on success, pass the response to setAuth. setAuth
 * parses it with Gson, installs the access token as bearer auth, stores the tokens in AppFacade,
 * marks the user logged in and registers the device id. Only login then runs setUserAndSeller,
 * which loads the current user and then the seller. Refresh outcomes go out on the AppFacade bus
 * as TokenRefresh, and a rejected refresh sends the user to LoginActivity.
 */
package com.valronix.fastore.models;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valronix.fastore.AppFacade;
import com.valronix.fastore.LoginActivity;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Chain;
import com.valronix.fastore.common.Chainer;
import com.valronix.fastore.events.TokenRefresh;
import com.valronix.fastore.network.AuthInterface;
import com.valronix.fastore.network.Networking;
import com.valronix.restifizer.RestifizerCallback;
import com.valronix.restifizer.RestifizerManager;
import com.valronix.restifizer.RestifizerRequest;
import com.valronix.restifizer.RestifizerResponse;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth {

    /**
     * Token endpoint that refreshToken posts the refresh grant to.
     */
    public static final String AUTH = "oauth";

    /**
     * Each social network has one sign-in path and one account-linking path.
     */
    public static final String AUTH_GOOGLE = "api/users/snAuth/google";
    public static final String GOOGLE_LINK = "api/users/me/linked-accounts/google";

    public static final String AUTH_FB = "api/users/snAuth/facebook";
    public static final String FB_LINK = "api/users/me/linked-accounts/facebook";

    public static final String AUTH_TWITTER = "api/users/snAuth/twitter";
    public static final String TWITTER_LINK = "api/users/me/linked-accounts/twitter";

    public static final String AUTH_VK = "api/users/snAuth/vk";
    public static final String VK_LINK = "api/users/me/linked-accounts/vk";

    private static final String TAG = "Auth";
    public static final String RESOURCE_PATH_FCM = "api/users/me/device-id";

    /**
     * The SerializedName keys follow the token response's JSON, so Gson fills these fields
     * directly.
     */
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private int expiresIn;

    /**
     * Client auth is used because no user token exists yet. On success the callback receives the
     * Auth that setAuth has already stored. On failure it receives the response error wrapped in
     * AppError.
     */
    public static void login(AuthInterface authInterface, final Callback<Auth, AppError> callback) {
        RestifizerManager restifizerManager = Networking.getInstance().getRestifizerManager();

        RestifizerRequest request = restifizerManager.resourceAt(authInterface.getPath());
        request
                .withClientAuth()
                .post(authInterface.getJsonAuth(), new RestifizerCallback() {
                    @Override
                    public void onCallback(RestifizerResponse restifizerResponse) {
                        if (!restifizerResponse.hasError) {
                            Auth auth = setAuth(restifizerResponse, false);
                            callback.onCompleted(auth);
                        } else {
                            callback.onError(new AppError(restifizerResponse.error));
                        }
                    }
                });
    }

    /**
     * Does nothing when AppFacade holds no current user. setAuth calls it before setUserAndSeller,
     * so after a login it acts on whichever user AppFacade held at that moment.
     */
    public static void registerToken() {
        User user = AppFacade.getInstance().getCurrentUser();
        if (user != null) {
            user.saveDeviceId(AppFacade.getInstance().getFCMToken());
        }
    }

    /**
     * Swaps the stored refresh token for new tokens; it posts TokenRefresh(true) on success and
     * TokenRefresh(false) on failure.
     */
    public static void refreshToken(final Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body is {"grant_type": "refresh_token", "refresh_token": ...}, and the token is
            // the one setAuth saved last.
            jsonObject.put("grant_type", "refresh_token");
            jsonObject.put("refresh_token", AppFacade.getInstance().getRefreshToken());

            RestifizerManager restifizerManager = Networking.getInstance().getRestifizerManager();

            RestifizerRequest request = restifizerManager.resourceAt(AUTH);
            request
                    .withClientAuth()
                    .post(jsonObject.toString(), new RestifizerCallback() {
                        @Override
                        public void onCallback(RestifizerResponse restifizerResponse) {
                            if (!restifizerResponse.hasError) {
                                setAuth(restifizerResponse, true);
                                AppFacade.getInstance().getBus().post(new TokenRefresh(true));
                            } else {
                                // A 400 or 401 means the refresh token was rejected, so the
                                // session is dropped and the login screen opens; other failures
                                // keep the user. FLAG_ACTIVITY_NEW_TASK lets the activity start
                                // from a context that is not an Activity.
                                if (restifizerResponse.statusCode == 400 || restifizerResponse.statusCode == 401) {
                                    AppFacade.getInstance().clearUser();
                                    Intent i = new Intent(context, LoginActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                }
                                // Any failure posts TokenRefresh(false), so ErrorHandler drops
                                // the waiting requests and refreshes again on the next 401.
                                AppFacade.getInstance().getBus().post(new TokenRefresh(false));
                                Log.w(TAG, restifizerResponse.error);
                            }
                        }
                    });
        } catch (JSONException e) {
            // Reached only if building the JSON fails. In that case no request is sent and no
            // TokenRefresh is posted.
            Log.w(TAG, e);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * When refreshToken is true, the user and seller are not reloaded.
     */
    private static Auth setAuth(RestifizerResponse restifizerResponse, boolean refreshToken) {
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<Auth>() {
        }.getType();
        Auth auth = gson.fromJson(restifizerResponse.response, type);
        // Bearer auth is set before the tokens are stored, so requests built after this returns
        // use the new access token.
        setBearerAuth(auth);

        AppFacade.getInstance().setAuth(auth);
        // This stored refresh token is what the next refreshToken call sends.
        AppFacade.getInstance().setRefreshToken(auth.refreshToken);
        AppFacade.getInstance().setLoggedIn(true);

        registerToken();
        // user and seller are loaded only on login, not on token refresh
        if (!refreshToken) {
            setUserAndSeller();
        }

        return auth;
    }

    /**
     * Sets the access token as the bearer credentials on the RestifizerManager held by Networking.
     */
    public static void setBearerAuth(Auth auth) {
        RestifizerManager restifizerManager = Networking.getInstance().getRestifizerManager();

        restifizerManager.configBearerAuth(auth.getAccessToken());
    }

    /**
     * Three steps run in order: fetch user "me", then fetch seller "me" if a user came back, then
     * store the seller. Each step hands on by calling next and ends the chain by calling done.
     */
    private static void setUserAndSeller() {
        new Chainer()
                .when(new Chain<Runnable, Callback<User, AppError>>() {
                    @Override
                    public Runnable execute(final Callback<User, AppError> next, Chain.Done done) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                User.findById("me", next);
                            }
                        };
                    }
                })
                .then(new Chain<Callback<User, AppError>, Callback<Seller, AppError>>() {
                    @Override
                    public Callback<User, AppError> execute(final Callback<Seller, AppError> next, final Chain.Done done) {
                        return new Callback<User, AppError>() {
                            @Override
                            public void onCompleted(User result) {
                                // The user is stored even when null. A null user ends the chain
                                // before the seller lookup, so the seller fields keep their old
                                // values.
                                AppFacade.getInstance().setCurrentUser(result);
                                if (result != null) {
                                    Seller.findOneById("me", next);
                                } else {
                                    done.done(null);
                                }
                            }

                            @Override
                            public void onError(AppError error) {
                                done.done(error);
                            }
                        };
                    }
                })
                .then(new Chain<Callback<Seller, AppError>, Chain.Done>() {
                    @Override
                    public Callback<Seller, AppError> execute(final Done next, final Chain.Done done) {
                        return new Callback<Seller, AppError>() {
                            @Override
                            public void onCompleted(Seller result) {
                                // A null seller marks the user as not a seller.
                                AppFacade.getInstance().setIsSeller(result != null);
                                AppFacade.getInstance().setCurrentSeller(result);

                                done.done(null);
                            }

                            @Override
                            public void onError(AppError error) {
                                // A seller lookup error ends the chain without an error and leaves
                                // the seller fields unchanged.
                                done.done(null);
                            }
                        };
                    }
                })
                .done(new Chain.Done() {
                    @Override
                    public void done(Throwable error) {
                        // Only a failed user lookup reaches here with an error, and it is only
                        // logged.
                        if (error != null) {
                            Log.w(TAG, error);
                        }
                    }
                });
    }
}
