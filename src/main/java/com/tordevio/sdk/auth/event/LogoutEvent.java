package com.tordevio.sdk.auth.event;

/**
 * Ends the session; the optional message is shown on the login screen.
 */
public class LogoutEvent {
    private final String mMessage;

    public LogoutEvent() {
        this(null);
    }

    public LogoutEvent(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
