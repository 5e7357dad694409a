// Stand-in for the maker's REST client library (not available here): the error of every HTTP 401.
package com.valronix.restifizer.exception;

import com.valronix.restifizer.RestifizerRequest;

public class UnauthorizedError extends RestifizerError {
    public UnauthorizedError(String message, String body, RestifizerRequest request) {
        super(401, message, body, request, null);
    }
}
