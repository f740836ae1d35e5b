/*
 * Carries the identity on the bus once a DriveAxle session has been opened and stored in it.
 */
package com.tordevio.sdk.auth.event;

import com.tordevio.sdk.auth.Authentication;

public class DriveAxleAuthSucceededEvent {
    private final Authentication mAuthentication;

    public DriveAxleAuthSucceededEvent(Authentication authentication) {
        mAuthentication = authentication;
    }

    public Authentication getAuthentication() {
        return mAuthentication;
    }
}
