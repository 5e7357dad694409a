// Stand-in for Google Play services' AbstractDataBuffer (not available here): the entries a query
// answered; release frees them.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {
    private final List<T> entries;

    protected AbstractDataBuffer(List<T> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public int getCount() {
        return entries.size();
    }

    public T get(int position) {
        return entries.get(position);
    }

    public void release() {
        entries.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }
}
