package com.valronix.fastore;

/**
 * Holds the app's own permission name as a constant, so code can refer to it without typing the
 * full string.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Allows an application to receive push notifications from
         * cloud-to-device messaging (C2DM).
         */
        public static final String C2D_MESSAGE = "com.valronix.fastore.permission.C2D_MESSAGE";
    }
}
