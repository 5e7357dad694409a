package com.valronix.fastore.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the Facebook access token under auth.accessToken.
 */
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
            json.put("auth", inner);
        } catch (JSONException e) { }
        return json.toString();
    }

    @Override
    public String getPath() {
        return "api/users/snAuth/facebook";
    }

    @Override
    public String getLinkPath() {
        return "api/users/me/linked-accounts/facebook";
    }
}
