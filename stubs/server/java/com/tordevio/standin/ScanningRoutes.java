/* Stand-in server: the scanning area's paths (see StandInServer). */
package com.tordevio.standin;

class ScanningRoutes {
    static void install(StandInServer server) {
    }
}
