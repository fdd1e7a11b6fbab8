/*
 * Base implementation of Capability.Data that stores the receipt time in milliseconds. Subclasses
 * add their own fields and can share the two-decimal formatter.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;

import java.text.DecimalFormat;

/**
 * Base capability data holding the time the data was received.
 */
public class CapabilityData implements Capability.Data {
    
    /**
     * One formatter for all instances and subclasses, rendering values with two decimal places,
     * e.g. 3.14159 as "3.14".
     */
    @NonNull
    protected static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final long timeMs;
    
    private TimeInstant time;
    
    public CapabilityData(long timeMs) {
        this.timeMs = timeMs;
    }
    
    @Override
    @Deprecated
    @NonNull
    public TimeInstant getTime() {
        // When no TimeInstant is held, a new one is built from timeMs.
        return time == null ? TimeInstant.fromMs(timeMs) : time;
    }

    @Override
    public long getTimeMs() {
        return timeMs;
    }

}
