// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// one lane at a junction. The stand-in has no lane data, so none is ever reported.
package com.here.android.mpa.guidance;

import java.util.EnumSet;

public class LaneInformation {

    public enum RecommendationState { NOT_AVAILABLE, NOT_RECOMMENDED, RECOMMENDED, HIGHLY_RECOMMENDED }

    public enum Direction { STRAIGHT, SLIGHTLY_RIGHT, RIGHT, SHARP_RIGHT, U_TURN_LEFT, SHARP_LEFT, LEFT, SLIGHTLY_LEFT }

    private final RecommendationState mRecommendationState;
    private final EnumSet<Direction> mDirections;

    LaneInformation(RecommendationState recommendationState, EnumSet<Direction> directions) {
        mRecommendationState = recommendationState;
        mDirections = directions;
    }

    public RecommendationState getRecommendationState() {
        return mRecommendationState;
    }

    public EnumSet<Direction> getDirections() {
        return EnumSet.copyOf(mDirections);
    }
}
