/*
 * Carries a Facebook access token and serialises it as {"auth":{"accessToken":...}} for the
 * Facebook sign-in and link paths taken from Auth.
 */
package com.valronix.fastore.network;

import com.valronix.fastore.models.Auth;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth implements AuthInterface {

    private String accessToken;

    public FacebookAuth(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String getJsonAuth() {
        JSONObject json = new JSONObject();
        JSONObject inner = new JSONObject();
        try {
            inner.put("accessToken", accessToken);
            // The token sits in an inner object under "auth", the same shape the other
            // AuthInterface classes produce.
            json.put("auth", inner);
        } catch (JSONException e) { }
        return json.toString();
    }

    @Override
    public String getPath() {
        return Auth.AUTH_FB;
    }

    @Override
    public String getLinkPath() {
        return Auth.FB_LINK;
    }
}
