/*
 * Holds a Twitter OAuth token and secret, exposes both, and serialises them as
 * {"auth":{"accessToken":...,"accessSecret":...}} for the Twitter sign-in and link paths taken
 * from Auth.
 */
package com.valronix.fastore.network;

import com.valronix.fastore.models.Auth;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAuth implements AuthInterface {
    private String accessToken;
    private String accessSecret;

    public TwitterAuth(String accessToken, String accessSecret) {
        this.accessToken = accessToken;
        this.accessSecret = accessSecret;
    }

    public String getToken() {
        return accessToken;
    }

    public String getSecret() {
        return accessSecret;
    }

    @Override
    public String getJsonAuth() {
        JSONObject res = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("accessToken", accessToken);
            // Token and secret go into the same inner object, so the body carries both credentials
            // together.
            jsonObject.put("accessSecret", accessSecret);
            res.put("auth", jsonObject);
        } catch (JSONException e) {}

        return res.toString();
    }

    @Override
    public String getPath() {
        return Auth.AUTH_TWITTER;
    }

    @Override
    public String getLinkPath() {
        return Auth.TWITTER_LINK;
    }
}
