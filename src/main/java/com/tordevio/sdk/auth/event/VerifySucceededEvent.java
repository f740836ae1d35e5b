/*
 * Carries the fresh identity the server returned when verify succeeded to subscribers on the bus.
 */
package com.tordevio.sdk.auth.event;

import com.tordevio.sdk.auth.Authentication;

public class VerifySucceededEvent {
    private final Authentication mAuthentication;

    public VerifySucceededEvent(Authentication authentication) {
        mAuthentication = authentication;
    }

    public Authentication getAuthentication() {
        return mAuthentication;
    }
}
