// Stand-in for the maker's REST client library (not available here): a mutable request builder
// sent with OkHttp's async enqueue; results and errors are handed over on the main thread.
package com.valronix.restifizer;

import com.valronix.restifizer.exception.RestifizerError;
import com.valronix.restifizer.exception.UnauthorizedError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestifizerRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final int AUTH_NONE = 0;
    private static final int AUTH_CLIENT = 1;
    private static final int AUTH_BEARER = 2;

    private final RestifizerManager manager;
    private String path;
    private int auth = AUTH_NONE;
    private Map<String, String> filters = new LinkedHashMap<>();
    private int page = -1;
    private int perPage = -1;

    private String method;
    private String body;
    private RestifizerCallback callback;

    RestifizerRequest(RestifizerManager manager, String path) {
        this.manager = manager;
        this.path = path;
    }

    public RestifizerRequest withClientAuth() {
        auth = AUTH_CLIENT;
        return this;
    }

    public RestifizerRequest withBearerAuth() {
        auth = AUTH_BEARER;
        return this;
    }

    public RestifizerRequest one(String id) {
        path = path + "/" + id;
        return this;
    }

    public RestifizerRequest page(int page, int perPage) {
        this.page = page;
        this.perPage = perPage;
        return this;
    }

    /** The value is sent as a JSON string. */
    public RestifizerRequest filter(String field, String value) {
        return filter(field, value, true);
    }

    /** asString false: the value is raw JSON put into the filter object as it is. */
    public RestifizerRequest filter(String field, String value, boolean asString) {
        filters.put(field, asString ? JSONObject.quote(value) : value);
        return this;
    }

    public void get(RestifizerCallback callback) {
        send("GET", null, callback);
    }

    public void post(String body, RestifizerCallback callback) {
        send("POST", body, callback);
    }

    public void put(String body, RestifizerCallback callback) {
        send("PUT", body, callback);
    }

    public void patch(String body, RestifizerCallback callback) {
        send("PATCH", body, callback);
    }

    public void delete(String body, RestifizerCallback callback) {
        send("DELETE", body, callback);
    }

    /** A copy with the same path, auth, query, method, body and callback, for exec() later. */
    public RestifizerRequest copy() {
        RestifizerRequest copy = new RestifizerRequest(manager, path);
        copy.auth = auth;
        copy.filters = new LinkedHashMap<>(filters);
        copy.page = page;
        copy.perPage = perPage;
        copy.method = method;
        copy.body = body;
        copy.callback = callback;
        return copy;
    }

    /** Sends the request again with its last method, body and callback. */
    public void exec() {
        send(method, body, callback);
    }

    private void send(String method, String body, RestifizerCallback callback) {
        this.method = method;
        this.body = body;
        this.callback = callback;

        HttpUrl.Builder url = HttpUrl.parse(manager.baseUrl + "/" + path).newBuilder();
        if (!filters.isEmpty()) {
            StringBuilder filter = new StringBuilder("{");
            for (Map.Entry<String, String> entry : filters.entrySet()) {
                if (filter.length() > 1) {
                    filter.append(',');
                }
                filter.append(JSONObject.quote(entry.getKey())).append(':').append(entry.getValue());
            }
            url.addQueryParameter("filter", filter.append('}').toString());
        }
        if (page >= 0) {
            url.addQueryParameter("page", String.valueOf(page));
            url.addQueryParameter("per_page", String.valueOf(perPage));
        }

        RequestBody requestBody = null;
        if (body != null && !body.isEmpty()) {
            requestBody = RequestBody.create(JSON, body);
        } else if (!"GET".equals(method) && !"DELETE".equals(method)) {
            requestBody = RequestBody.create(JSON, "");
        }

        Request.Builder builder = new Request.Builder().url(url.build()).method(method, requestBody);
        if (auth == AUTH_CLIENT) {
            builder.header("Authorization", Credentials.basic(manager.clientId, manager.clientSecret));
        } else if (auth == AUTH_BEARER && manager.accessToken != null) {
            // read now, so a replay after a token refresh goes out with the new token
            builder.header("Authorization", "Bearer " + manager.accessToken);
        }

        final RestifizerCallback target = callback;
        manager.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(target, 0, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                try {
                    text = response.body().string();
                } finally {
                    response.close();
                }
                deliver(target, response.code(), text, null);
            }
        });
    }

    private void deliver(final RestifizerCallback target, final int code, final String text, final IOException failure) {
        manager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RestifizerResponse result = new RestifizerResponse();
                result.statusCode = code;
                result.response = text;
                result.hasError = code < 200 || code >= 300;
                if (result.hasError) {
                    String message = failure != null ? failure.toString() : messageOf(text);
                    result.error = code == 401
                            ? new UnauthorizedError(message, text, RestifizerRequest.this)
                            : new RestifizerError(code, message, text, RestifizerRequest.this, failure);
                    if (manager.errorHandler != null && manager.errorHandler.onRestifizerError(result.error)) {
                        return;
                    }
                }
                if (target != null) {
                    target.onCallback(result);
                }
            }
        });
    }

    /** The JSON body's "message", else its "error", else null. */
    private static String messageOf(String text) {
        try {
            JSONObject json = new JSONObject(text);
            if (json.has("message")) {
                return json.getString("message");
            }
            if (json.has("error")) {
                return json.getString("error");
            }
        } catch (JSONException e) {
            // not a JSON object
        }
        return null;
    }
}
