// Stand-in for Google Play services' AutocompleteFilter (not available here). The stand-in only
// knows towns, so the type filter (the app asks for cities) changes nothing.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }

    public static final class Builder {
        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
