package com.tordevio.sdk.auth.event;

/**
 * Asks the session listener to verify the DriveAxle session again (with the push token).
 */
public class RequestDriveAxleVerifyEvent {
}
