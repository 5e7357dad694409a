package com.valronix.fastore.common;

import com.valronix.fastore.R;
import com.valronix.restifizer.exception.RestifizerError;

/**
 * The app's error: wraps the failure behind it and names the message to show for it.
 */
public class AppError extends Exception {

    public AppError() {
        super();
    }

    public AppError(Throwable cause) {
        super(cause);
    }

    /**
     * A rejected sign-in (the server's invalid_grant) maps to the incorrect-login message; every
     * other error to the generic one.
     */
    public int getErrorMessageCode() {
        Throwable cause = getCause();
        while (cause instanceof AppError) {
            cause = cause.getCause();
        }
        if (cause instanceof RestifizerError) {
            RestifizerError error = (RestifizerError) cause;
            String text = error.message != null ? error.message : error.body;
            if (text != null && text.toLowerCase().contains("invalid_grant")) {
                return R.string.error_incorrect_login_data;
            }
        }
        return R.string.unknown_error;
    }
}
