/*
 * Covers the access-token lifecycle: the repeating refresh alarm set on a signed-in start, its
 * receiver, the refresh that runs when the server rejects an expired token, and sign-out when the
 * refresh itself is refused. Each test signs in through the signedIn helper and reads the current
 * access token from AppFacade. It then makes the server expire tokens or drop the account, and
 * polls with waitFor until the token changes, the answers arrive, or the app is signed out. The
 * into callback collects answers into a shared list and fails on any error.
 */
package com.valronix.fastore;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3-5: the refresh alarm, its receiver, the refresh after a 401, and a refused refresh. */
public class TokenRefreshTest extends AppTestCase {

    @Test
    public void signedInStartSetsTheAlarmRefreshesAtOnceAndOnEachAlarm() throws Exception {
        signedIn();
        String signInToken = accessToken();
        runStartedServices(); // RefreshService, started by FastoreApplication
        // RefreshService refreshes as soon as it runs, so the token differs from the one given at
        // sign-in.
        waitForNewToken(signInToken);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The interval is 50 minutes, 3,000,000 ms, and the first trigger must lie more than 49
        // minutes ahead.
        assertEquals(50 * 60 * 1000L, alarm.interval);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 49 * 60 * 1000L);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RefreshAlarmReceiver.class.getName(), broadcast.getComponent().getClassName());

        String startToken = accessToken();
        // Firing the alarm's pending intent reaches the receiver, which must refresh the token
        // again.
        alarm.operation.send();
        waitForNewToken(startToken);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheWaitingRequestsReplayed() throws Exception {
        runStartedServices();
        // The services run before any sign-in, so no alarm may be scheduled yet.
        assertTrue("no alarm while signed out", shadowOf(alarms()).getScheduledAlarms().isEmpty());
        String email = signedIn();
        String token = accessToken();

        server.expireAccessTokens();
        List<User> users = new ArrayList<>();
        // Two requests are made with the expired token. Both must get answers for the same user
        // once one refresh has happened.
        User.findById("me", into(users));
        User.findById("me", into(users));
        waitForCount(users, 2);
        assertEquals(email, users.get(0).getUsername());
        assertEquals(email, users.get(1).getUsername());
        assertFalse(token.equals(accessToken()));
    }

    @Test
    public void refusedRefreshSignsOutOpensSignInAndTheNextSessionRefreshesAgain() throws Exception {
        runStartedServices();
        String email = signedIn();
        // the account is deleted on another device: its refresh token is refused
        new Seed(server.url()).signIn(email, "secret1").bearer("DELETE", "api/users/me", null);
        List<User> users = new ArrayList<>();
        // This request gets a 401, and the refused refresh that follows signs the app out. No
        // answer is expected in the list.
        User.findById("me", into(users));
        waitFor("signed out", new Condition() {
            @Override
            public boolean met() {
                return !AppFacade.getInstance().isLoggedIn();
            }
        });
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // NEW_TASK is required because the sign-in screen is started from the application context,
        // not from an activity.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(null, AppFacade.getInstance().getRefreshToken());

        // A fresh sign-in after the forced sign-out must refresh normally again, so the expired
        // request is answered.
        signedIn();
        server.expireAccessTokens();
        User.findById("me", into(users));
        waitForCount(users, 1);
    }

    @Test
    public void aServiceDestroyedWithItsTaskIsStartedAgainInTheSameProcess() throws Exception {
        // The first service started is stopped by calling onDestroy by hand, and startMe must be
        // able to start it again in the same process.
        runStartedServices().get(0).onDestroy(); // the host stops it once the task is removed
        RefreshService.startMe(app());
        assertEquals(RefreshService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /** Registers a user on the server and signs the app in as that user; returns the e-mail. */
    static String signedIn() throws Exception {
        // The nanoTime keeps each registered e-mail unique between tests.
        final String email = "refresh" + System.nanoTime() + "@example.com";
        new Seed(server.url()).user(email, "secret1", "Rita");
        signIn(email, "secret1", false);
        return email;
    }

    private static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    private static String accessToken() {
        return AppFacade.getInstance().getAuth().getAccessToken();
    }

    private static void waitForNewToken(final String old) {
        waitFor("a refreshed access token", new Condition() {
            @Override
            public boolean met() {
                return !old.equals(accessToken());
            }
        });
    }

    static <T> void waitForCount(final List<T> results, final int count) {
        waitFor(count + " answers", new Condition() {
            @Override
            public boolean met() {
                return results.size() == count;
            }
        });
    }

    static <T> Callback<T, AppError> into(final List<T> results) {
        // Answers are added to the shared list that waitForCount polls. Any error fails the test
        // with an AssertionError.
        return new Callback<T, AppError>() {
            @Override
            public void onCompleted(T result) {
                results.add(result);
            }

            @Override
            public void onError(AppError error) {
                throw new AssertionError(error);
            }
        };
    }
}
