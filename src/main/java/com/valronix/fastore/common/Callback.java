package com.valronix.fastore.common;

/**
 * Result of an asynchronous call: exactly one of the two methods is called.
 */
public interface Callback<T, E> {
    void onCompleted(T result);

    void onError(E error);
}
