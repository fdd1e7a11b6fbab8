/*
 * Derives bicycle speed and distance from a wheel-revolution capability and can calibrate the
 * wheel circumference against GPS. On construction and on every poll, checkNewRateData takes the
 * latest WheelRevs sample only if its timestamp is newer than the last one. It converts wheel RPM
 * to m/s with the configured circumference, adds revolutions times circumference to a running
 * distance, and hands both to onRawRateData. onProcessedRateData forwards processed samples as
 * both SPEED and SPEED_BIKE. When auto calibration is enabled for the sensor, each poll first runs
 * checkCalibrate. It compares GPS distance with wheel revolutions over stretches longer than 200 m
 * and stores an averaged wheel size in StdCfgManager.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.AvgMinMax;
import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdValue;

public class StdSpeedProcessorBike extends StdSpeedProcessor {
    
    /**
     * Adds what this processor needs from its parent: the product type, which is passed to the
     * wheel circumference lookup, and the workout state, which gates calibration.
     */
    public interface Parent extends StdRateProcessor.Parent {
        
        @NonNull
        public ProductType getProductType();
        
        public boolean isWorkoutActive();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ///////////////////////////////////////////////////////////////////////////
    
    public StdSpeedProcessorBike(@NonNull StdSpeedProcessorBike.Parent parent, @NonNull WheelRevs cap) {
        super(parent);
        mCap = cap;
        
        // Takes in any sample the capability already holds, so data is processed before the first
        // poll.
        checkNewRateData();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // DATA MEMBERS
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @NonNull
    private static final Logger L = new Logger("StdSpeedProcessorBike");
    
    @NonNull
    private final WheelRevs mCap;

    /**
     * Last sample handled. Its timestamp rejects repeated data, and its accumulated revolutions
     * are the base for the next distance delta. It is null until the first sample.
     */
    @Nullable
    private WheelRevs.Data mData;
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // API
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @return the current wheel speed (as reported by the sensor) in m/s.
     */
    @Override
    @Nullable 
    public Double getSpeedMps() {
        // Speed is taken from the rate processing in StdRateProcessor, not read straight from the
        // latest sensor sample.
        return getRateEventsPerSec();
    }
    
    public double getWheelCircumferenceM() {
        // Read from configuration on every call, so a value stored by calibration or by
        // setWheelCircumferenceM is seen the next time this is called.
        return StdCfgManager.get().getSensorWheelCircM(null, getSensorId(), getParent().getProductType());
    }
    
    public void setWheelCircumferenceM(double wheelCircumferenceM) {
        StdCfgManager.get().setSensorWheelCircM(null, getSensorId(), wheelCircumferenceM);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // POLLING
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        
        // Calibration runs before checkNewRateData, so a wheel size stored on this poll is already
        // in configuration when this poll's sample reads the circumference.
        if (StdCfgManager.get().isSensorWheelAutoCalibration(null, getSensorId())) {
            checkCalibrate();
        }
        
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
        checkNotifyRateData(CruxDataType.SPEED_BIKE, timeMs, deltaMs_sys, deltaMs_sensor, speedMps, deltaDistanceM);
    }
    
    @Override
    @NonNull
    protected Parent getParent() {
        // The cast holds because the only constructor takes a StdSpeedProcessorBike.Parent.
        return (Parent) super.getParent();
    }
    
    @Override
    protected boolean supportsRateType(@NonNull CruxDataType cruxDataType) {
        switch (cruxDataType) {
        case SPEED:
        case SPEED_BIKE:
            return true;
        default:
            return false;
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //
    // Wheel size auto calibration.
    //
    /////////////////////////////////////////////////////////////////////////////
    
    private static final int WHEEL_SIZE_CAL_DISTANCE_M = 200;
    
    /**
     * Snapshot taken at the start of a calibration stretch: uptime, GPS workout distance and the
     * wheel revolution count.
     */
    private static class TimeDistWheelRevs {
        final long timeMs;
        final double distM;
        final long wheelRevs;
        
        public TimeDistWheelRevs(long timeMs, double distM, long wheelRevs) {
            super();
            this.timeMs = timeMs;
            this.distM = distM;
            this.wheelRevs = wheelRevs;
        }
    }
    
    /**
     * Null while no stretch is open. It is reset whenever the workout is not active or GPS speed
     * is below 0.5 m/s.
     */
    private TimeDistWheelRevs mLastWheelSizeCalibrationData;
    
    /**
     * Average of all accepted circumference estimates. It is only ever added to, so estimates from
     * earlier stretches keep counting for the life of this processor.
     */
    @NonNull
    private AvgMinMax mWheelSizeAmmM = new AvgMinMax();
    
    /**
     * GPS distance accumulated over the workout, used as the reference distance for calibration.
     */
    @NonNull
    private final static CruxDefn GPS_DISTANCE_DEFN = CruxDefn.overWorkout(CruxDataType.DISTANCE_GPS, CruxAvgType.ACCUM);

    /**
     * Current GPS speed, used only to decide whether the rider is moving.
     */
    @NonNull
    private final static CruxDefn GPS_SPEED_DEFN = CruxDefn.current(CruxDataType.SPEED_GPS);
    
    private void checkCalibrate() {
        final boolean workoutActive = getParent().isWorkoutActive();
        final long tmsCurrent = TimePeriod.upTimeMs();
        
        final StdValue.Known gpsSpeedKnown = StdApp.getValue(GPS_SPEED_DEFN).asKnown(false);
        final StdValue.Known gpsDistKnown = StdApp.getValue(GPS_DISTANCE_DEFN).asKnown(false);
        final WheelRevs.Data wheelRevsData = mCap.getWheelRevsData();
        
        // A missing input skips this poll but leaves any open stretch in place, so a brief GPS gap
        // does not restart calibration.
        if (gpsSpeedKnown == null || gpsDistKnown == null || wheelRevsData == null) { 
            L().v("checkCalibrate gps speed or distance not known, do not proceed");
            return;
        }
        
        final double gpsSpeedMps = gpsSpeedKnown.getValue();
        final double gpsDistM = gpsDistKnown.getValue();
        final long wheelRevs = wheelRevsData.getWheelRevs();
        
        // A paused workout or a GPS speed under 0.5 m/s discards the stretch, so stationary
        // periods never feed an estimate.
        if (!workoutActive || gpsSpeedMps < 0.5) {
            L().v("checkCalibrate workout paused or user not moving, reset calibration process");
            mLastWheelSizeCalibrationData = null;
            return;
        }
        
        // The first usable poll only opens a stretch; no estimate is made until a later poll.
        if (mLastWheelSizeCalibrationData == null) {
            
            mLastWheelSizeCalibrationData = new TimeDistWheelRevs(tmsCurrent, gpsDistM, wheelRevs);
            
        } else {

            final double deltaDistanceM = gpsDistM - mLastWheelSizeCalibrationData.distM;
            final long deltaWheelRevs = wheelRevs - mLastWheelSizeCalibrationData.wheelRevs;
            
            // The stretch stays open until GPS distance has grown by more than 200 m with at least
            // one wheel revolution counted. For example, 210 m over 100 revolutions gives 2.1 m.
            if (deltaDistanceM > WHEEL_SIZE_CAL_DISTANCE_M && deltaWheelRevs > 0) {
                
                final double wheelCircM = deltaDistanceM / deltaWheelRevs;
                
                // Estimates outside 0.5 to 2.75 m are logged and dropped, but the stretch still
                // restarts below.
                if (wheelCircM > 0.50 && wheelCircM < 2.75) {
                    // Accept
                    mWheelSizeAmmM.add(tmsCurrent, wheelCircM);
                    
                    // Averages every accepted estimate so far, not just this stretch's estimate.
                    final double avgWheelSizeM = mWheelSizeAmmM.avg();

                    final Circle wheel = Circle.fromCircumference(Distance.fromMeters(avgWheelSizeM));

                    StdCfgManager.get().setSensorWheel(null, getSensorId(), wheel);

                    L().v("checkCalibrate wheelCircM", wheelCircM, "using avgWheelSizeM", avgWheelSizeM);
                } else {
                    L().v("checkCalibrate out of range wheelCircM", wheelCircM);
                }

                // Calibration process restarts
                mLastWheelSizeCalibrationData = new TimeDistWheelRevs(tmsCurrent, gpsDistM, wheelRevs);
            }
        }
    }
    
    private void checkNewRateData() {
        final WheelRevs.Data wheelRevsData = mCap.getWheelRevsData();
        
        // Returns without doing anything while the capability has no sample yet.
        if (wheelRevsData == null) return;
        
        // Only update data if it has changed (ie been sourced)
        if (mData != null && wheelRevsData.getTimeMs() <= mData.getTimeMs()) return;

        final long tmsData = wheelRevsData.getTimeMs();
        final StdSpeedProcessorBike.Parent parent = getParent();
        final double wheelCircM = StdCfgManager.get().getSensorWheelCircM(null, getSensorId(), parent.getProductType());
        final double speedMps = Speed.fromAngularSpeed(wheelRevsData.getWheelSpeed().asRpm(), wheelCircM).asMps();
        
        // The first sample adds no distance, because there is no earlier count to subtract from.
        long deltaWheelRevs = 0;
        double deltaDistM = 0;
        final long wheelRevs = wheelRevsData.getAccumulatedWheelRevs();
        if (mData != null) {
            final long lastWheelRevs = mData.getAccumulatedWheelRevs();
            deltaWheelRevs = wheelRevs - lastWheelRevs;
            // A falling revolution count is logged and treated as zero revolutions, so the running
            // distance never decreases.
            if (deltaWheelRevs < 0) {
                L.e("checkNewRateData negative deltaWheelRevs", deltaWheelRevs, lastWheelRevs, wheelRevs);
                deltaWheelRevs = 0;
            }
            // Uses the circumference read for this sample; for example, 3 revolutions at 2.1 m add
            // 6.3 m. A recalibration therefore changes only later increments.
            deltaDistM = deltaWheelRevs * wheelCircM;
        }
        // onRawRateData receives the running total, not this sample's delta.
        mAccumDistM += deltaDistM;
        
        final long accumulationTimeMs = wheelRevsData.getAccumulationPeriodMs();
        
        onRawRateData(tmsData, speedMps, mAccumDistM, accumulationTimeMs);
        
        // Stored last, so the next call measures its delta and timestamp check from this sample.
        mData = wheelRevsData;
    }
    
    /**
     * This processor keeps its own distance total because each wheel sample carries revolutions
     * rather than metres. It starts at 0 for each processor.
     */
    private double mAccumDistM = 0;
    
    @Override
    protected int getZeroRateSuspicionTimeoutMs() {
        // Zero-rate suspicion timeout for this processor, 30000 ms.
        return 30000;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // toString
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public String toString() {
        return "StdSpeedProcessorBike []";
    }
}
