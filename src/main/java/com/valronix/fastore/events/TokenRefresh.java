/*
 * Outcome of Auth.refreshToken, posted on the AppFacade bus: true once new tokens are stored.
 */
package com.valronix.fastore.events;

public class TokenRefresh {
    private boolean success;
    public TokenRefresh(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
