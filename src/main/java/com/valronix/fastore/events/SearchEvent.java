/*
 * Wraps one filter string, set at construction and read through getFilter.
 */
package com.valronix.fastore.events;

public class SearchEvent {
    private String filter;

    public SearchEvent(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
