/*
 * Feeds GPS speed and distance from a Gps capability into the shared rate processing. The
 * constructor and every poll run checkNewRateData. It forwards the capability's latest fix to
 * onRawRateData only when its timestamp is newer than the last fix handled. Processed data is
 * announced twice, as the general SPEED type and as SPEED_GPS. getSpeedMps reads the capability
 * directly on each call, so it can be ahead of what has been processed.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.crux.track.CruxDataType;

public class StdSpeedProcessorGps extends StdSpeedProcessor {
    ///////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ///////////////////////////////////////////////////////////////////////////
    
    public StdSpeedProcessorGps(@NonNull Parent parent, @NonNull Gps cap) {
        super(parent);
        mCap = cap;
        
        // Processes any fix that already exists, so GPS data is handled before the first poll.
        checkNewRateData();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // DATA MEMBERS
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @NonNull
    private static final Logger L = new Logger("StdSpeedProcessorGps");
    
    @NonNull
    private final Gps mCap;

    /**
     * Last fix handled. Until the first fix it is null, and every fix is then accepted.
     */
    private Gps.Data mData;
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // API
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    @Nullable 
    public Double getSpeedMps() {
        final Gps.Data data = mCap.getGpsData();
        // Gps.Data already reports metres per second, so no Speed conversion is needed here. The
        // result is null when there is no fix.
        return data == null ? null : data.getSpeedMps();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // POLLING
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        
        // Runs after base polling, so new fixes are taken in once per poll tick.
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
        // SPEED_GPS is also the data type that StdSpeedProcessorBike reads through StdApp when it
        // calibrates wheel size.
        checkNotifyRateData(CruxDataType.SPEED_GPS, timeMs, deltaMs_sys, deltaMs_sensor, speedMps, deltaDistanceM);
    }
    
    @Override
    protected boolean supportsRateType(@NonNull CruxDataType cruxDataType) {
        // Lists exactly the two types notified in onProcessedRateData; a new notification type
        // must be added in both places.
        switch (cruxDataType) {
        case SPEED:
        case SPEED_GPS:
            return true;
        default:
            return false;
        }
    }
    
    
    private void checkNewRateData() {
        final Gps.Data data = mCap.getGpsData();
        
        if (data == null) return;
        
        // Only update data if it has changed (ie been sourced)
        if (mData != null && data.getTimeMs() <= mData.getTimeMs()) return;

        final long tmsData = data.getTimeMs();
        final double speedMps = data.getSpeedMps();
        // Distance is the capability's own accumulated value. It is passed on unchanged, with no
        // local summing.
        final double valueAccum = data.getAccumulatedDistance().asMeters();
        final long accumulationTimeMs = data.getAccumulationPeriod().asMs();
        
        onRawRateData(tmsData, speedMps, valueAccum, accumulationTimeMs);
        
        // Remembered only after forwarding, so the timestamp check on the next poll compares
        // against this fix.
        mData = data;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // toString
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public String toString() {
        return "StdSpeedProcessorGps []";
    }
}
