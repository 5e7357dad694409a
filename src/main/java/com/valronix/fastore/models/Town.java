package com.valronix.fastore.models;

/**
 * One town in the seller statistics: a place id and how many views came from it.
 */
public class Town {

    private String _id;
    private int count;

    public Town() {
    }

    public String getId() {
        return _id;
    }

    public int getCount() {
        return count;
    }
}
