// Stand-in for the maker's REST client library (not available here): a failed request (non-2xx
// status, or status 0 when the server could not be reached).
package com.valronix.restifizer.exception;

import com.valronix.restifizer.RestifizerRequest;

public class RestifizerError extends Exception {
    public int statusCode;
    public String message;
    public String body;
    public RestifizerRequest request;

    public RestifizerError(int statusCode, String message, String body, RestifizerRequest request, Throwable cause) {
        super(message != null ? message : "HTTP " + statusCode, cause);
        this.statusCode = statusCode;
        this.message = message;
        this.body = body;
        this.request = request;
    }
}
