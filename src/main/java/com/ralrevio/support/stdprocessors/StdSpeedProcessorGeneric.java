/*
 * Feeds speed from a generic speed capability into the shared rate processing of StdRateProcessor.
 * The constructor and every poll call checkNewRateData. It takes the capability's latest sample
 * only when its timestamp is newer than the last one handled, then passes the speed, accumulated
 * distance and accumulation period to onRawRateData. Processed data is announced only as SPEED.
 * getSpeedMps reads the capability directly rather than the stored sample.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GenericSpeed;
import com.ralrevio.crux.track.CruxDataType;

public class StdSpeedProcessorGeneric extends StdSpeedProcessor {
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ///////////////////////////////////////////////////////////////////////////
    
    public StdSpeedProcessorGeneric(@NonNull Parent parent, @NonNull GenericSpeed cap) {
        super(parent);
        mCap = cap;
        
        // Handles any sample already present at construction, before the first poll.
        checkNewRateData();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // DATA MEMBERS
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @NonNull
    private static final Logger L = new Logger("StdSpeedProcessorGeneric");
    
    @NonNull
    private final GenericSpeed mCap;

    /**
     * Last sample handled. It is null until the first sample; after that, its timestamp rejects
     * repeated or older data.
     */
    private GenericSpeed.Data mData;
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // API
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    @Nullable 
    public Double getSpeedMps() {
        // Returns the capability's current reading, even one checkNewRateData has not yet
        // processed. It is null when the capability has no data.
        final GenericSpeed.Data data = mCap.getSpeedData();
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
        
        // Base polling runs first; new data is taken in afterwards.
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
        // Only the general SPEED type is notified, matching supportsRateType below.
        checkNotifyRateData(CruxDataType.SPEED, timeMs, deltaMs_sys, deltaMs_sensor, speedMps, deltaDistanceM);
    }
    
    @Override
    protected boolean supportsRateType(@NonNull CruxDataType cruxDataType) {
        // Must stay in step with onProcessedRateData: SPEED is the only type this processor
        // notifies or claims.
        switch (cruxDataType) {
        case SPEED:
            return true;
        default:
            return false;
        }
    }
    
    
    private void checkNewRateData() {
        final GenericSpeed.Data data = mCap.getSpeedData();
        
        if (data == null) return;
        
        // Only update data if it has changed (ie been sourced)
        if (mData != null && data.getTimeMs() <= mData.getTimeMs()) return;

        final long tmsData = data.getTimeMs();
        final double speedMps = data.getSpeed().asMps();
        // The distance arrives already accumulated by the capability, so unlike the wheel
        // processor, no local total is kept.
        final double valueAccum = data.getAccumulatedDistance().asMeters();
        final long accumulationTimeMs = data.getAccumulationPeriod().asMs();
        
        onRawRateData(tmsData, speedMps, valueAccum, accumulationTimeMs);
        
        // Stored after onRawRateData, so a later sample with the same or an earlier timestamp is
        // skipped.
        mData = data;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // toString
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public String toString() {
        return "StdSpeedProcessorGeneric []";
    }
}
