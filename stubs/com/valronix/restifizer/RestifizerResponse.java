// Stand-in for the maker's REST client library (not available here): the outcome of one request.
package com.valronix.restifizer;

import com.valronix.restifizer.exception.RestifizerError;

public class RestifizerResponse {
    public boolean hasError;
    public String response;
    public RestifizerError error;
    public int statusCode;
}
