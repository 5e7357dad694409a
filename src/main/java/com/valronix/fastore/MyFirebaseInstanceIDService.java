/*
 * Handles a refreshed push token: it stores the new token in the app facade and sends it to the
 * server only when a user is logged in.
 */
package com.valronix.fastore;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valronix.fastore.models.Auth;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Save and try to send it to server
        AppFacade.initialize(this);
        // The token is stored whether or not anyone is logged in; only the registration call
        // depends on the login check.
        AppFacade.getInstance().setFCMToken(refreshedToken);
        if (AppFacade.getInstance().isLoggedIn()) {
            Auth.registerToken();
        }
    }
}
