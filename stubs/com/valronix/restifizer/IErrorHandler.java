// Stand-in for the maker's REST client library (not available here): asked first about every
// failed request; returning true means handled, and the request's callback is not called.
package com.valronix.restifizer;

import com.valronix.restifizer.exception.RestifizerError;

public interface IErrorHandler {
    boolean onRestifizerError(RestifizerError error);
}
