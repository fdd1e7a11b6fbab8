package com.ralrevio.support.stdworkout;

/**
 * One recorded lap or interval, located by its index, its start time and its duration, all in
 * milliseconds.
 */
public interface IStdRawInterval {

    /**
     * The duration of the lap
     *
     * @return The duration of the lap
     */
    long getDurationMs();

    boolean isActive();

    /**
     * Get the lap index
     *
     * @return index
     */
    int getLapIndex();

    /**
     * The start time of the lap in milliseconds
     *
     * @return milliseconds
     */
    long getStartTimeMs();
}
