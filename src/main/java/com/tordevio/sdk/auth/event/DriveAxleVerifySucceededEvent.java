/*
 * Carries the identity on the bus after its DriveAxle session was checked and replaced by the
 * refreshed one.
 */
package com.tordevio.sdk.auth.event;

import com.tordevio.sdk.auth.Authentication;

public class DriveAxleVerifySucceededEvent {
    private final Authentication mAuthentication;

    public DriveAxleVerifySucceededEvent(Authentication authentication) {
        mAuthentication = authentication;
    }

    public Authentication getAuthentication() {
        return mAuthentication;
    }
}
