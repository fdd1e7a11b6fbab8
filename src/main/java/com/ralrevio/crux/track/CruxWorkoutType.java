/*
 * Defines integer workout-type codes and translates a code into the label or ID strings of several
 * external naming schemes, plus display names and yes/no category checks. All members are static,
 * and the only field that is not a plain constant is the VALUES array, which lists each code once.
 * Most translators are switch statements whose default branch passes an unrecognised int to
 * Logger.assert_ and returns a generic label. getMagellanActivityType and getTcxActivityType are
 * built on isBike and isRun instead, so changing those two checks changes their output.
 * getMfpActivityType also takes a speed and picks its result from speed brackets.
 */
package com.ralrevio.crux.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Workout types are plain ints rather than an enum, so any int can reach these methods. That is
 * why each switch below ends in a fallback for values that match no constant.
 */
public class CruxWorkoutType {
    
    /**
     * Source-retained marker annotation placed on the int parameters and on VALUES;
     * RetentionPolicy.SOURCE means it is dropped from class files, and nothing shown here checks
     * it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxWorkoutTypeEnum {}

    /**
     * Codes are not numbered by group: walking uses 6 to 10 and 56, running 1 and 3 to 5, and so
     * on. Every constant must stay distinct, because the switches use them as case labels and two
     * equal values would stop the class from compiling.
     */
    public static final int WALKING = 6; // Walking
    public static final int WALKING_TREADMILL = 56; // Walking on treadmill
    public static final int WALKING_NORDIC = 8; // Nordic walking
    public static final int WALKING_SPEED = 7; // Speed walking
    public static final int HIKING = 9; // Hiking
    public static final int MOUNTAINEERING = 10; // Mountaineering

    /**
     * Running codes; isRun and the running speed brackets in getMfpActivityType both treat these
     * four as one family.
     */
    public static final int RUNNING = 1; // Running
    public static final int RUNNING_TRACK = 3; // Track running
    public static final int RUNNING_TRAIL = 4; // Trail running
    public static final int RUNNING_TREADMILL = 5; // Running on treadmill

    /**
     * Biking codes. BIKING_MOTOCYCLING is listed with them here, but isBike returns false for it,
     * so code built on isBike does not treat it as biking.
     */
    public static final int BIKING = 0; // Biking
    public static final int BIKING_INDOOR_TRAINER = 61; // Biking on indoor trainer
    /**
     * Indoor cycling class has no explanatory comment, but the switches below treat it apart from
     * BIKING_INDOOR. For example, getTwoPeakActivityType gives it its own label.
     */
    public static final int BIKING_INDOOR_CYCLING_CLASS = 49;
    public static final int BIKING_CYCLECROSS = 11; // Cyclecross
    public static final int BIKING_INDOOR = 12; // Indoor cycling
    public static final int BIKING_MOUNTAIN = 13; // Mountain biking
    public static final int BIKING_RECUMBENT = 14; // Recumbent biking
    public static final int BIKING_ROAD = 15; // Road cycling
    public static final int BIKING_TRACK = 16; // Track cycling
    public static final int BIKING_MOTOCYCLING = 17; // Motocycling

    /**
     * Swimming codes; isSwim returns true for these three.
     */
    public static final int SWIMMING = 24; // Swimming
    public static final int SWIMMING_LAP = 25; // Lap swimming
    public static final int SWIMMING_OPEN_WATER = 26; // Open water swimming

    /**
     * Water sports codes, numbered 35 to 41 apart from their own group order.
     */
    public static final int ROWING = 39; // ROWING
    public static final int CANOEING = 37; // CANOEING
    public static final int KAYAKING = 38; // KAYAKING
    public static final int WINDSURFING = 36; // WINDSURFING
    public static final int SAILING = 35; // SAILING
    public static final int KITEBOARDING = 40; // KITEBOARDING
    public static final int STAND_UP_PADDLE_BOARD = 41; // Stand Up Paddle Board

    /**
     * Skating and long boarding codes, 31 to 34.
     */
    public static final int SKATING = 31;
    public static final int SKATING_ICE = 32;
    public static final int SKATING_INLINE = 33;
    public static final int LONG_BOARDING = 34;

    public static final int SNOWBOARDING = 27;

    public static final int SKIING = 28;
    public static final int SKIING_DOWNHILL = 29;
    public static final int SKIINGCROSS_COUNTRY = 30;

    /**
     * The codes 42 to 47 are single catch-all categories, with no subtypes of their own.
     */
    public static final int WORKOUT = 42;

    public static final int CARDIO_CLASS = 43;

    public static final int STAIR_CLIMBER = 44;
    
    public static final int WHEELCHAIR = 45;
    
    public static final int GOLFING = 46;
    
    /**
     * OTHER is an ordinary code with an explicit case in every switch below that lists codes.
     * Unrecognised ints go to each switch's default branch instead.
     */
    public static final int OTHER = 47;



    /**
     * FE is the generic fitness-equipment code, and the FE_ constants below are its subtypes. No
     * constant uses 48 or 50 through 55, so those values are free if a new code is added.
     */
    public static final int FE = 2; // Generic fitness equipment

    /**
     * Fitness-equipment subtypes. isOutdoor returns false for all of them, and isBike, isRun and
     * isSwim return false for all of them.
     */
    public static final int FE_TREADMILL = 19; // FE treadmill
    public static final int FE_GENERAL = 18; // Generic fitness equipment
    public static final int FE_ELLIPTICAL = 20; // Elliptical
    public static final int FE_BIKE = 21; // FE bike
    public static final int FE_ROWER = 22; // FE rower
    public static final int FE_CLIMBER = 23; // FE climber
    public static final int FE_STEPPER = 57; // FE stepper
    public static final int FE_STEP_MILL = 58; // FE Step Mill
    public static final int FE_TREAD_CLIMBER = 59; // FE Tread Climber
    public static final int FE_TOTAL_BODY = 60; // FE Total Body

    /**
     * Lists each of the 55 codes exactly once, in an order that is neither numeric nor the
     * declaration order. A new constant must be appended here and given a case in every switch
     * below, or it will reach their default branches. The final modifier fixes only the array
     * reference, not its elements.
     */
    public static final @NonNull @CruxWorkoutTypeEnum
    int[] VALUES = {
            BIKING,
            RUNNING,
            FE,
            RUNNING_TRACK,
            RUNNING_TRAIL,
            RUNNING_TREADMILL,
            WALKING,
            WALKING_SPEED,
            WALKING_NORDIC,
            WALKING_TREADMILL,
            HIKING,
            MOUNTAINEERING,
            BIKING_CYCLECROSS,
            BIKING_INDOOR,
            BIKING_INDOOR_TRAINER,
            BIKING_MOUNTAIN,
            BIKING_RECUMBENT,
            BIKING_ROAD,
            BIKING_TRACK,
            BIKING_MOTOCYCLING,
            BIKING_INDOOR_CYCLING_CLASS,
            FE_GENERAL,
            FE_TREADMILL,
            FE_ELLIPTICAL,
            FE_BIKE,
            FE_ROWER,
            FE_CLIMBER,
            FE_STEPPER,
            FE_STEP_MILL,
            FE_TREAD_CLIMBER,
            FE_TOTAL_BODY,
            SWIMMING,
            SWIMMING_LAP,
            SWIMMING_OPEN_WATER,
            SNOWBOARDING,
            SKIING,
            SKIING_DOWNHILL,
            SKIINGCROSS_COUNTRY,
            SKATING,
            SKATING_ICE,
            SKATING_INLINE,
            LONG_BOARDING,
            SAILING,
            WINDSURFING,
            CANOEING,
            KAYAKING,
            ROWING,
            KITEBOARDING,
            STAND_UP_PADDLE_BOARD,
            WORKOUT,
            CARDIO_CLASS,
            STAIR_CLIMBER,
            WHEELCHAIR,
            GOLFING,
            OTHER
    };

    /**
     * Uses isBike first and only then isRun. An int that matches no constant fails isBike through
     * its default of false and then passes isRun through its default of true, so it yields run.
     */
    @NonNull
    public static String getMagellanActivityType(@CruxWorkoutTypeEnum int workoutType) {
        if (isBike(workoutType)) {
            return "bike";
        } else if (isRun(workoutType)) {
            return "run";
        } else {
            return "other";
        }
    }

    /**
     * Maps each code to an upper-case label. Several unrelated codes collapse onto OTHER,
     * including the whole FE family, swimming, windsurfing and wheelchair.
     */
    @NonNull
    public static String getNikeFuelActivityType(@CruxWorkoutTypeEnum int workoutType) {

        switch(workoutType) {
            case FE:
            case FE_TREADMILL:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "OTHER";

            case WALKING:
            case WALKING_SPEED:
            case HIKING:
            case MOUNTAINEERING:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "WALK";

            // BIKING_INDOOR_TRAINER and BIKING_INDOOR, below, both give STATIONARY_BIKING, while
            // the outdoor biking codes give CYCLE.
            case BIKING_INDOOR_TRAINER:
                return "STATIONARY_BIKING";

            case BIKING:
                return "CYCLE";

            case BIKING_CYCLECROSS:
                return "CYCLOCROSS";

            case BIKING_INDOOR:
                return "STATIONARY_BIKING";

            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
                return "CYCLE";

            // The three outdoor running codes give RUN. Only the treadmill variant below is mapped
            // to JOGGING.
            case RUNNING:
                return "RUN";
            case RUNNING_TRACK:
                return "RUN";
            case RUNNING_TRAIL:
                return "RUN";
            case RUNNING_TREADMILL:
                return "JOGGING";

            // Motorcycling and the indoor cycling class are grouped with swimming here rather than
            // with the other biking codes, so they give OTHER.
            case BIKING_MOTOCYCLING:
            case BIKING_INDOOR_CYCLING_CLASS:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case WINDSURFING:
                return "OTHER";

            // Canoeing shares the KAYAKING label.
            case CANOEING:
            case KAYAKING:
                return "KAYAKING";

            case SAILING:
                return "SAILING";

            case KITEBOARDING:
                return "KITE_FLYING";

            case STAND_UP_PADDLE_BOARD:
                return "OTHER";

            case SNOWBOARDING:
                return "SNOWBOARDING";

            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return "SKIING";

            case SKATING_INLINE:
                return "ROLLERBLADING";

            case SKATING:
                return "ROLLERSKATING";

            case SKATING_ICE:
                return "ICE_SKATING";

            case LONG_BOARDING:
                return "SKATEBOARDING";

            case ROWING:
                return "ROWING";

            case WORKOUT:
                return "WEIGHT_TRAINING";

            case CARDIO_CLASS:
                return "OTHER";

            case STAIR_CLIMBER:
                return "STAIR_CLIMBER";

            case WHEELCHAIR:
                return "OTHER";

            case GOLFING:
                return "GOLF";

            case OTHER:
                return "OTHER";

            // Reached only by ints matching none of the constants. The value is passed to
            // Logger.assert_ and the method still returns OTHER, so callers never get null.
            default:
                Logger.assert_(workoutType);
                return "OTHER";
        }
    }

    /**
     * A second, coarser label set. Biking, outdoor running and walking keep specific labels, and
     * most other codes collapse to OTHER. Unlike getNikeFuelActivityType, BIKING_INDOOR gives
     * CYCLE, and RUNNING_TREADMILL gives OTHER instead of a running label.
     */
    @NonNull
    public static String getNikeFuelRateActivity(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case BIKING_INDOOR_CYCLING_CLASS:
                return "CYCLE";
            
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
                return "RUN";
                
            case WALKING:
            case WALKING_SPEED:
            case HIKING:
            case MOUNTAINEERING:
            case WALKING_NORDIC:
                return "WALK";
            
            // Treadmill walking is kept apart from the other walking cases, but it returns the
            // same WALK label.
            case WALKING_TREADMILL:
                return "WALK";

            // RUNNING_TREADMILL and FE_TREADMILL sit in this large group, so treadmill sessions
            // give OTHER here even though they give a walking or running label in some other
            // mappers.
            case RUNNING_TREADMILL:
            case FE_TREADMILL:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case FE:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case WHEELCHAIR:
            case OTHER:
            case CANOEING:
            case KAYAKING:
            case WINDSURFING:
            case SAILING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case SKATING:
            case SKATING_ICE:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SNOWBOARDING:
            case ROWING:
            case SKATING_INLINE:
                return "OTHER";
                
            // Long boarding is one of only two codes outside the biking, running and walking
            // families that keep a specific label; GOLFING is the other.
            case LONG_BOARDING:
                return "SKATEBOARD"; 
                
            case GOLFING:
                return "GOLF";
                
            // The indoor trainer is handled after the OTHER group, but it returns the same CYCLE
            // label as the biking group above.
            case BIKING_INDOOR_TRAINER:
                return "CYCLE";
                
            default:
                Logger.assert_(workoutType);
                return "OTHER";
        }
    }

    /**
     * Returns title-case labels. Most codes that have no specific label in this scheme, including
     * the FE family and the water sports other than rowing and swimming, fall back to Other.
     */
    @NonNull
    public static String getRunKeeperActivityType(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "Walking";
            case MOUNTAINEERING:
            case HIKING:
                return "Hiking";
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TREADMILL:
                return "Running";
            case RUNNING_TRAIL:
                return "Running";

            // Both indoor biking codes share the Cycling label with outdoor biking; only
            // BIKING_MOUNTAIN gets its own label.
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
                return "Cycling";
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "Cycling";
            case BIKING_MOUNTAIN:
                return "Mountain Biking";
                
            case SNOWBOARDING:
                return "Snowboarding";
            case SKIING_DOWNHILL:
                return "Downhill Skiing";
            case SKIINGCROSS_COUNTRY:
                return "Cross-Country Skiing";
            // Plain SKIING is not mapped to either specific skiing label, because the subtype is
            // unknown, so it gives Other.
            case SKIING:
                return "Other";
            case SKATING_INLINE:
            case SKATING:
            case SKATING_ICE:
                return "Skating";
                
            // The indoor cycling class is grouped with fitness equipment here, not with the biking
            // cases above.
            case BIKING_INDOOR_CYCLING_CLASS:
            case FE:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case FE_TREADMILL:
            case FE_GENERAL:
            case FE_BIKE:
                return "Other";
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swimming";
            case ROWING:
                return "Rowing";
            case CANOEING:
            case KAYAKING:
                return "Other";
            case WINDSURFING:
            case SAILING:
            case STAND_UP_PADDLE_BOARD:
            case KITEBOARDING:
            case LONG_BOARDING:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
                return "Other";
            // WHEELCHAIR has its own label in this scheme, unlike in most of the other mappers.
            case WHEELCHAIR:
                return "Wheelchair";
            case GOLFING:
            case OTHER:
                return "Other";
            default:
                Logger.assert_(workoutType);
                return "Other";
        }
    }

    /**
     * virtualRide is read only for the two indoor biking codes and is ignored for every other
     * type. For example, (true, BIKING) gives Ride, (true, BIKING_INDOOR) gives virtualride, and
     * (false, BIKING_INDOOR) gives ride.
     */
    @NonNull
    public static String getStravaActivityType(boolean virtualRide, @CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {

            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "Ride";
            // The indoor case returns lower-case strings, while the outdoor biking case above
            // returns the capitalised Ride.
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
                if (virtualRide) {
                    return "virtualride";
                }
                return "ride";
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                return "Run";
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "Walk";
            case HIKING:
            case MOUNTAINEERING:
                return "Hike";
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swim";
            case SNOWBOARDING:
                return "Snowboard";
            // Plain SKIING is treated as downhill here and shares the Alpine Ski label, while
            // cross-country has a separate label.
            case SKIING:
            case SKIING_DOWNHILL:
                return "Alpine Ski";
            case SKIINGCROSS_COUNTRY:
                return "Nordic Ski";
            // Plain SKATING is grouped with ice skating, unlike in getNikeFuelActivityType, where
            // it gives ROLLERSKATING.
            case SKATING:
            case SKATING_ICE:
                return "Ice Skate";
            case SKATING_INLINE:
                return "Inline Skate";
            case WINDSURFING:
                return "Windsurf";
            case CANOEING:
                return "Canoeing";
            case KAYAKING:
                return "Kayaking";
            case ROWING:
                return "Rowing";
            case KITEBOARDING:
                return "Kitesurf";
            case STAND_UP_PADDLE_BOARD:
                return "Stand Up Paddling";
            case STAIR_CLIMBER:
                return "Stair-Stepper";
            // Everything with no matching label in this scheme, including golf, wheelchair and the
            // FE family, becomes Workout. The default branch returns the same value after logging.
            case BIKING_INDOOR_CYCLING_CLASS:
            case FE:
            case FE_TREADMILL:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case LONG_BOARDING:
            case SAILING:
            case WORKOUT:
            case CARDIO_CLASS:
            case WHEELCHAIR:
            case GOLFING:
            case OTHER:
                return "Workout";
            default:
                Logger.assert_(workoutType);
                return "Workout";
        }
    }

    /**
     * Most codes have a specific label or Other. A few choices are not one-to-one: MOUNTAINEERING
     * gives Orienteering, STAND_UP_PADDLE_BOARD gives Sup, CARDIO_CLASS gives Gym, and plain and
     * downhill skiing share the XC Skiing label.
     */
    @NonNull
    public static String getTwoPeakActivityType(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
        
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "Cycling";
            // The indoor trainer gets the same Cycling label as outdoor biking, while the indoor
            // cycling class below gets Spinning.
            case BIKING_INDOOR_TRAINER:
                return "Cycling";
            case BIKING_MOUNTAIN:
                return "Mountain Biking";
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Spinning";
            case RUNNING:
                return "Running";
            case RUNNING_TRACK:
                return "Running";
            case RUNNING_TRAIL:
                return "Trail Running";
            case RUNNING_TREADMILL:
                return "Running";
            case MOUNTAINEERING:
                return "Orienteering";
            case ROWING:
                return "Other";
            case WALKING:
            case WALKING_TREADMILL:
                return "Other";
            case WALKING_SPEED:
                return "Other";
            case WALKING_NORDIC:
                return "Nordic Walking";
            case HIKING:
                return "Other";
            // SKIING_DOWNHILL, SKIINGCROSS_COUNTRY and plain SKIING, further down, all give XC
            // Skiing.
            case SKIING_DOWNHILL:
                return "XC Skiing";
            case SKIINGCROSS_COUNTRY:
                return "XC Skiing";
            case SNOWBOARDING:
                return "Other";
            case SKATING_INLINE:
                return "Skating";
            // Plain SKATING and inline skating share Skating, while ice skating has its own label.
            case SKATING:
                return "Skating";
            case SKATING_ICE:
                return "Ice Skating";
            case SKIING:
                return "XC Skiing";
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swimming";
            case LONG_BOARDING:
                return "Other";
            case WINDSURFING:
                return "Other";
            case FE:
            case FE_TREADMILL:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "Other";
            case KAYAKING:
                return "Other";
            case CANOEING:
                return "Other";
            case OTHER:
                return "Other";
            case SAILING:
                return "Other";
            case GOLFING:
                return "Other";
            case STAIR_CLIMBER:
                return "Other";
            case STAND_UP_PADDLE_BOARD:
                return "Sup";
            case WORKOUT:
                return "Other";
            case CARDIO_CLASS:
                return "Gym";
            case KITEBOARDING:
                return "Other";
            case WHEELCHAIR:
                return "Other";
            default:
                Logger.assert_(workoutType);
                return "Other";
        }
    }

    /**
     * Three-way result. The isRun check comes before isBike, but no code returns true from both
     * checks, so the order does not change the result for any constant.
     */
    @NonNull
    public static String getTcxActivityType(@CruxWorkoutTypeEnum int workoutType) {
        if (isRun(workoutType))
            return "Running";
        
        if (isBike(workoutType))
            return "Biking";
        
        return "Other";
    }

    public static String getMapMyFitnessActivityType(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
                return "9";
            case WALKING_TREADMILL:
                return "9";
            case HIKING:
                return "24";
            case MOUNTAINEERING:
                return "24";
            // These fitness-equipment codes and the indoor cycling class are sent to
            // Logger.assert_ even though they are valid constants, and then get the same fallback
            // ID that the default branch returns.
            case FE:
            case FE_TREADMILL:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case BIKING_INDOOR_CYCLING_CLASS:
                Logger.assert_(workoutType);
                return "21";
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                return "16";
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "11";
            // Indoor biking gets its own ID, separate from the outdoor biking group above.
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
                return "19";
            case SNOWBOARDING:
                return "107";
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return "74";
            case SKATING:
            case SKATING_ICE:
                return "86";
            // Inline skating shares the fallback ID 21 instead of the skating ID used just above.
            case SKATING_INLINE:
                return "21";
            case CANOEING:
                return "57";
            case KAYAKING:
                return "257";
            case WINDSURFING:
                return "94";
            case KITEBOARDING:
                return "205";
            case STAND_UP_PADDLE_BOARD:
                return "863";
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "15";
            case ROWING:
                return "128";
            case WORKOUT:
            case CARDIO_CLASS:
            case LONG_BOARDING:
            case SAILING:
            case WHEELCHAIR:
            case GOLFING:
            case OTHER:
                return "21";
            case STAIR_CLIMBER:
                return "730";
            // FE_STEPPER, FE_STEP_MILL, FE_TREAD_CLIMBER and FE_TOTAL_BODY have no case above, so
            // they land here together with unknown ints. Logger.assert_ is called on them, and the
            // result is 21.
            default:
                Logger.assert_(workoutType);
                return "21";
        }
    }

    /**
     * @return a Myfitnesspal exercise ID.
     */
    @NonNull
    public static String getMfpActivityType(Double currentSpeedMps,
            @CruxWorkoutTypeEnum int workoutType) {
        // Fallback exercise ID, returned for a null speed, for several codes with no specific ID,
        // and from the default branch. The variable name is kept as written.
        final String kMFPExerciseIdStationaryCyclingLight5495kcals = "134026223316333";

        // A null speed returns the fallback before the switch is reached, so every workout type,
        // including swimming and skiing, gets the same ID when no speed is known.
        if (currentSpeedMps == null)
            return kMFPExerciseIdStationaryCyclingLight5495kcals;
        // The brackets below compare against the value returned by Speed.mps_to_mph, so the
        // thresholds are in that unit, not in metres per second.
        double mph = Speed.mps_to_mph(currentSpeedMps);
        switch (workoutType) {
            case WALKING_TREADMILL:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case WALKING: {
                // Brackets are tested from the fastest down and the first match wins. For example,
                // 3.2 fails the 5.0, 4.5, 4.0 and 3.5 tests and returns at the 3.0 test. NaN fails
                // every comparison and falls to the last return.
                if (mph >= 5.0)
                    return "133476467535213";
                if (mph >= 4.5)
                    return "134026231705069";
                if (mph >= 4.0)
                    return "133476475891181";
                if (mph >= 3.5)
                    return "133476475891053";
                if (mph >= 3.0)
                    return "134026223316461";
                if (mph >= 2.5)
                    return "133476467502573";
                
                // Any speed below 2.5, including zero or a negative value, selects the slowest
                // walking ID.
                return "133476467502445";
            }

            // Hiking and the codes after it ignore the computed speed and return a single ID each.
            case HIKING:
                return "133751198600509";

            case MOUNTAINEERING:
                return kMFPExerciseIdStationaryCyclingLight5495kcals;

            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
            case RUNNING: {
                // Same top-down scheme as walking, but with eleven running brackets. For example,
                // 6.5 fails the tests from 10.9 down to 6.7 and returns at the 6.0 test, while 5.0
                // passes none and reaches the final return.
                if (mph >= 10.9)
                    return "134028366639085";
                if (mph >= 10.0)
                    return "133478610825197";
                if (mph >= 9.0)
                    return "133476509445485";
                if (mph >= 8.6)
                    return "134026256870893";
                if (mph >= 8.0)
                    return "133476501057005";
                if (mph >= 7.5)
                    return "134026256870765";
                if (mph >= 7.0)
                    return "133476501056877";
                if (mph >= 6.7)
                    return "134028375027693";
                if (mph >= 6.0)
                    return "133478619213805";
                if (mph >= 5.2)
                    return "134028375027565";
                
                return "133478619213677";
            }

            case BIKING_TRACK:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING: {
                // Outdoor road-style biking brackets. For example, 15.0 fails 20.0 and 16.0 and
                // returns at 14.0, and anything below 10.0 reaches the final return.
                if (mph >= 20.0)
                    return "134028404354925";
                if (mph >= 16.0)
                    return "134028412743533";
                if (mph >= 14.0)
                    return "133478656929645";
                if (mph >= 12.0)
                    return "134028404355053";
                if (mph >= 10.0)
                    return "133478648541165";
                
                return "133478648541037";
            }

            // Indoor biking uses the same thresholds as outdoor biking but returns a separate set
            // of IDs, so the two groups must be kept in step when a bracket changes.
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR: {
                if (mph >= 20.0)
                    return "133478656962413";
                if (mph >= 16.0)
                    return "134028404387821";
                if (mph >= 14.0)
                    return "133478648573933";
                if (mph >= 12.0)
                    return "134028404387693";
                if (mph >= 10.0)
                    return "133478648573805";

                return "134028412743661";
            }

            // Mountain biking and motorcycling are left out of the bracket groups above and return
            // one ID regardless of speed.
            case BIKING_MOUNTAIN:
                return "133478656929773";

            case BIKING_MOTOCYCLING:
                return "134028379221869";

            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case SWIMMING:
                return "134026261097837";

            case SNOWBOARDING:
                return "133753379622205";

            case SKIING:
                return "134028404387309";

            case SKIING_DOWNHILL:
                return "134028404387181";

            case SKIINGCROSS_COUNTRY:
                return "133478656929133";

            case SKATING:
                return "18854540291373";

            case SKATING_ICE:
                return "134026265292141";

            case SKATING_INLINE:
                return "134028366606189";

            case SAILING:
                return "134026256903533";

            case WINDSURFING:
                return "133476501089645";

            case ROWING:
                return "133478619181037";

            case KITEBOARDING:
                return "19402157043053";

            case STAND_UP_PADDLE_BOARD:
                return "134026252709357";

            // Workout and cardio class share one ID.
            case WORKOUT:
            case CARDIO_CLASS:
                return "134026256871277";

            // Canoeing and kayaking return the same ID from separate cases.
            case CANOEING:
                return "134026252709741";
            case KAYAKING:
                return "134026252709741";

            // WHEELCHAIR and OTHER, below, reuse the fallback ID explicitly.
            case WHEELCHAIR:
                return kMFPExerciseIdStationaryCyclingLight5495kcals;

            case GOLFING:
                return "134026231705453";

            case OTHER:
                return kMFPExerciseIdStationaryCyclingLight5495kcals;

            // BIKING_INDOOR_CYCLING_CLASS and the whole FE family have no case in this switch, so
            // they reach this branch with unknown ints. Unlike the other mappers, nothing is
            // passed to Logger.assert_ here.
            default:
                return kMFPExerciseIdStationaryCyclingLight5495kcals;
        }
    }

    /**
     * Only biking, walking, running and swimming return from inside the switch. Every case ending
     * in break, and the default branch, reaches the single Other return after the switch.
     */
    @NonNull
    public static String getPwxActivityType(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING:
            case BIKING_MOTOCYCLING:
                return "Bike";
            case BIKING_MOUNTAIN:
                return "Mountain Bike";
            // A break leaves the switch without a return, so this code ends at the Other return
            // below.
            case BIKING_INDOOR_CYCLING_CLASS:
                break;
                
            case WALKING:
            case WALKING_TREADMILL:
            case WALKING_NORDIC:
                return "Walk";
            case WALKING_SPEED:
                return "Walk";
            // Hiking and mountaineering are not grouped with walking here, so they give Other.
            case HIKING:
                break;
            case MOUNTAINEERING:
                break;
                
            case RUNNING:
            case RUNNING_TREADMILL:
            case RUNNING_TRACK:
                return "Run";
            case RUNNING_TRAIL:
                return "Run";
                
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swim";
            
            // Every fitness-equipment code breaks out to Other, including FE_BIKE and
            // FE_TREADMILL, which are not sent to the Bike or Run labels.
            case FE:
            case FE_TREADMILL:
            case FE_GENERAL:
            case FE_BIKE:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                break;
            case FE_ELLIPTICAL:
                break;
            case FE_ROWER:
                break;
            case FE_CLIMBER:
                break;
                
            case SNOWBOARDING:
                break;
            case SKIING:
            case SKIING_DOWNHILL:
                break;
            case SKIINGCROSS_COUNTRY:
                break;
                
            case SKATING:
                break;
            case SKATING_ICE:
                break;
            case SKATING_INLINE:
                break;
                
            case LONG_BOARDING:
                break;
                
            case SAILING:
                break;
            case WINDSURFING:
                break;
            case CANOEING:
            case KAYAKING:
                break;
            case ROWING:
                break;
            case KITEBOARDING:
                break;
            case STAND_UP_PADDLE_BOARD:
                break;
                
            case WORKOUT:
                break;
            case CARDIO_CLASS:
                break;
            case STAIR_CLIMBER:
                break;
            case WHEELCHAIR:
                break;
            case GOLFING:
                break;
            case OTHER:
                break;

            // An unknown int is passed to Logger.assert_ and then breaks out like the other
            // unmapped cases, so it also yields Other.
            default:
                Logger.assert_(workoutType);
                break;
        }
        // Shared result for all break paths.
        return "Other";
    }

    /**
     * Returns false for indoor biking, treadmills, the indoor cycling class, the whole FE family,
     * workout, cardio class and stair climber. It returns true for the other listed codes.
     */
    public static boolean isOutdoor(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {

            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case HIKING:
            case MOUNTAINEERING:
                return true;

            case RUNNING:
            case RUNNING_TRAIL:
            case RUNNING_TRACK:
                return true;
                
            case BIKING_CYCLECROSS:
            case BIKING_ROAD:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_TRACK:
            case BIKING:
                return true;

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return true;

            // Motorcycling is grouped with outdoor types here even though isBike excludes it.
            case BIKING_MOTOCYCLING:
                return true;
            // BIKING_INDOOR and BIKING_INDOOR_TRAINER, listed further down, both return false, in
            // separate cases.
            case BIKING_INDOOR:
                return false;

            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return true;

            case SNOWBOARDING:
                return true;
                
            case SKATING:
            case SKATING_INLINE:
            case SKATING_ICE:
            case LONG_BOARDING:
                return true;

            case SAILING:
            case CANOEING:
            case KAYAKING:
            case WINDSURFING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case ROWING:
                return true;

            // WHEELCHAIR, GOLFING and OTHER each return true from their own case.
            case WHEELCHAIR:
                return true;
            case GOLFING:
                return true;
            case OTHER:
                return true;

            case RUNNING_TREADMILL:
            case WALKING_TREADMILL:
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR_CYCLING_CLASS:
            case FE:
            case FE_TREADMILL:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
                return false;

            // An int matching no constant is passed to Logger.assert_ and treated as outdoor.
            default:
                Logger.assert_(workoutType);
                return true;
        }
    }

    /**
     * True for nine codes: plain, road, track, cyclocross, recumbent, mountain and the three
     * indoor biking variants. FE_BIKE and BIKING_MOTOCYCLING return false. getMagellanActivityType
     * and getTcxActivityType base their bike result on this check.
     */
    public static boolean isBike(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING_CYCLECROSS:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_RECUMBENT:
            case BIKING:
            case BIKING_INDOOR:
            case BIKING_INDOOR_CYCLING_CLASS:
            case BIKING_INDOOR_TRAINER:
            case BIKING_MOUNTAIN:
                return true;
            // Every remaining constant is listed explicitly, so the default branch below is
            // reached only by ints outside the constant set.
            case BIKING_MOTOCYCLING:
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
            case WALKING:
            case WALKING_TREADMILL:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case HIKING:
            case MOUNTAINEERING:
            case FE:
            case FE_TREADMILL:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case SNOWBOARDING:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case SAILING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case ROWING:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case WHEELCHAIR:
            case GOLFING:
            case OTHER:
                return false;
            // Unknown ints are passed to Logger.assert_ and counted as not biking.
            default:
                Logger.assert_(workoutType);
                return false;
        }
    }

    /**
     * Returns true for the four running codes and for the codes in the last case group below, and
     * false for the middle group. getMagellanActivityType and getTcxActivityType use this result
     * for their run labels.
     */
    public static boolean isRun(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {

            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                return true;

            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING:
            case BIKING_MOTOCYCLING:
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR_CYCLING_CLASS:
            case BIKING_MOUNTAIN:
            case FE:
            case FE_TREADMILL:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case SNOWBOARDING:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case SAILING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case ROWING:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case WHEELCHAIR:
            case OTHER:
                return false;

            case WALKING:
            case WALKING_TREADMILL:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case HIKING:
            case MOUNTAINEERING:
            case GOLFING:
                return true;
            // Unlike isBike, an unknown int is passed to Logger.assert_ and then returns true.
            default:
                Logger.assert_(workoutType);
                return true;
        }
    }

    /**
     * True for the three swimming codes. Every other constant reaches the long fall-through list
     * that returns false.
     */
    public static boolean isSwim(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return true;
            
            // These cases have no statements, so each one falls through to the false return at the
            // end of the list; the blank lines between groups do not end the list.
            case GOLFING:
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:

            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR_CYCLING_CLASS:
            
            case WALKING:
            case WALKING_TREADMILL:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case HIKING:
            case MOUNTAINEERING:
            
            case FE:
            case FE_TREADMILL:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            
            case SNOWBOARDING:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case ROWING:
            
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case WHEELCHAIR:
            case OTHER:
                return false;
            
            // An unknown int is passed to Logger.assert_ and returns true, which is the opposite
            // of the false returned for every listed non-swimming code.
            default:
                Logger.assert_(workoutType);
                return true;
        }
    }

    /**
     * Display name for each code. Every constant has a case, and the switch has no default branch,
     * so only an int outside the constant set falls through to null, without any Logger.assert_
     * call. Callers must handle that null.
     */
    @Nullable
    public static String getString(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING:
                return "Biking";
            case RUNNING:
                return "Running";
            case FE:
                return "Fitness Equipment";
            case RUNNING_TRACK:
                return "Track Running";
            case RUNNING_TRAIL:
                return "Trail Running";
            case RUNNING_TREADMILL:
                return "Treadmill";
            case WALKING:
                return "Walking";
            case WALKING_TREADMILL:
                return "Treadmill Walking";
            case WALKING_SPEED:
                return "Speed Walking";
            case WALKING_NORDIC:
                return "Nordic Walking";
            case HIKING:
                return "Hiking";
            case MOUNTAINEERING:
                return "Mountaineering";
            case BIKING_CYCLECROSS:
                return "Cycle-cross";
            case BIKING_INDOOR:
                return "Indoor Cycling";
            case BIKING_INDOOR_TRAINER:
                return "Indoor Cycling Trainer";
            case BIKING_MOUNTAIN:
                return "Mountain Biking";
            case BIKING_RECUMBENT:
                return "Recumbent Cycling";
            case BIKING_ROAD:
                return "Road Cycling";
            case BIKING_TRACK:
                return "Track Cycling";
            case BIKING_MOTOCYCLING:
                return "Moto Cycling";
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Indoor Cycling Class";
            case FE_GENERAL:
                return "FE Other";
            case FE_TREADMILL:
                return "FE Treadmill";
            case FE_ELLIPTICAL:
                return "FE Elliptical";
            case FE_BIKE:
                return "FE Bike";
            case FE_ROWER:
                return "FE Rower";
            case FE_CLIMBER:
                return "FE Climber";
            case FE_STEPPER:
                return "FE Stepper";
            case FE_STEP_MILL:
                return "FE Step Mill";
            case FE_TREAD_CLIMBER:
                return "FE Tread Climber";
            case FE_TOTAL_BODY:
                return "FE Total Body";
            case SWIMMING:
                return "Swimming";
            case SWIMMING_LAP:
                return "Lap Swimming";
            case SWIMMING_OPEN_WATER:
                return "Open Water Swimming";
            case SNOWBOARDING:
                return "Snowboarding";
            case SKIING:
                return "Skiing";
            case SKIING_DOWNHILL:
                return "Downhill Skiing";
            case SKIINGCROSS_COUNTRY:
                return "Cross-Country Skiing";
            case SKATING:
                return "Skating";
            case SKATING_ICE:
                return "Ice Skating";
            case SKATING_INLINE:
                return "Inline Skating";
            case LONG_BOARDING:
                return "Long Boarding";
            case SAILING:
                return "Sailing";
            case WINDSURFING:
                return "Wind Surfing";
            case CANOEING:
                return "Canoeing";
            case KAYAKING:
                return "Kayaking";
            case ROWING:
                return "Rowing";
            case KITEBOARDING:
                return "Kite Boarding";
            case STAND_UP_PADDLE_BOARD:
                return "Standup Paddle Board";
            case WORKOUT:
                return "Workout";
            case CARDIO_CLASS:
                return "Cardio Class";
            case STAIR_CLIMBER:
                return "Stair Climber";
            case WHEELCHAIR:
                return "Wheelchair";
            case GOLFING:
                return "Golfing";
            case OTHER:
                return "Other";
        }

        // Reached only when no case returned.
        return null;
    }

    /**
     * Converts a route source and route type pair into a workout code. Ride sources map only to
     * biking codes and run sources map only to running codes.
     */
    public static int workoutTypeFromStravaRouteType(int routeSource, int routeType) {
        // 1 selects ride route types, 2 selects run route types
        if (routeSource == 1) {
            // Route types 1 and 5 give BIKING, 2 and 4 give BIKING_MOUNTAIN, and 3 gives
            // BIKING_CYCLECROSS. Any other route type leaves this inner switch without returning
            // and reaches the final BIKING return.
            switch (routeType) {
                case 1:
                case 5:
                return CruxWorkoutType.BIKING;
                
                case 2:
                case 4:
                return CruxWorkoutType.BIKING_MOUNTAIN;
                
                case 3:
                return CruxWorkoutType.BIKING_CYCLECROSS;
            }
        } else if (routeSource == 2) {
            // For run routes, only route type 4 gives RUNNING_TRAIL. Types 1, 2, 3 and 5 give
            // RUNNING, and anything else falls out to the final return. For example, source 2 with
            // type 6 yields BIKING, not a running code.
            switch (routeType) {
                case 1:
                case 2:
                case 3:
                case 5:
                return CruxWorkoutType.RUNNING;
                
                case 4:
                return CruxWorkoutType.RUNNING_TRAIL;
            }
        }
        
        // Shared fallback for an unknown routeSource and for an unmatched routeType under either
        // source, so this method never returns a value outside the constant set.
        return CruxWorkoutType.BIKING;
    }
    
}
