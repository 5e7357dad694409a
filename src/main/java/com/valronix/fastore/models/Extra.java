/*
 * Plain holder for a list of active tags, an always flag and a maximum distance, with getters and
 * setters and no logic of its own. activeTags stays null until set.
 */
package com.valronix.fastore.models;

import java.util.List;

public class Extra {
    private List<String> activeTags;
    private boolean always;
    private double maxDistance;

    public List<String> getActiveTags() {
        return activeTags;
    }

    public void setActiveTags(List<String> activeTags) {
        this.activeTags = activeTags;
    }

    public boolean isAlways() {
        return always;
    }

    public void setAlways(boolean always) {
        this.always = always;
    }

    public double getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(double maxDistance) {
        this.maxDistance = maxDistance;
    }
}
