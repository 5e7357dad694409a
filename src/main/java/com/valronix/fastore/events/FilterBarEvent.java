/*
 * Wraps one FilterList given at construction and exposes it only through a getter.
 */
package com.valronix.fastore.events;

import com.valronix.fastore.models.FilterList;

public class FilterBarEvent {
    private FilterList filterList;

    public FilterBarEvent(FilterList filterList) {
        this.filterList = filterList;
    }

    public FilterList getFilterList() {
        return filterList;
    }
}
