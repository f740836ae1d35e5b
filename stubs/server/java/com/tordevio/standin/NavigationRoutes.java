/* Stand-in server: the navigation area's paths (see StandInServer). */
package com.tordevio.standin;

class NavigationRoutes {
    static void install(StandInServer server) {
    }
}
