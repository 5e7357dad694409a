/*
 * Checks how Chainer composes links that record each step in a shared log. Each link's execute
 * takes the next link's entry point and the final Done and returns its own. The tests expect the
 * links to be built last to first, and then the start's Runnable to pass a value forward through
 * each relay. An error goes straight to the Done instead.
 */
package com.valronix.fastore.common;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Chainer's composition rules as Auth.login and the screens use them.
 */
public class ChainerTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so each test starts with empty
     * lists.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * One entry per call of finalDone: null on success, otherwise the error it was given.
     */
    private final List<Throwable> results = new ArrayList<>();

    private final Chain.Done finalDone = new Chain.Done() {
        @Override
        public void done(Throwable error) {
            log.add("done");
            results.add(error);
        }
    };

    /** A middle link: its callback hands a value on to the next link, or stops on an error. */
    private Chain<Callback<String, AppError>, Callback<String, AppError>> relay(final String name) {
        return new Chain<Callback<String, AppError>, Callback<String, AppError>>() {
            @Override
            public Callback<String, AppError> execute(final Callback<String, AppError> next, final Chain.Done done) {
                // Logged at build time, before any value flows, so the log shows the order in
                // which links are built.
                log.add("built " + name);
                return new Callback<String, AppError>() {
                    @Override
                    public void onCompleted(String result) {
                        log.add(name + " got " + result);
                        // Appends this link's name, so after links a and b the start's "s" reaches
                        // last as "sab".
                        next.onCompleted(result + name);
                    }

                    @Override
                    public void onError(AppError error) {
                        // An error skips next and goes to the Done, so later links never see it.
                        done.done(error);
                    }
                };
            }
        };
    }

    private Chain<Runnable, Callback<String, AppError>> start(final boolean fail) {
        return new Chain<Runnable, Callback<String, AppError>>() {
            @Override
            public Runnable execute(final Callback<String, AppError> next, Chain.Done done) {
                log.add("built start");
                return new Runnable() {
                    @Override
                    public void run() {
                        if (fail) {
                            next.onError(new AppError());
                        } else {
                            next.onCompleted("s");
                        }
                    }
                };
            }
        };
    }

    /** The last link, whose next is the final Done itself. */
    private Chain<Callback<String, AppError>, Chain.Done> last() {
        return new Chain<Callback<String, AppError>, Chain.Done>() {
            @Override
            public Callback<String, AppError> execute(final Chain.Done next, Chain.Done done) {
                // The last link gets the final Done both as its next and as its done.
                assertSame(finalDone, next);
                assertSame(finalDone, done);
                return new Callback<String, AppError>() {
                    @Override
                    public void onCompleted(String result) {
                        log.add("last got " + result);
                        next.done(null);
                    }

                    @Override
                    public void onError(AppError error) {
                        next.done(error);
                    }
                };
            }
        };
    }

    @Test
    public void linksAreBuiltBackToFrontThenRunInOrderUntilTheFinalDone() {
        new Chainer().when(start(false)).then(relay("a")).then(relay("b")).then(last()).done(finalDone);

        // Three build entries (two relays and start; last logs none), three hand-offs and the
        // final done: 3 + 3 + 1 = 7.
        assertEquals(7, log.size());
        assertEquals("built b", log.get(0));
        assertEquals("built a", log.get(1));
        assertEquals("built start", log.get(2));
        assertEquals("a got s", log.get(3));
        assertEquals("b got sa", log.get(4));
        assertEquals("last got sab", log.get(5));
        assertEquals("done", log.get(6));
        assertEquals(1, results.size());
        // Null here means the chain finished without an error.
        assertNull(results.get(0));
    }

    @Test
    public void anErrorReachesTheFinalDoneAndStopsTheChain() {
        new Chainer().when(start(true)).then(relay("a")).then(last()).done(finalDone);

        assertEquals(1, results.size());
        assertEquals(AppError.class, results.get(0).getClass());
        assertEquals(false, log.contains("last got sa"));
        // Start failed before sending "s", so no link logged a value.
        assertEquals(false, log.contains("a got s"));
    }
}
