package com.tordevio.sdk.scanning;

/**
 * Named in AppModule's injects. No committed code calls a member of it; push messages about
 * rescans are handled by the app's PushJobIntentService (RescanManager.synchronize).
 */
public class PushMessageService {
}
