/*
 * Creates accounts, sellers and news items on the server through plain HTTP, as a separate client
 * would, so the app under test finds them there. call sends one request synchronously and returns
 * its body, throwing on any answer outside 200–299. bearer adds the token that signIn stores. user
 * or signIn must run before any bearer call, and seller before anything that reads sellerId,
 * because only those methods fill the fields.
 */
package com.valronix.fastore;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Puts data on the server stand-in the way another device would: through its REST API.
 */
public class Seed {

    /**
     * Basic client credentials for the two calls made without a user token: account creation and
     * the password grant.
     */
    private static final String CLIENT = "Basic " + android.util.Base64.encodeToString(
            "default:YOUR_CLIENT_SECRET".getBytes(), android.util.Base64.NO_WRAP);
    private static final OkHttpClient http = new OkHttpClient();

    private final String url;
    /**
     * Access token from the latest signIn; before one exists, bearer sends "Bearer null".
     */
    public String token;
    public String userId;
    public String sellerId;

    public Seed(String url) {
        this.url = url;
    }

    public String call(String method, String path, String body, String auth) throws Exception {
        Request.Builder request = new Request.Builder().url(url + "/" + path).header("Authorization", auth);
        // A null body sends the request without one, as GET needs.
        RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse("application/json"), body);
        request.method(method, requestBody);
        Response response = http.newCall(request.build()).execute();
        // The body is read before the status check, so the exception names the method, path and
        // status code and includes the server's own answer.
        String text = response.body().string();
        if (!response.isSuccessful()) {
            throw new IllegalStateException(method + " " + path + " " + response.code() + " " + text);
        }
        return text;
    }

    public String bearer(String method, String path, String body) throws Exception {
        return call(method, path, body, "Bearer " + token);
    }

    /** Registers a user and signs in; returns this. */
    public Seed user(String email, String password, String name) throws Exception {
        // Every seeded user gets the same phone, the home location [50.45, 30.52] and the same
        // town id.
        JSONObject user = new JSONObject().put("username", email).put("password", password)
                .put("name", name).put("phone", "+380441234567")
                .put("homeLocation", new JSONArray().put(50.45).put(30.52)).put("placeId", "town_kyiv");
        userId = new JSONObject(call("POST", "api/users", user.toString(), CLIENT)).getString("_id");
        return signIn(email, password);
    }

    public Seed signIn(String email, String password) throws Exception {
        JSONObject grant = new JSONObject().put("grant_type", "password").put("username", email).put("password", password);
        // The grant is sent as a JSON body, and the returned access_token replaces any earlier
        // token.
        token = new JSONObject(call("POST", "oauth", grant.toString(), CLIENT)).getString("access_token");
        return this;
    }

    /** Makes the signed-in user a published seller at the point, with the given products. */
    public Seed seller(String title, double lat, double lng, String... products) throws Exception {
        // The seller is created unpublished, and the PATCH below then publishes it with the full
        // profile under the new id.
        sellerId = new JSONObject(bearer("POST", "api/sellers", new JSONObject().put("title", title)
                .put("published", false).toString())).getString("_id");
        JSONArray list = new JSONArray();
        for (String product : products) {
            list.put(new JSONObject().put("name", product));
        }
        bearer("PATCH", "api/sellers/" + sellerId, new JSONObject().put("title", title).put("published", true)
                .put("description", title + " near you").put("phone", "+380441234567")
                .put("locationDescription", "Main street 1")
                .put("location", new JSONArray().put(lat).put(lng)).put("products", list).toString());
        return this;
    }

    /** Publishes a news item of the signed-in seller; returns its id. */
    public String feed(String text, String... products) throws Exception {
        JSONArray list = new JSONArray();
        for (String product : products) {
            list.put(new JSONObject().put("name", product));
        }
        // Returns the _id of the new news item.
        return new JSONObject(bearer("POST", "api/feeds", new JSONObject().put("description", text)
                .put("products", list).toString())).getString("_id");
    }
}
