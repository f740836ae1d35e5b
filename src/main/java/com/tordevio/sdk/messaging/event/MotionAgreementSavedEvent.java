package com.tordevio.sdk.messaging.event;

/**
 * Posted when a motion agreement has been saved.
 */
public class MotionAgreementSavedEvent {
}
