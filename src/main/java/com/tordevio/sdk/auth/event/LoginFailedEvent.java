package com.tordevio.sdk.auth.event;

/**
 * Sign in did not succeed; the message says why, for the login screen.
 */
public class LoginFailedEvent {
    private final String mMessage;
    private final boolean mBadLogin;

    public LoginFailedEvent(String message, boolean badLogin) {
        mMessage = message;
        mBadLogin = badLogin;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * True when the server refused the user name or password, false when it could not be reached.
     */
    public boolean isBadLogin() {
        return mBadLogin;
    }
}
