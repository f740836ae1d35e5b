package com.tordevio.app.loads.event;

/**
 * The trip planner's route evaluator has analysed every leg.
 */
public class RouteAnalysisFinishedEvent {
}
