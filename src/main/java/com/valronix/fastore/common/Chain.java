package com.valronix.fastore.common;

/**
 * One link of a {@link Chainer}: given the entry point of the next link (or the final Done for the
 * last link) and the final Done, it returns its own entry point.
 */
public abstract class Chain<IN, NEXT> {

    public interface Done {
        void done(Throwable error);
    }

    public abstract IN execute(NEXT next, Done done);
}
