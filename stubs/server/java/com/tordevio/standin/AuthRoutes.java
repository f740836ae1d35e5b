/* Stand-in server: the auth area's paths (see StandInServer). */
package com.tordevio.standin;

class AuthRoutes {
    static void install(StandInServer server) {
    }
}
