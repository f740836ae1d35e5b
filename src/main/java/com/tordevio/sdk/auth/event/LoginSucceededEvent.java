/*
 * Carries the identity the server returned when sign in succeeded to subscribers on the bus.
 */
package com.tordevio.sdk.auth.event;

import com.tordevio.sdk.auth.Authentication;

public class LoginSucceededEvent {
    private final Authentication mAuthentication;

    public LoginSucceededEvent(Authentication authentication) {
        mAuthentication = authentication;
    }

    public Authentication getAuthentication() {
        return mAuthentication;
    }
}
