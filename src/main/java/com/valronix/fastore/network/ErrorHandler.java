/*
 * Turns Restifizer 401 errors into a single token refresh and replays the failed requests
 * afterwards. Each retryable 401 queues a copy of its request. Only the first one seen while no
 * refresh is running posts an UnauthorizedEvent on the app bus. When a TokenRefresh event reaches
 * this subscriber, the queue is replayed on success and emptied either way, and a later 401 can
 * start a new refresh.
 */
package com.valronix.fastore.network;

import android.util.Log;

import com.squareup.otto.Subscribe;
import com.valronix.fastore.AppFacade;
import com.valronix.fastore.events.TokenRefresh;
import com.valronix.fastore.events.UnauthorizedEvent;
import com.valronix.restifizer.IErrorHandler;
import com.valronix.restifizer.RestifizerRequest;
import com.valronix.restifizer.exception.RestifizerError;
import com.valronix.restifizer.exception.UnauthorizedError;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandler implements IErrorHandler {

    /**
     * True between posting UnauthorizedEvent and receiving TokenRefresh; it stops further 401s
     * from posting more events.
     */
    private boolean refreshing = false;
    private List<RestifizerRequest> requests = new ArrayList<>();

    @Override
    public boolean onRestifizerError(RestifizerError restifizerError) {
        boolean handled = false;
        Log.d("ErrorHandler", "error " + restifizerError.body);
        switch (restifizerError.statusCode) {
            case 401:
                if (restifizerError.message != null) {
                    String message = restifizerError.message.toLowerCase();
                    // A 401 whose message mentions invalid_grant or unknown user, in any case, is
                    // not queued and the method returns false for it.
                    if (message.contains("invalid_grant") || message.contains("unknown user")) {
                        break;
                    }
                }
                refreshToken(restifizerError);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }


    private void refreshToken(RestifizerError restifizerError) {
        requests.add(restifizerError.request.copy());
        if (!refreshing) {
            refreshing = true;
            // The cast requires every error reaching this point to be an UnauthorizedError.
            AppFacade.getInstance().getBus().post(new UnauthorizedEvent((UnauthorizedError) restifizerError));
        }
    }

    @Subscribe
    public void on(TokenRefresh event) {
        refreshing = false;
        if (event.isSuccess()) {
            for (RestifizerRequest request : requests) {
                request.exec();
            }
        }

        // Cleared after a failed refresh too, so requests that were never replayed are dropped.
        requests.clear();
    }
}
