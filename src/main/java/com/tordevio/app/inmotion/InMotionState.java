package com.tordevio.app.inmotion;

/**
 * What the in-motion detector concluded. UNLOCKED comes first, so a missing saved ordinal reads
 * as unlocked. LOCKED means the truck is moving; the other LOCKED_* states say why motion cannot
 * be ruled out.
 */
public enum InMotionState {
    UNLOCKED,
    LOCKED,
    LOCKED_GPS_OFF,
    LOCKED_GPS_DENIED,
    LOCKED_MOCK_LOCATIONS,
    LOCKED_ALL_UNKNOWN,
    LOCKED_GPS_UNKNOWN,
    LOCKED_STATUS_UNKNOWN
}
