/*
 * Wraps a Google ID token, exposes it through getToken, and serialises it as
 * {"auth":{"idToken":...}} for the Google sign-in and link paths taken from Auth.
 */
package com.valronix.fastore.network;

import com.valronix.fastore.models.Auth;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuth implements AuthInterface {
    private String idToken;

    public GoogleAuth(String idToken) {
        this.idToken = idToken;
    }

    public String getToken() {
        return idToken;
    }

    @Override
    public String getJsonAuth() {
        JSONObject res = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            // The key here is idToken, unlike the accessToken key used by the Facebook, Twitter
            // and VK credentials.
            jsonObject.put("idToken", idToken);
            res.put("auth", jsonObject);
        } catch (JSONException e) {}
        return res.toString();
    }

    @Override
    public String getPath() {
        return Auth.AUTH_GOOGLE;
    }

    @Override
    public String getLinkPath() {
        return Auth.GOOGLE_LINK;
    }


}
