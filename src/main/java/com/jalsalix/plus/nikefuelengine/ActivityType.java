package com.jalsalix.plus.nikefuelengine;

/**
 * Supported activity types.
 */
public enum ActivityType {
	/**
	 * Declaration order fixes each constant's ordinal(), so reordering changes those values.
	 */
	WALK,
	RUN,
    CYCLE,

    // training
    TRAINING,

    // team and other sports
    SOCCER,
    BASKETBALL,
    BASEBALL,
    FOOTBALL,
    GOLF,
    TENNIS,
    SKATEBOARD,

    // other
    OTHER,
}
