package com.valronix.fastore.network;

import com.valronix.fastore.models.Auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with user name and password: an OAuth2 password grant sent to the token endpoint.
 */
public class ClassicAuth implements AuthInterface {

    private String username;
    private String password;

    public ClassicAuth(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String getJsonAuth() {
        JSONObject json = new JSONObject();
        try {
            json.put("grant_type", "password");
            json.put("username", username);
            json.put("password", password);
        } catch (JSONException e) { }
        return json.toString();
    }

    @Override
    public String getPath() {
        return Auth.AUTH;
    }

    // A password account is never linked to another one
    @Override
    public String getLinkPath() {
        return null;
    }
}
