// Stand-in for the maker's REST client library (not available here): holds the OkHttp client,
// the base URL, the client credentials, the bearer token and the error handler for every request.
package com.valronix.restifizer;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

public class RestifizerManager {

    OkHttpClient client;
    String baseUrl;
    String clientId;
    String clientSecret;
    volatile String accessToken;
    IErrorHandler errorHandler;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RestifizerManager setClient(OkHttpClient client) {
        this.client = client;
        return this;
    }

    public RestifizerManager setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public RestifizerManager configClientAuth(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        return this;
    }

    public RestifizerManager configBearerAuth(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public RestifizerManager setErrorHandler(IErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    public RestifizerRequest resourceAt(String path) {
        return new RestifizerRequest(this, path);
    }
}
