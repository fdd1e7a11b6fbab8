/*
 * Feeds running speed and distance from a RunSpeed capability into the shared rate processing. On
 * construction and on every poll, checkNewRateData reads the latest sample and forwards it to
 * onRawRateData only if its timestamp is newer than the last one handled. Each sample provides
 * speed, accumulated distance and accumulation period. Processed data is notified both as SPEED
 * and as SPEED_RUN. getSpeedMps reads the capability directly rather than the stored sample.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.crux.track.CruxDataType;

public class StdSpeedProcessorRun extends StdSpeedProcessor {
    ///////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ///////////////////////////////////////////////////////////////////////////
    
    public StdSpeedProcessorRun(@NonNull Parent parent, @NonNull RunSpeed cap) {
        super(parent);
        mCap = cap;
        
        // Handles a sample the capability may already hold, so data is not delayed until the first
        // poll.
        checkNewRateData();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // DATA MEMBERS
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @NonNull
    private static final Logger L = new Logger("StdSpeedProcessorRun");
    
    @NonNull
    private final RunSpeed mCap;

    /**
     * Last sample forwarded. While it is null, any sample is accepted; afterwards only samples
     * with strictly later timestamps are accepted.
     */
    @Nullable
    private RunSpeed.Data mData;
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // API
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    @Nullable 
    public Double getSpeedMps() {
        final RunSpeed.Data data = mCap.getRunSpeedData();
        // Converts the capability's Speed to metres per second on every call. The result is null
        // while the capability has no data.
        return data == null ? null : data.getSpeed().asMps();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // POLLING
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        
        // Base polling first, then any new sample is taken in.
        checkNewRateData();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // CALLBACKS
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    @NonNull
    protected Logger L() {
        return L;
    }
    
    @Override
    protected void onProcessedRateData(long timeMs, long deltaMs_sys, long deltaMs_sensor, float speedMps, float deltaDistanceM) {
        checkNotifyRateData(CruxDataType.SPEED, timeMs, deltaMs_sys, deltaMs_sensor, speedMps, deltaDistanceM);
        // SPEED_RUN is notified alongside the general SPEED, so both types carry the same
        // processed values.
        checkNotifyRateData(CruxDataType.SPEED_RUN, timeMs, deltaMs_sys, deltaMs_sensor, speedMps, deltaDistanceM);
    }
    
    @Override
    protected boolean supportsRateType(@NonNull CruxDataType cruxDataType) {
        // Kept in line with onProcessedRateData: only SPEED and SPEED_RUN are supported.
        switch (cruxDataType) {
        case SPEED:
        case SPEED_RUN:
            return true;
        default:
            return false;
        }
    }
    
    
    private void checkNewRateData() {
        final RunSpeed.Data data = mCap.getRunSpeedData();
        
        if (data == null) return;
        
        // Only update data if it has changed (ie been sourced)
        if (mData != null && data.getTimeMs() <= mData.getTimeMs()) return;

        final long tmsData = data.getTimeMs();
        final double speedMps = data.getSpeed().asMps();
        // The sensor's own accumulated distance is passed on directly; this class keeps no running
        // total.
        final double valueAccum = data.getAccumulatedDistance().asMeters();
        final long accumulationTimeMs = data.getAccumulationPeriod().asMs();
        
        onRawRateData(tmsData, speedMps, valueAccum, accumulationTimeMs);
        
        // Set after forwarding, so a repeat of this sample on the next poll fails the timestamp
        // check.
        mData = data;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // toString
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public String toString() {
        return "StdSpeedProcessorRun []";
    }
}
