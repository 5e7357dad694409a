// Stand-in for the maker's REST client library (not available here): the result callback,
// always called on the main thread.
package com.valronix.restifizer;

public interface RestifizerCallback {
    void onCallback(RestifizerResponse response);
}
