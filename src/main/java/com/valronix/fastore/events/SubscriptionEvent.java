/*
 * Wraps one Subscription given at construction and hands it to receivers through getSubscription.
 */
package com.valronix.fastore.events;

import com.valronix.fastore.models.Subscription;

public class SubscriptionEvent {
    private Subscription subscription;

    public SubscriptionEvent(Subscription subscription) {
        this.subscription = subscription;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
