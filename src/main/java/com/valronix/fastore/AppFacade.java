/*
 * Process-wide holder for session state and small settings, stored in several SharedPreferences
 * files ("User", "Auth", "checkFirst", "Settings", "filter"). initialize must run once before
 * getInstance returns anything but null. The constructor wires an Otto Bus with the ErrorHandler
 * registered as a subscriber. The user, seller and auth objects are read lazily from their JSON in
 * preferences on the first get and written through on every set, so the field and the stored copy
 * stay in step. clearUser resets all of these, and logout sends the app back to the login screen
 * before calling it.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;
import com.valronix.fastore.models.Auth;
import com.valronix.fastore.models.Seller;
import com.valronix.fastore.models.User;
import com.valronix.fastore.network.ErrorHandler;
import com.valronix.fastore.network.FacebookHelper;
import com.valronix.fastore.network.GooglePlusHelper;
import com.valronix.fastore.network.TwitterHelper;
import com.valronix.fastore.network.VKHelper;

public class AppFacade {
    /**
     * Public and mutable; it stays null until initialize is called, so getInstance returns null
     * before that.
     */
    public static AppFacade INSTANCE = null;

    private Context context;
    private Bus bus;
    private ErrorHandler errorHandler;

    private Seller currentSeller;

    private User currentUser;
    private Auth auth;

    private boolean requested;

    public static AppFacade getInstance() {
        return INSTANCE;
    }

    public static void initialize(Context context) {
        // Later calls are ignored, so the first context passed is the one kept for every
        // preferences lookup.
        if (INSTANCE == null) INSTANCE = new AppFacade(context);
    }

    private AppFacade(Context context) {
        this.context = context;
        errorHandler = new ErrorHandler();
        bus = new Bus();
        // Registering the error handler here means it receives, from the start, any events it
        // subscribes to that are posted on this bus.
        bus.register(errorHandler);
    }

    /**
     * Maps the active network to a code: 1 Wi-Fi, 2 mobile, 3 WiMAX, 4 any other connected type, 5
     * no active or no connected network. It uses the context argument, not the stored one.
     */
    public int currentConnectionState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        int state;
        if (ni != null && ni.isConnected()) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                state = 1;
            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                state = 2;
            } else if (ni.getType() == ConnectivityManager.TYPE_WIMAX) {
                state = 3;
            } else state = 4;
        } else state = 5;

        return state;
    }

    public boolean isInternet() {
        int conn = currentConnectionState(context);
        // Codes 1 through 4 all mean connected, so an unusual link type (4) still counts as
        // internet; only 5 returns false.
        return conn > 0 && conn < 5;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public Bus getBus() {
        return bus;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
        // The password is reset on the passed object itself before serialization, so the caller's
        // instance is changed too.
        if (this.currentUser != null)
            currentUser.setPassword("");
        SharedPreferences preferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null user is serialized as well and replaces the stored entry; clearUser relies on
        // this to wipe it.
        editor.putString("currentUser", new GsonBuilder().setPrettyPrinting().create().toJson(currentUser));
        editor.apply();
    }

    public User getCurrentUser() {
        // Preferences are read only when the field is null, for example after a restart; later
        // calls return the cached object.
        if (currentUser == null) {
            SharedPreferences preferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
            currentUser = new Gson().fromJson(preferences.getString("currentUser", ""), User.class);
        }
        // Because of this fallback to a new User, callers never get null here, unlike
        // getCurrentSeller and getAuth.
        if (currentUser == null)
            currentUser = new User();

        return currentUser;
    }

    public void setCurrentSeller(Seller currentSeller) {
        this.currentSeller = currentSeller;
        SharedPreferences preferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("currentSeller", new GsonBuilder().setPrettyPrinting().create().toJson(currentSeller));
        editor.apply();
    }

    public Seller getCurrentSeller() {
        if (currentSeller == null) {
            SharedPreferences preferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
            currentSeller = new Gson().fromJson(preferences.getString("currentSeller", ""), Seller.class);
        }
        // May return null when no seller has been stored.
        return currentSeller;
    }

    public Auth getAuth() {
        if (auth == null) {
            SharedPreferences preferences = context.getSharedPreferences("Auth", Context.MODE_PRIVATE);
            auth = new Gson().fromJson(preferences.getString("auth", ""), Auth.class);
        }
        return auth;
    }

    /**
     * Returns true exactly once per key, because the first call records false for that key.
     * Example: isFirstOpenActivity("Main") gives true, then false on every later call until the
     * "checkFirst" file is cleared.
     */
    public boolean isFirstOpenActivity(String activity) {
        SharedPreferences preferences = context.getSharedPreferences("checkFirst", Context.MODE_PRIVATE);
        boolean first = preferences.getBoolean(activity, true);
        if (first)
            saveFirstOpenActivity(activity);
        return first;
    }

    private void saveFirstOpenActivity(String activity) {
        SharedPreferences preferences = context.getSharedPreferences("checkFirst", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(activity, false);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so an
        // immediate re-read already sees false.
        editor.apply();
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
        SharedPreferences preferences = context.getSharedPreferences("Auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("auth", new GsonBuilder().setPrettyPrinting().create().toJson(auth));
        editor.apply();

        // The refresh token is copied into the "User" file, so getRefreshToken works without
        // decoding the stored Auth JSON; a null auth clears it.
        if (auth != null) {
            setRefreshToken(auth.getRefreshToken());
        } else setRefreshToken(null);
    }

    public void showSnack(View v, int titleId, View.OnClickListener clickListener) {
        Snackbar.make(v, titleId, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_sign_in, clickListener).show();
    }

    public boolean isLoggedIn() {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE).getBoolean("isLogged", false);
    }

    public void setLoggedIn(boolean logged) {
        SharedPreferences preferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isLogged", logged);
        editor.apply();
    }

    public boolean isSeller() {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE).getBoolean("isSeller", false);
    }

    /**
     * Returns null until setFCMToken has stored a value.
     */
    public String getFCMToken() { return context.getSharedPreferences("User", Context.MODE_PRIVATE).getString("fcmToken", null); }

    public void setSharedSocial(String socialName, boolean shared) {
        SharedPreferences preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(socialName, shared);
        editor.apply();
    }

    /**
     * Defaults to false for any social network name that was never set.
     */
    public boolean getSharedSocial(String socialName) {
        SharedPreferences preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return preferences.getBoolean(socialName, false);
    }

    public void setFCMToken(String token) {
        SharedPreferences preferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fcmToken", token);
        editor.apply();
    }

    public void setIsSeller(boolean isSeller) {
        SharedPreferences preferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isSeller", isSeller);
        editor.apply();
    }

    public void setRefreshToken(String refreshToken) {
        SharedPreferences preferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("refresh_token", refreshToken);
        editor.apply();
    }

    public String getRefreshToken() {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE).getString("refresh_token", null);
    }

    /**
     * Held only in memory: it is not persisted and resets to false whenever the process restarts.
     */
    public boolean isRequested() {
        return requested;
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }

    public void logout(Activity activity) {
        logout(null, activity);
    }

    public void logout(@Nullable Bundle data, Activity activity) {
        // The login screen is launched only when the stored logged-in flag is set; clearUser runs
        // either way.
        if (isLoggedIn()) {
            AppFacade.getInstance().getCurrentUser().logout();

            Intent intent = new Intent(context, LoginActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Together these flags start the login activity in a fresh task and drop the existing
            // back stack, so Back cannot return to screens from the old session.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            context.startActivity(intent);
            // Must follow startActivity so the custom transition applies to this launch.
            activity.overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        }
        clearUser();
    }

    /**
     * Signs out of each social provider in turn; the Google client passed in is handed straight to
     * its helper.
     */
    public void logoutSocial(Activity activity, GoogleApiClient googleApiClient) {
        FacebookHelper.logout(activity);
        VKHelper.logout(activity);
        GooglePlusHelper.logout(googleApiClient);
        TwitterHelper.logout(activity);
    }

    /**
     * Resets every session value. The login flag is cleared first, so isLoggedIn is already false
     * while the rest is reset.
     */
    public void clearUser() {
        setLoggedIn(false);
        setCurrentUser(null);
        setAuth(null);
        setCurrentSeller(null);
        setRefreshToken(null);
        setIsSeller(false);
        clearFilter();
    }

    private void clearFilter() {
        SharedPreferences preferences = context.getSharedPreferences("filter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Writing null for the key removes it from the "filter" file, as
        // SharedPreferences.Editor.putString treats null as a removal.
        editor.putString("filter", null);
        editor.apply();
    }
}
