package com.valronix.fastore.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs asynchronous steps one after another. The links are built back to front once the final
 * Done is known: the last link gets the Done as its next, every link gets it as its done, and the
 * first link's Runnable is then run on the calling thread.
 */
public class Chainer {

    private final List<Chain> links = new ArrayList<>();

    public Chainer when(Chain<Runnable, ?> first) {
        links.clear();
        links.add(first);
        return this;
    }

    public Chainer then(Chain<?, ?> link) {
        links.add(link);
        return this;
    }

    @SuppressWarnings("unchecked")
    public void done(Chain.Done done) {
        Object next = done;
        for (int i = links.size() - 1; i >= 0; i--) {
            next = links.get(i).execute(next, done);
        }
        ((Runnable) next).run();
    }
}
