/*
 * Failure reasons carried by NikeFuelException and read back with getError.
 */
package com.jalsalix.plus.nikefuelengine;

public enum NikeFuelError {
    INSUFFICIENT_METRICS,
    INVALID_INTERVAL,
    OVERLAPPING_INTERVAL,
    UNSORTED_INTERVAL,
    UNSUPPORTED_ACTIVITY_TYPE,
    INVALID_METRICS,
    SAMPLES_HAVE_ERRORS
}
