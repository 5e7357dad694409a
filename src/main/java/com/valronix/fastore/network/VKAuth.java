/*
 * Serialises a VK access token with a signature as {"auth":{"accessToken":...,"sig":...}}. The
 * signature is the lowercase hex MD5 of a users.get request path. That path is built from the API
 * version, the https flag, the access token, a client secret and the token's own secret.
 */
package com.valronix.fastore.network;

import com.valronix.fastore.models.Auth;
import com.vk.sdk.VKAccessToken;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class VKAuth implements AuthInterface {

    private static final String API_VERSION = "5.58";
    /**
     * Sent as https=1 inside the signed string.
     */
    private static final int HTTPS_NUMBER = 1;
    private static final String METHOD_NAME = "users.get";

    private VKAccessToken token;

    public VKAuth(VKAccessToken token) {
        this.token = token;
    }

    @Override
    public String getJsonAuth() {
        JSONObject jsonObject = new JSONObject();
        JSONObject inner = new JSONObject();
        try {
            inner.put("accessToken", token.accessToken);
            inner.put("sig", getSig(token));
            jsonObject.put("auth", inner);
        } catch (JSONException e) {}
        return jsonObject.toString();
    }

    private String getSig(VKAccessToken token) {
        // The signed string is the users.get path with v, https and access_token, then the client
        // secret followed directly by the token secret. Changing the order or any value changes
        // the digest.
        String sig = "/method/" + METHOD_NAME + "?v=" + API_VERSION + "&https=" + HTTPS_NUMBER + "&access_token=" + token.accessToken + "&client_secret=YOUR_VK_CLIENT_SECRET" + token.secret;
        return md5(sig);
    }

    /**
     * Returns two lowercase hex characters per digest byte, 32 for MD5. Masking with 0xFF makes
     * negative bytes print as 80 to ff, and single digits get a leading zero: byte 10 gives "0a"
     * and byte -1 gives "ff". If MD5 is unavailable, hash keeps its initial value.
     */
    private static String md5(String s) {
        String hash = "";
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {}
        return hash;
    }

    @Override
    public String getPath() {
        return Auth.AUTH_VK;
    }

    @Override
    public String getLinkPath() {
        return Auth.VK_LINK;
    }

}
