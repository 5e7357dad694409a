package com.valronix.fastore;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 7: a new push token is kept and, while signed in, sent to the server. */
public class DeviceTokenTest extends AppTestCase {

    @Test
    public void newTokenIsKeptAndSentToTheServerWhenSignedIn() throws Exception {
        final String email = TokenRefreshTest.signedIn();
        assertNull(server.deviceId(email));

        // the push host tells the app its token changed
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(app(), MyFirebaseInstanceIDService.class);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);

        final String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AppFacade.getInstance().getFCMToken());
        waitFor("the token on the server", new Condition() {
            @Override
            public boolean met() {
                return token.equals(server.deviceId(email));
            }
        });
    }
}
