package com.tordevio.sdk.auth.event;

/**
 * Verify did not succeed. A bad login means the server refused the token (unknown or expired),
 * so the session is over; otherwise the server could not be reached or failed.
 */
public class VerifyFailedEvent {
    private final boolean mBadLogin;

    public VerifyFailedEvent(boolean badLogin) {
        mBadLogin = badLogin;
    }

    public boolean isBadLogin() {
        return mBadLogin;
    }
}
