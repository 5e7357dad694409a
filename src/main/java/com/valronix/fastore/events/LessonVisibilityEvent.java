/*
 * Carries one isShown flag, fixed at construction and read through isShown.
 */
package com.valronix.fastore.events;

public class LessonVisibilityEvent {
    private boolean isShown;

    public LessonVisibilityEvent(boolean isShown) {
        this.isShown = isShown;
    }

    public boolean isShown() {
        return isShown;
    }
}
