package com.tordevio.app.geotab;

import android.content.Intent;
import android.os.IBinder;

import com.tordevio.sdk.util.inject.InjectingService;

/**
 * Runs while HOSActivity exists for an identity whose clocks are kept locally (excludeHOS): a
 * started service keeps the process, and with it the HOS web app that reports the clocks, alive
 * while the screen is in the background. HOSActivity starts and stops it.
 */
public class ClockService extends InjectingService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
