/* Stand-in server: the messaging area's paths (see StandInServer). */
package com.tordevio.standin;

class MessagingRoutes {
    static void install(StandInServer server) {
    }
}
