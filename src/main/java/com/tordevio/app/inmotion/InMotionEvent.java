package com.tordevio.app.inmotion;

/**
 * Posted sticky by the in-motion detector after each driver-status update and each change of its
 * state, so screens opened later get the current state too.
 */
public class InMotionEvent {
    private final InMotionState mState;

    public InMotionEvent(InMotionState state) {
        mState = state;
    }

    public InMotionState getState() {
        return mState;
    }
}
