package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.crux.track.CruxDataType;

/**
 * Each sample is either an instant value or a change over a time span, keyed by CruxDataType.
 */
public interface CruxCapability extends Capability {

    public interface Listener {
        public void onCruxInstantData(long time, @NonNull CruxDataType type, double value);

        /**
         * deltaValue is the change over deltaMs. Dividing gives a rate; for example, 50 over 1000
         * ms is 50 per second.
         */
        public void onCruxDeltaData(long time, @NonNull CruxDataType type, long deltaMs, double deltaValue);
    }

    /**
     * Change-based sample; getDeltaMs is the span in milliseconds.
     */
    public interface CruxDeltaData extends Capability.Data {
        @NonNull
        public CruxDataType getDataType();

        public double getDeltaValue();

        public long getDeltaMs();
    }

    /**
     * Single-value sample, with no time span.
     */
    public interface CruxInstantData extends Capability.Data {
        @NonNull
        public CruxDataType getDataType();

        public double getValue();
    }

    /**
     * Add a Listener for CruxCapability data notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     * 
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);

}
