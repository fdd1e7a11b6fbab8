/*
 * Adds derived per-sample channels to a StdWorkoutGen: running totals for rate types, heart-rate
 * time in zone and calories, fuel rate, and grade with ascent and descent. Each calc method walks
 * the samples in index order and keeps the previous sample, so accumulate can add the events
 * between two consecutive samples to the previous sample's running total, starting from zero at
 * the first sample. Grade and climb come from GradeClimbHelper, with one instance per elevation
 * source; an instance moves forward only after distance has grown by at least a threshold. The
 * methods return whether they wrote anything, except calcFuelExtras, which returns whether any
 * fuel rate was positive.
 */
package com.ralrevio.support.stdworkout;

import static com.ralrevio.crux.track.CruxDataType.ASCENT;
import static com.ralrevio.crux.track.CruxDataType.ASCENT_BAROM;
import static com.ralrevio.crux.track.CruxDataType.ASCENT_GPS;
import static com.ralrevio.crux.track.CruxDataType.CALORIE_RATE;
import static com.ralrevio.crux.track.CruxDataType.DESCENT;
import static com.ralrevio.crux.track.CruxDataType.DESCENT_BAROM;
import static com.ralrevio.crux.track.CruxDataType.DESCENT_GPS;
import static com.ralrevio.crux.track.CruxDataType.DISTANCE;
import static com.ralrevio.crux.track.CruxDataType.ELEVATION;
import static com.ralrevio.crux.track.CruxDataType.ELEVATION_BAROM;
import static com.ralrevio.crux.track.CruxDataType.ELEVATION_GPS;
import static com.ralrevio.crux.track.CruxDataType.GRADE;
import static com.ralrevio.crux.track.CruxDataType.GRADE_BAROM;
import static com.ralrevio.crux.track.CruxDataType.GRADE_GPS;
import static com.ralrevio.crux.track.CruxDataType.HEARTRATE;
import static com.ralrevio.crux.track.CruxDataType.NIKE_FUEL_RATE;
import static com.ralrevio.crux.track.CruxDataType.TIZ_HR1;
import static com.ralrevio.crux.track.CruxDataType.TIZ_HR2;
import static com.ralrevio.crux.track.CruxDataType.TIZ_HR3;
import static com.ralrevio.crux.track.CruxDataType.TIZ_HR4;
import static com.ralrevio.crux.track.CruxDataType.TIZ_HR5;
import static com.ralrevio.crux.track.CruxDataType.TIZ_HR_BURN;
import static com.ralrevio.crux.track.CruxDataType.TIZ_HR_BURST;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalsalix.plus.nikefuelengine.ActivityType;
import com.jalsalix.plus.nikefuelengine.BodyMetrics;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.CalorieHelper;
import com.ralrevio.common.datatypes.IUserInfo;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.analysis.NikeFuelHelper;

public class StdWorkoutUtils {
    
    private static final Logger L = new Logger("StdWorkoutUtils");

    public StdWorkoutUtils() {}
    
    /**
     * Add the accumulated CruxDataTypes of rate types in StdWorkoutGen.
     *
     * @param accumTypes rate dataTypes to accumulate, or nothing to add all possible accumulated
     *                   data types.
     * @return true if anything changed
     */
    public static boolean calcAccumExtras(@NonNull StdWorkoutGen stdWorkoutGen, CruxDataType... accumTypes) {
        // Collects the rate types whose accumulated type is not yet in the workout. When types are
        // passed in, each one must be a rate or an AssertionError is thrown, and types the workout
        // does not contain are skipped without notice.
        Array<CruxDataType> typesToAccum = new Array<>();
        
        if (accumTypes.length > 0) {
            for (CruxDataType dataType : accumTypes) {
                if (!dataType.isRate()) {
                    throw new AssertionError("Not a rate " + dataType.name());
                } else if (stdWorkoutGen.contains(dataType)) {
                    CruxDataType accumType = dataType.getAccumType();
                    
                    if (!stdWorkoutGen.contains(accumType)) { // Don't re-calculate
                        typesToAccum.add(dataType);
                    }
                }
            }
            
        } else {
            // With no arguments, every known data type is scanned and each rate present in the
            // workout is taken.
            for (CruxDataType dataType : CruxDataType.VALUES) {
                if (dataType.isRate() && stdWorkoutGen.contains(dataType)) {
                    CruxDataType accumType = dataType.getAccumType();
                    if (!stdWorkoutGen.contains(accumType)) { // Don't re-calculate
                        typesToAccum.add(dataType);
                    }
                }
            }
        }

        // Returning here keeps existing totals untouched; nothing is written when every selected
        // rate already has its accumulated type.
        if (typesToAccum.isEmpty()) { 
            L.i("calcAccumExtras no rate types to process");
            return false;
        }
        
        for (CruxDataType accumType : typesToAccum) {
            L.i("calcAccumExtras accumulating", accumType);
        }
        
        StdSampleGen prevSample = null;
        
        // Every selected type is accumulated for each sample; prevSample is null on the first
        // pass, so each total starts at 0.
        for (int iPeriod = 0, nPeriods = stdWorkoutGen.getSampleCount(); iPeriod < nPeriods; iPeriod++) {
            StdSampleGen curSample = stdWorkoutGen.getSample(iPeriod);
            
            for (CruxDataType type : typesToAccum) 
                accumulate(stdWorkoutGen, curSample, prevSample, type);
            
            prevSample = curSample;
        }
        
        return true;
    }
    
    /**
     * Add heartrate extras based on the user's zones (UserHrZoneDefs, UserBbZoneDefs).
     * <p>
     * Extras include TIZ_HRx, TIZ_HR_BURN, TIZ_HR_BURST, CALORIEs.
     * 
     * @return true if anything changed
     */
    public static boolean calcHrExtras(@NonNull StdWorkoutGen stdWorkoutGen, @NonNull IUserInfo userInfo) {
        
        // Returns false without writing anything when the workout has no heart rate.
        if (!stdWorkoutGen.contains(HEARTRATE)) { 
            L.w("calcHrExtras no heartrate");
            return false;
            
        } else {
            // Add TIZ_HRx, TIZ_HR_BURN, TIZ_HR_BURST, CALORIEs
            
            ZoneTracker hrZoneTracker = new ZoneTracker(userInfo.getUserHrZoneDefs());
            // Each tracker adds time to a zone on every sample, so the values written are the time
            // in each zone up to and including this sample.
            ZoneTracker bbZoneTracker = new ZoneTracker(userInfo.getUserBbZoneDefs());
            
            StdSampleGen prevSample = null;
            
            // Every sample adds the nominal sample period to the zone trackers, for example 1000
            // ms for a 1 second period, whatever the actual gap between sample timestamps.
            long samplePeriodMs = stdWorkoutGen.getSamplePeriodSec() * 1000;
            
            for (int iPeriod = 0, nPeriods = stdWorkoutGen.getSampleCount(); iPeriod < nPeriods; iPeriod++) {
                StdSampleGen curSample = stdWorkoutGen.getSample(iPeriod);
                
                // The stored value is multiplied by 60 to give beats per minute, so 2.5 becomes
                // 150. A sample with no heart rate counts as 0 bpm and still adds its time to the
                // trackers.
                double curHr = 60.0 * curSample.getValue(HEARTRATE, 0.0); // bpm
                
                // HR Zones
                hrZoneTracker.addDeltaTime(samplePeriodMs, curHr);
                
                // Tracker zones 0 to 4 map in order to TIZ_HR1 through TIZ_HR5.
                stdWorkoutGen.put(curSample, TIZ_HR1, hrZoneTracker.getZone(0).getAccumTimeMs());
                stdWorkoutGen.put(curSample, TIZ_HR2, hrZoneTracker.getZone(1).getAccumTimeMs());
                stdWorkoutGen.put(curSample, TIZ_HR3, hrZoneTracker.getZone(2).getAccumTimeMs());
                stdWorkoutGen.put(curSample, TIZ_HR4, hrZoneTracker.getZone(3).getAccumTimeMs());
                stdWorkoutGen.put(curSample, TIZ_HR5, hrZoneTracker.getZone(4).getAccumTimeMs());
                
                // Body Battery Zones
                bbZoneTracker.addDeltaTime(samplePeriodMs, curHr);
                
                // Zone 0 of the second tracker feeds TIZ_HR_BURN and zone 1 feeds TIZ_HR_BURST.
                stdWorkoutGen.put(curSample, TIZ_HR_BURN,  bbZoneTracker.getZone(0).getAccumTimeMs());
                stdWorkoutGen.put(curSample, TIZ_HR_BURST, bbZoneTracker.getZone(1).getAccumTimeMs());
                
                // Calories
                double calPerMin = CalorieHelper.calcFoodCalPerMinFromHeartrateBpm(curHr, userInfo);
                // Converts calories per minute to calories per second, for example 12 / 60 = 0.2.
                // Unlike calcAccumExtras, this overwrites any existing calorie rate and total.
                double calPs = calPerMin / 60; 
                stdWorkoutGen.put(curSample, CALORIE_RATE, calPs); 
                accumulate(stdWorkoutGen, curSample, prevSample, CALORIE_RATE);
                    
                // Next sample
                prevSample = curSample;
            }
        }
        
        return true;
    }
    
    /**
     * Populates NIKE_FUEL_RATE and its accumulated type.
     *
     * @param stdWorkoutGen Standard workout data to process
     * @return true if any NIKE_FUEL_RATE was greater than 0
     */
    public static boolean calcFuelExtras(@NonNull StdWorkoutGen stdWorkoutGen, 
                                         @NonNull IUserInfo userInfo) {
        boolean rateGreaterThanZero = false;
        // The activity type and body metrics are worked out once and then used for every sample.
        ActivityType nikeActivityType = CruxWorkoutTypeUtils.getNikeActivityType(stdWorkoutGen.getCruxWorkoutType());
        BodyMetrics bodyMetrics = NikeFuelHelper.createBodyMetrics(userInfo);
        StdSampleGen prevSample = null;

        for (int iPeriod = 0, nPeriods = stdWorkoutGen.getSampleCount(); iPeriod < nPeriods; iPeriod++) {
            StdSampleGen curSample = stdWorkoutGen.getSample(iPeriod);

            // Calculate Nike Fuel 
            double ratePps = NikeFuelHelper.calcRatePps(nikeActivityType, bodyMetrics, curSample);
            // The flag is tested before clamping, so a rate of -0.3 is stored as 0 and does not
            // count as positive.
            if (ratePps > 0) {
                rateGreaterThanZero = true;
            }
            ratePps = Math.max(ratePps,0);

            // add NIKE_FUEL_RATE for the curSample
            stdWorkoutGen.put(curSample, NIKE_FUEL_RATE, ratePps);

            // add the accumulated NIKE_FUEL_RATE for the curSample
            accumulate(stdWorkoutGen, curSample, prevSample, NIKE_FUEL_RATE);


            // Next sample
            prevSample = curSample;
        }
        // False when the workout has no samples or no sample gave a positive rate, even though
        // rates and totals were still written.
        return rateGreaterThanZero;
    }
    
    /**
     * Recalculate GRADE and CLIMB as required based on ELEVATION and DISTANCE.
     * 
     * @param gradeDeltaDistM min distance diff between sampleForGrade readings in m. Keep relatively high to reduce grade
     *                     jumpiness.
     * @return true if anything changed
     */
    public static boolean calcGradeClimbExtras(@NonNull StdWorkoutGen stdWorkoutGen, double gradeDeltaDistM) {

        // Check have elevation
        
        boolean haveElev =  stdWorkoutGen.contains(ELEVATION) 
                            || stdWorkoutGen.contains(ELEVATION_GPS)
                            || stdWorkoutGen.contains(ELEVATION_BAROM);
        
        // Returns false only when none of the three elevation sources is present.
        if (!haveElev) { 
            L.i("calcGradeClimbExtras no elevation data, nothing to do");
            return false;
        }

        // Check what needs to be done

        boolean calcGrade = !stdWorkoutGen.contains(GRADE);
        // Each grade or ascent channel is computed only if the workout lacks it, so channels that
        // already exist are kept.
        boolean calcGradeGps = !stdWorkoutGen.contains(GRADE_GPS);
        boolean calcGradeBarom = !stdWorkoutGen.contains(GRADE_BAROM);
        boolean calcAscent = !stdWorkoutGen.contains(ASCENT);
        boolean calcAscentGps = !stdWorkoutGen.contains(ASCENT_GPS);
        boolean calcAscentBarom = !stdWorkoutGen.contains(ASCENT_BAROM);
        
        L.i("calcGradeClimbExtras calcGrade", calcGrade);
        L.i("calcGradeClimbExtras calcGradeGps", calcGradeGps);
        L.i("calcGradeClimbExtras calcGradeBarom", calcGradeBarom);
        L.i("calcGradeClimbExtras calcAscent", calcAscent);
        L.i("calcGradeClimbExtras calcAscentGps", calcAscentGps);
        L.i("calcGradeClimbExtras calcAscentBarom", calcAscentBarom);
        
        // Each elevation source has its own helper, so the last point of one source never mixes
        // with another's.
        GradeClimbHelper sampleForGrade = new GradeClimbHelper(gradeDeltaDistM);
        GradeClimbHelper sampleForGradeGps = new GradeClimbHelper(gradeDeltaDistM);
        GradeClimbHelper sampleForGradeBarom = new GradeClimbHelper(gradeDeltaDistM);
        
        // For each stdSampleGen
        
        for (int iPeriod = 0, nPeriods = stdWorkoutGen.getSampleCount(); iPeriod < nPeriods; iPeriod++) {
            StdSampleGen stdSampleGen = stdWorkoutGen.getSample(iPeriod);

            // Elev/Dist
            
            Double currentDist = stdSampleGen.getValue(DISTANCE);
            // Samples without DISTANCE are skipped entirely and do not feed any helper.
            if (currentDist != null) {
                
                // RAW elevation
                Double currentElev = stdSampleGen.getValue(ELEVATION);
                if (currentElev != null) {
                    sampleForGrade.add(currentElev, currentDist);
                    // Grade is written only once the helper has passed the distance threshold.
                    // Ascent and descent are written on every sample that has an elevation, as
                    // running totals that stay 0 until then, and DESCENT follows the ASCENT flag
                    // with no check of its own.
                    if (calcGrade && sampleForGrade.hasGrade()) 
                        stdWorkoutGen.put(stdSampleGen, GRADE, sampleForGrade.gradeDeg);
                    
                    if (calcAscent) { 
                        stdWorkoutGen.put(stdSampleGen, ASCENT, sampleForGrade.ascentM);
                        stdWorkoutGen.put(stdSampleGen, DESCENT, sampleForGrade.descentM);
                    }
                }
                
                // GPS elevation
                Double currentElevGps = stdSampleGen.getValue(ELEVATION_GPS);
                if (currentElevGps != null) {
                    sampleForGradeGps.add(currentElevGps, currentDist);
                    if (calcGradeGps && sampleForGradeGps.hasGrade()) 
                        stdWorkoutGen.put(stdSampleGen, GRADE_GPS, sampleForGradeGps.gradeDeg);
                    
                    if (calcAscentGps) {
                        stdWorkoutGen.put(stdSampleGen, ASCENT_GPS, sampleForGradeGps.ascentM);
                        stdWorkoutGen.put(stdSampleGen, DESCENT_GPS, sampleForGradeGps.descentM);
                    }
                }
                
                // Barometric elevation
                Double currentElevBarom = stdSampleGen.getValue(ELEVATION_BAROM);
                if (currentElevBarom != null) {
                    sampleForGradeBarom.add(currentElevBarom, currentDist);
                    if (calcGradeBarom && sampleForGradeBarom.hasGrade()) 
                        stdWorkoutGen.put(stdSampleGen, GRADE_BAROM, sampleForGradeBarom.gradeDeg);
                    
                    if (calcAscentBarom) {
                        stdWorkoutGen.put(stdSampleGen, ASCENT_BAROM, sampleForGradeBarom.ascentM);
                        stdWorkoutGen.put(stdSampleGen, DESCENT_BAROM, sampleForGradeBarom.descentM);
                    }
                }
            }
        }
        
        // Returns true as long as some elevation channel exists, even if no sample had a distance.
        return true;
    }
    
    /**
     * The total is the previous sample's total plus the events between the two rates. Callers must
     * run this on every sample in order, because the previous sample's total is unboxed. If either
     * rate is missing, the previous total is carried forward.
     */
    private static void accumulate(@NonNull StdWorkoutGen stdWorkoutGen, 
                                   @NonNull StdSampleGen curSample, 
                                   @Nullable StdSampleGen prevSample, 
                                   @NonNull CruxDataType type) {
        CruxDataType accumType = type.getAccumType();
        
        // Only rate types have an accumulated type, so a null here means the caller passed
        // something that is not a rate.
        if (accumType == null) {
            throw new AssertionError("Not a rate " + type.name());
            
        } else if (prevSample == null) { // Start accum from zero at start of workout.
            // The first sample of the workout sets the total to 0.
            stdWorkoutGen.put(curSample, accumType, 0.0);
            
        } else {
            Double curRate = curSample.getValue(type);
            Double prevRate = prevSample.getValue(type);
            
            if ((curRate == null) || (prevRate == null)) {
                // When either rate is missing, no events are added and the total stays flat across
                // the gap.
                double prevTotal = prevSample.getValue(accumType); // carry previous total forward
                stdWorkoutGen.put(curSample, accumType, prevTotal);
                
            } else {
                // The events between the two rates over the time between the samples' timestamps
                // are added to the previous total.
                long deltaTimeMs = curSample.getTimeMs() - prevSample.getTimeMs();
                double accumEvents = Rate.getEventsOverPeriod(curRate, prevRate, deltaTimeMs);
                accumEvents += prevSample.getValue(accumType); // accum with previous total
                
                stdWorkoutGen.put(curSample, accumType, accumEvents);
            }
        }
    }
    
    private static class GradeClimbHelper {

        /**
         * Marks values that have not been set yet; a real reading is never equal to
         * -Double.MAX_VALUE.
         */
        private static final double UNSETD = - Double.MAX_VALUE;
        
        final double minDeltaDistM;
        double lastElevM = UNSETD;
        double lastDistM = UNSETD;
        double gradeDeg = UNSETD;
        double ascentM = 0;
        double descentM = 0;

        public GradeClimbHelper( double deltaDistinceM) {
            this.minDeltaDistM = deltaDistinceM;
        }

        /**
         * For example, with a 10 m threshold and points (dist 0, elev 99), (4, 100), (12, 100),
         * (25, 102): the first call sets lastDistM to 0. At 4 m the step of 4 is below 10, so
         * nothing happens. At 12 m lastElevM is still unset and takes 100, which gives a grade of
         * 0. At 25 m the step is 13 m with a 2 m rise, so the grade is about 8.7 degrees and
         * ascentM becomes 2.
         */
        public void add(double newElevationM, double newDistM) {
            if (lastDistM == UNSETD) 
                lastDistM = newDistM;
            
            double deltaDistM = newDistM - lastDistM;
            
            if (deltaDistM >= minDeltaDistM) {
                if (lastElevM == UNSETD) 
                    lastElevM = newElevationM;
                
                double deltaElevM = newElevationM - lastElevM;
                gradeDeg = Angle.fromTan(deltaElevM, deltaDistM).asDegrees();
    
                // Do ASCENT/DESCENT
                if (deltaElevM > 0) {
                    ascentM += deltaElevM;
                } else if (deltaElevM < 0) {
                    descentM += -deltaElevM;
                }
                
                lastDistM = newDistM;
                lastElevM = newElevationM;
            }
        }
        
        /**
         * False until the first call where the distance step reaches the threshold.
         */
        boolean hasGrade() {
            return gradeDeg != UNSETD;
        }

    }

}
