/*
 * Message object holding one FilterList, set at construction and read through getFilterList.
 */
package com.valronix.fastore.events;

import com.valronix.fastore.models.FilterList;

public class FilterListEvent {
    private FilterList filterList;

    public FilterListEvent(FilterList filterList) {
        this.filterList = filterList;
    }

    public FilterList getFilterList() {
        return filterList;
    }
}
