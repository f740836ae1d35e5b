package com.tordevio.app.navigation.event;

/**
 * Posted on the main thread when RouteEvaluator finishes an analysis started for navigation.
 */
public class NavigationRouteAnalysisFinishedEvent {
}
