/* Stand-in server: the loads area's paths (see StandInServer). */
package com.tordevio.standin;

class LoadsRoutes {
    static void install(StandInServer server) {
    }
}
