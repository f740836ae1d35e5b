package com.tordevio.sdk.auth;

import com.tordevio.sdk.util.Strings;

/**
 * Holds the identity of the current session for the managers that call the server.
 */
public class SessionManager {
    protected Authentication mAuthentication;

    public Authentication getAuthentication() {
        return mAuthentication;
    }

    public void setAuthentication(Authentication authentication) {
        mAuthentication = authentication;
    }

    /**
     * True while an identity with a token is held.
     */
    public boolean isAuthenticated() {
        return mAuthentication != null && Strings.isValid(mAuthentication.getToken());
    }

    /**
     * Drops a held identity that has no token, so nothing calls the server with it. The managers
     * call this before opening their databases.
     */
    public void logoutIfUnauthenticated() {
        if (mAuthentication != null && !isAuthenticated()) {
            mAuthentication = null;
        }
    }
}
