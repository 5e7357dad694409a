/*
 * Contract for a social-login credential: its JSON body, sign-in path and link path.
 */
package com.valronix.fastore.network;

public interface AuthInterface {
    String getJsonAuth();

    String getPath();

    String getLinkPath();
}
