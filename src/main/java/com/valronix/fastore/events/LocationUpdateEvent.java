/*
 * Holds no data; receiving an instance of this type is the whole message.
 */
package com.valronix.fastore.events;

public class LocationUpdateEvent {
    public LocationUpdateEvent() {
    }
}
