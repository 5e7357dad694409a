/*
 * Wraps one UnauthorizedError, set at construction, for receivers to read through getError.
 */
package com.valronix.fastore.events;

import com.valronix.restifizer.exception.UnauthorizedError;

public class UnauthorizedEvent {
    private UnauthorizedError error;

    public UnauthorizedEvent(UnauthorizedError error) {
        this.error = error;
    }

    public UnauthorizedError getError() {
        return error;
    }
}
