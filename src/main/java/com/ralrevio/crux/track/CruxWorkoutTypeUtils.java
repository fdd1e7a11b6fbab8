/*
 * Maps integer CruxWorkoutType codes to and from FIT Sport/SubSport pairs, and from a code to
 * color and drawable resources, string resources, Google Fit activity names, fuel-engine
 * ActivityType values and speed units. A single FitLookup is built once when the class
 * initializes. It fills two hash maps from one switch over CruxWorkoutType.VALUES: FROM_STD goes
 * from crux type to FIT pair, and FROM_FIT goes from FIT pair back to crux type. fromFit consults
 * FROM_FIT first and falls back to a switch on the sport alone, while getStdWorkoutTypeFit reads
 * FROM_STD directly. The remaining methods are independent switches over the crux type whose
 * default branches call Logger.assert_ and return a fallback, so a code missing from any switch
 * lands on that default.
 */
package com.ralrevio.crux.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.jalsalix.plus.nikefuelengine.ActivityType;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdWorkoutTypeFit;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static and the class holds no per-instance state; the only shared state is the
 * pair of maps inside FIT_LOOKUP, which are written only while FitLookup's constructor runs during
 * class initialization and are only read afterwards.
 */
public class CruxWorkoutTypeUtils {

    /**
     * Static fields initialize in textual order, so L is already set when FIT_LOOKUP's constructor
     * reaches add() and logs a duplicate; if FIT_LOOKUP were declared above this field, L would
     * still be null at that point and the first duplicate warning would throw.
     */
    @NonNull
    private static final Logger L = new Logger("CruxWorkoutTypeUtils");

    //--------------------------------------------------------------------------------------------
    // Public
    //--------------------------------------------------------------------------------------------

    public static int fromFit(@NonNull Sport sport, @Nullable SubSport subSport) {
        // A missing sub-sport is treated as GENERIC so the key can match the GENERIC entries
        // FitLookup registers; for example (RUNNING, null) becomes (RUNNING, GENERIC), a pair only
        // RUNNING registers, and that type is returned.
        if (subSport == null)
            subSport = SubSport.GENERIC;

        // The key is a new object, so a hit in FROM_FIT depends on StdWorkoutTypeFit matching by
        // its sport and sub-sport as a hash key; a pair FitLookup never added gives null.
        StdWorkoutTypeFit fit = new StdWorkoutTypeFit(sport, subSport);
        // When several crux types register the same FIT pair, FROM_FIT holds whichever was added
        // last in CruxWorkoutType.VALUES order. For example, WALKING, WALKING_SPEED and
        // WALKING_NORDIC all register (WALKING, GENERIC), so only the last of the three can ever
        // come back from this lookup.
        Integer lookupCruxType = FIT_LOOKUP.FROM_FIT.get(fit);

        // A lookup result of 47 (other) falls back to the sport-only mapping
        if (lookupCruxType != null && lookupCruxType != CruxWorkoutType.OTHER) {
            // Reached only for a non-null hit other than OTHER. The test unboxes the Integer
            // against the int constant, so it compares values rather than references, and the null
            // check must come first or unboxing a miss would throw a NullPointerException.
            return lookupCruxType;
        }

        // Logged both for a pair with no table entry and for a pair whose table entry is OTHER, so
        // this warning alone does not tell the two cases apart.
        L.w("fromFit unrecognized StdWorkoutTypeFit", fit);

        // The fallback maps by sport alone and ignores the sub-sport. For example, (RUNNING, ROAD)
        // is not registered by FitLookup, so the lookup misses, the switch lands on RUNNING and
        // returns RUNNING.
        switch (sport) {
            case CYCLING:
                return CruxWorkoutType.BIKING;
            // E_BIKING has no crux type of its own and is folded into plain BIKING for any
            // sub-sport.
            case E_BIKING:
                return CruxWorkoutType.BIKING;
            // The table registers BIKING_MOTOCYCLING only for (MOTORCYCLING, GENERIC); this case
            // gives the same type for every other motorcycling sub-sport.
            case MOTORCYCLING:
                return CruxWorkoutType.BIKING_MOTOCYCLING;

            case RUNNING:
                return CruxWorkoutType.RUNNING;
            case WALKING:
                return CruxWorkoutType.WALKING;
            case HIKING:
                return CruxWorkoutType.HIKING;
            case MOUNTAINEERING:
                return CruxWorkoutType.MOUNTAINEERING;

            // Any fitness-equipment sub-sport the table lacks ends here as FE. For example,
            // (FITNESS_EQUIPMENT, INDOOR_CYCLING) is unregistered because FE_BIKE uses the CYCLING
            // sport, so it becomes FE.
            case FITNESS_EQUIPMENT:
                return CruxWorkoutType.FE;
            case SWIMMING:
                return CruxWorkoutType.SWIMMING;
            case ROWING:
                return CruxWorkoutType.ROWING;
            // (PADDLING, GENERIC) is found in the table through CANOEING's entry, so this case is
            // reached only for other paddling sub-sports, and those become STAND_UP_PADDLE_BOARD.
            case PADDLING:
                return CruxWorkoutType.STAND_UP_PADDLE_BOARD;
            case KAYAKING:
                return CruxWorkoutType.KAYAKING;
            case STAND_UP_PADDLEBOARDING:
                return CruxWorkoutType.STAND_UP_PADDLE_BOARD;

            case CROSS_COUNTRY_SKIING:
                return CruxWorkoutType.SKIINGCROSS_COUNTRY;
            // The table registers ALPINE_SKIING only with GENERIC, so any other alpine sub-sport
            // arrives here and maps to SKIING.
            case ALPINE_SKIING:
                return CruxWorkoutType.SKIING;
            case SNOWBOARDING:
                return CruxWorkoutType.SNOWBOARDING;

            case ICE_SKATING:
                return CruxWorkoutType.SKATING_ICE;
            case INLINE_SKATING:
                return CruxWorkoutType.SKATING_INLINE;

            case GOLF:
                return CruxWorkoutType.GOLFING;


            case SAILING:
                return CruxWorkoutType.SAILING;
            case WINDSURFING:
                return CruxWorkoutType.WINDSURFING;
            case KITESURFING:
                return CruxWorkoutType.KITEBOARDING;


            // These sports have no dedicated crux type, so every sub-sport of them becomes OTHER.
            case TRANSITION:
            case MULTISPORT:
            case BASKETBALL:
            case TENNIS:
            case AMERICAN_FOOTBALL:
            case TRAINING:
            case FLYING:
            case HANG_GLIDING:
            case BOATING:
            case DRIVING:
            case HORSEBACK_RIDING:
            case HUNTING:
            case FISHING:
            case ROCK_CLIMBING:
            case SKY_DIVING:
            case SNOWSHOEING:
            case SNOWMOBILING:
            case SURFING:
            case WAKEBOARDING:
            case WATER_SKIING:
            case RAFTING:
            case TACTICAL:
            case JUMPMASTER:
            case BOXING:
            case FLOOR_CLIMBING:
                return CruxWorkoutType.OTHER;
            // GENERIC also lands here when (GENERIC, GENERIC) resolved to OTHER in the table or
            // when a GENERIC sport came with an unregistered sub-sport.
            case GENERIC:
            case SOCCER:
            case ALL:
            case INVALID:
                return CruxWorkoutType.OTHER;
            // Catches Sport constants without a case of their own. At this point lookupCruxType
            // can only be null or OTHER, because every other hit returned earlier, and that value
            // is what Logger.assert_ receives before OTHER is returned.
            default:
                Logger.assert_(lookupCruxType);
                return CruxWorkoutType.OTHER;
        }
    }

    /**
     * Returns a color resource in three groups. Orange is used for the indoor cycling class, the
     * elliptical and OTHER. results_history_value is used for plain biking, running and walking,
     * including the running and walking treadmill types. Black is used for everything else.
     * getIconBackgroundId uses the same three groups.
     */
    public static int getBackgroundColorId(int cruxWorkoutType) {
        switch (cruxWorkoutType) {
            case CruxWorkoutType.BIKING_INDOOR_CYCLING_CLASS:
            case CruxWorkoutType.FE_ELLIPTICAL:
            case CruxWorkoutType.OTHER:
                return R.color.results_orange;

            case CruxWorkoutType.BIKING:
            case CruxWorkoutType.RUNNING:
            case CruxWorkoutType.RUNNING_TREADMILL:
            case CruxWorkoutType.WALKING:
            case CruxWorkoutType.WALKING_TREADMILL:
                return R.color.results_history_value;

            case CruxWorkoutType.FE:
            case CruxWorkoutType.RUNNING_TRACK:
            case CruxWorkoutType.RUNNING_TRAIL:
            case CruxWorkoutType.WALKING_SPEED:
            case CruxWorkoutType.WALKING_NORDIC:
            case CruxWorkoutType.HIKING:
            case CruxWorkoutType.MOUNTAINEERING:
            case CruxWorkoutType.BIKING_CYCLECROSS:
            case CruxWorkoutType.BIKING_INDOOR:
            case CruxWorkoutType.BIKING_MOUNTAIN:
            case CruxWorkoutType.BIKING_RECUMBENT:
            case CruxWorkoutType.BIKING_ROAD:
            case CruxWorkoutType.BIKING_TRACK:
            case CruxWorkoutType.BIKING_MOTOCYCLING:
            case CruxWorkoutType.FE_GENERAL:
            case CruxWorkoutType.FE_TREADMILL:
            case CruxWorkoutType.FE_BIKE:
            case CruxWorkoutType.FE_ROWER:
            case CruxWorkoutType.FE_CLIMBER:
            case CruxWorkoutType.SWIMMING:
            case CruxWorkoutType.SWIMMING_LAP:
            case CruxWorkoutType.SWIMMING_OPEN_WATER:
            case CruxWorkoutType.SNOWBOARDING:
            case CruxWorkoutType.SKIING:
            case CruxWorkoutType.SKIING_DOWNHILL:
            case CruxWorkoutType.SKIINGCROSS_COUNTRY:
            case CruxWorkoutType.SKATING:
            case CruxWorkoutType.SKATING_ICE:
            case CruxWorkoutType.SKATING_INLINE:
            case CruxWorkoutType.LONG_BOARDING:
            case CruxWorkoutType.SAILING:
            case CruxWorkoutType.WINDSURFING:
            case CruxWorkoutType.CANOEING:
            case CruxWorkoutType.KAYAKING:
            case CruxWorkoutType.ROWING:
            case CruxWorkoutType.KITEBOARDING:
            case CruxWorkoutType.STAND_UP_PADDLE_BOARD:
            case CruxWorkoutType.WORKOUT:
            case CruxWorkoutType.CARDIO_CLASS:
            case CruxWorkoutType.STAIR_CLIMBER:
            case CruxWorkoutType.WHEELCHAIR:
            case CruxWorkoutType.GOLFING:
            case CruxWorkoutType.FE_STEPPER:
            case CruxWorkoutType.FE_STEP_MILL:
            case CruxWorkoutType.FE_TREAD_CLIMBER:
            case CruxWorkoutType.FE_TOTAL_BODY:
            case CruxWorkoutType.BIKING_INDOOR_TRAINER:
                return R.color.black;

            // An unlisted code passes through Logger.assert_ and still gets black, so every path
            // returns a color resource id.
            default:
                Logger.assert_(cruxWorkoutType);
                return R.color.black;
        }
    }

    /**
     * Returns a fixed activity-name string for Google Fit. Subtypes without a finer name share
     * their parent's: BIKING_CYCLECROSS, BIKING_RECUMBENT, BIKING_TRACK and BIKING_MOTOCYCLING all
     * give "biking". FE, FE_GENERAL, CANOEING, WORKOUT, CARDIO_CLASS and OTHER give "other".
     */
    @NonNull
    public static String getGoogleFitActivityType(int cruxWorkoutType) {
        switch (cruxWorkoutType) {

            case CruxWorkoutType.BIKING_INDOOR_CYCLING_CLASS:
                return "biking.spinning";
            case CruxWorkoutType.BIKING:
            case CruxWorkoutType.BIKING_CYCLECROSS:
            case CruxWorkoutType.BIKING_RECUMBENT:
            case CruxWorkoutType.BIKING_TRACK:
            case CruxWorkoutType.BIKING_MOTOCYCLING:
                return "biking";
            case CruxWorkoutType.RUNNING:
            case CruxWorkoutType.RUNNING_TRACK:
            case CruxWorkoutType.RUNNING_TRAIL:
                return "running";
            case CruxWorkoutType.FE:
            case CruxWorkoutType.FE_GENERAL:
            case CruxWorkoutType.CANOEING:
            case CruxWorkoutType.WORKOUT:
            case CruxWorkoutType.CARDIO_CLASS:
            case CruxWorkoutType.OTHER:
                return "other";
            case CruxWorkoutType.RUNNING_TREADMILL:
                return "running.treadmill";
            case CruxWorkoutType.WALKING:
                return "walking";
            case CruxWorkoutType.WALKING_SPEED:
                return "walking.fitness";
            case CruxWorkoutType.WALKING_NORDIC:
                return "walking.nordic";
            // MOUNTAINEERING has no name of its own here and shares "hiking".
            case CruxWorkoutType.HIKING:
            case CruxWorkoutType.MOUNTAINEERING:
                return "hiking";
            case CruxWorkoutType.BIKING_INDOOR:
                return "biking.stationary";
            case CruxWorkoutType.BIKING_MOUNTAIN:
                return "biking.mountain";
            case CruxWorkoutType.BIKING_ROAD:
                return "biking.road";
            case CruxWorkoutType.FE_TREADMILL:
                return "treadmill";
            case CruxWorkoutType.FE_ELLIPTICAL:
                return "elliptical";
            // The equipment bike gets "biking.utility", while BIKING_INDOOR gets
            // "biking.stationary" above, even though FitLookup registers both under (CYCLING,
            // INDOOR_CYCLING).
            case CruxWorkoutType.FE_BIKE:
                return "biking.utility";
            case CruxWorkoutType.FE_ROWER:
                return "ergometer";
            case CruxWorkoutType.FE_CLIMBER:
                return "stair_climbing.machine";
            case CruxWorkoutType.SWIMMING:
            case CruxWorkoutType.SWIMMING_LAP:
                return "swimming";
            case CruxWorkoutType.SWIMMING_OPEN_WATER:
                return "swimming.open_water";
            case CruxWorkoutType.SNOWBOARDING:
                return "snowboarding";
            case CruxWorkoutType.SKIING:
                return "skiing";
            case CruxWorkoutType.SKIING_DOWNHILL:
                return "skiing.downhill";
            case CruxWorkoutType.SKIINGCROSS_COUNTRY:
                return "skiing.cross_country";
            case CruxWorkoutType.SKATING:
                return "skating";
            case CruxWorkoutType.SKATING_ICE:
                return "ice_skating";
            case CruxWorkoutType.SKATING_INLINE:
                return "skating.inline";
            case CruxWorkoutType.LONG_BOARDING:
                return "surfing";
            case CruxWorkoutType.SAILING:
                return "sailing";
            case CruxWorkoutType.WINDSURFING:
                return "windsurfing";
            case CruxWorkoutType.KAYAKING:
                return "kayaking";
            case CruxWorkoutType.ROWING:
                return "rowing";
            case CruxWorkoutType.KITEBOARDING:
                return "kitesurfing";
            case CruxWorkoutType.STAND_UP_PADDLE_BOARD:
                return "standup_paddleboarding";
            case CruxWorkoutType.STAIR_CLIMBER:
                return "stair_climbing";
            case CruxWorkoutType.WHEELCHAIR:
                return "wheelchair";
            case CruxWorkoutType.GOLFING:
                return "golf";
            case CruxWorkoutType.WALKING_TREADMILL:
                return "walking.treadmill";
            // These four equipment types have their own icons and strings but no specific name
            // here, so they join the "other" group.
            case CruxWorkoutType.FE_STEPPER:
            case CruxWorkoutType.FE_STEP_MILL:
            case CruxWorkoutType.FE_TREAD_CLIMBER:
            case CruxWorkoutType.FE_TOTAL_BODY:
                return "other";
            // Shares "biking.spinning" with BIKING_INDOOR_CYCLING_CLASS, although FitLookup gives
            // the two different sub-sports (INDOOR_CYCLING and SPIN).
            case CruxWorkoutType.BIKING_INDOOR_TRAINER:
                return "biking.spinning";

            // An unknown code is asserted and then reported as "other", so the @NonNull result
            // holds on every path.
            default:
                Logger.assert_(cruxWorkoutType);
                return "other";
        }
    }

    /**
     * Returns a row triangle drawable using the same three groups as getBackgroundColorId: orange
     * for the indoor cycling class, the elliptical and OTHER; the "bluer" triangle for plain
     * biking, running and walking including the treadmill forms; black for all others and for
     * unknown codes.
     */
    public static int getIconBackgroundId(int cruxWorkoutType) {
        switch (cruxWorkoutType) {
            case CruxWorkoutType.BIKING_INDOOR_CYCLING_CLASS:
            case CruxWorkoutType.FE_ELLIPTICAL:
            case CruxWorkoutType.OTHER:
                return R.drawable.fragment_results_row_triangle_orange;

            case CruxWorkoutType.BIKING:
            case CruxWorkoutType.RUNNING:
            case CruxWorkoutType.RUNNING_TREADMILL:
            case CruxWorkoutType.WALKING:
            case CruxWorkoutType.WALKING_TREADMILL:
                return R.drawable.fragment_results_row_triangle_bluer;

            case CruxWorkoutType.FE:
            case CruxWorkoutType.RUNNING_TRACK:
            case CruxWorkoutType.RUNNING_TRAIL:
            case CruxWorkoutType.WALKING_SPEED:
            case CruxWorkoutType.WALKING_NORDIC:
            case CruxWorkoutType.HIKING:
            case CruxWorkoutType.MOUNTAINEERING:
            case CruxWorkoutType.BIKING_CYCLECROSS:
            case CruxWorkoutType.BIKING_INDOOR:
            case CruxWorkoutType.BIKING_MOUNTAIN:
            case CruxWorkoutType.BIKING_RECUMBENT:
            case CruxWorkoutType.BIKING_ROAD:
            case CruxWorkoutType.BIKING_TRACK:
            case CruxWorkoutType.BIKING_MOTOCYCLING:
            case CruxWorkoutType.FE_GENERAL:
            case CruxWorkoutType.FE_TREADMILL:
            case CruxWorkoutType.FE_BIKE:
            case CruxWorkoutType.FE_ROWER:
            case CruxWorkoutType.FE_CLIMBER:
            case CruxWorkoutType.SWIMMING:
            case CruxWorkoutType.SWIMMING_LAP:
            case CruxWorkoutType.SWIMMING_OPEN_WATER:
            case CruxWorkoutType.SNOWBOARDING:
            case CruxWorkoutType.SKIING:
            case CruxWorkoutType.SKIING_DOWNHILL:
            case CruxWorkoutType.SKIINGCROSS_COUNTRY:
            case CruxWorkoutType.SKATING:
            case CruxWorkoutType.SKATING_ICE:
            case CruxWorkoutType.SKATING_INLINE:
            case CruxWorkoutType.LONG_BOARDING:
            case CruxWorkoutType.SAILING:
            case CruxWorkoutType.WINDSURFING:
            case CruxWorkoutType.CANOEING:
            case CruxWorkoutType.KAYAKING:
            case CruxWorkoutType.ROWING:
            case CruxWorkoutType.KITEBOARDING:
            case CruxWorkoutType.STAND_UP_PADDLE_BOARD:
            case CruxWorkoutType.WORKOUT:
            case CruxWorkoutType.CARDIO_CLASS:
            case CruxWorkoutType.STAIR_CLIMBER:
            case CruxWorkoutType.WHEELCHAIR:
            case CruxWorkoutType.GOLFING:
            case CruxWorkoutType.FE_STEPPER:
            case CruxWorkoutType.FE_STEP_MILL:
            case CruxWorkoutType.FE_TREAD_CLIMBER:
            case CruxWorkoutType.FE_TOTAL_BODY:
            case CruxWorkoutType.BIKING_INDOOR_TRAINER:
                return R.drawable.fragment_results_row_triangle_black;

            default:
                Logger.assert_(cruxWorkoutType);
                return R.drawable.fragment_results_row_triangle_black;
        }
    }

    /**
     * Returns one white icon drawable per crux type, and several types share an icon. For example,
     * BIKING_INDOOR_CYCLING_CLASS, BIKING_INDOOR and FE_BIKE all use the indoor-bike icon, the
     * three swimming types share the swimming icon, and the three skating types share the skating
     * icon.
     */
    public static int getIconId(int cruxWorkoutType) {
        switch (cruxWorkoutType) {
            case CruxWorkoutType.BIKING_INDOOR_CYCLING_CLASS:
                return R.drawable.ic_workout_indoorbike_white;
            case CruxWorkoutType.BIKING:
                return R.drawable.ic_workout_biking_white;
            case CruxWorkoutType.RUNNING:
                return R.drawable.ic_workout_running_white;
            case CruxWorkoutType.FE:
                return R.drawable.ic_workout_strength_white;
            case CruxWorkoutType.RUNNING_TRACK:
                return R.drawable.ic_workout_trackrunning_white;
            case CruxWorkoutType.RUNNING_TRAIL:
                return R.drawable.ic_workout_trailrunning_white;
            case CruxWorkoutType.RUNNING_TREADMILL:
                return R.drawable.ic_workout_treadmill_white;
            case CruxWorkoutType.WALKING:
                return R.drawable.ic_workout_walking_white;
            case CruxWorkoutType.WALKING_SPEED:
                return R.drawable.ic_workout_speedwalking_white;
            case CruxWorkoutType.WALKING_NORDIC:
                return R.drawable.ic_workout_nordicwalking_white;
            case CruxWorkoutType.HIKING:
                return R.drawable.ic_workout_hiking_white;
            case CruxWorkoutType.MOUNTAINEERING:
                return R.drawable.ic_workout_mountaineering_white;
            case CruxWorkoutType.BIKING_CYCLECROSS:
                return R.drawable.ic_workout_cyclecross_white;
            case CruxWorkoutType.BIKING_INDOOR:
                return R.drawable.ic_workout_indoorbike_white;
            case CruxWorkoutType.BIKING_MOUNTAIN:
                return R.drawable.ic_workout_mountainbiking_white;
            case CruxWorkoutType.BIKING_RECUMBENT:
                return R.drawable.ic_workout_recumbentcycling_white;
            case CruxWorkoutType.BIKING_ROAD:
                return R.drawable.ic_workout_roadcycling_white;
            case CruxWorkoutType.BIKING_TRACK:
                return R.drawable.ic_workout_trackcycling_white;
            case CruxWorkoutType.BIKING_MOTOCYCLING:
                return R.drawable.ic_workout_motocycling_white;
            case CruxWorkoutType.FE_GENERAL:
                return R.drawable.ic_workout_strength_white;
            case CruxWorkoutType.FE_TREADMILL:
                return R.drawable.ic_workout_treadmill_white;
            case CruxWorkoutType.FE_ELLIPTICAL:
                return R.drawable.ic_workout_elliptical_white;
            case CruxWorkoutType.FE_BIKE:
                return R.drawable.ic_workout_indoorbike_white;
            case CruxWorkoutType.FE_ROWER:
                return R.drawable.ic_workout_rower_white;
            // FE_CLIMBER and FE_TREAD_CLIMBER both use the tread-climber icon.
            case CruxWorkoutType.FE_CLIMBER:
                return R.drawable.ic_workout_treadclimber_white;
            case CruxWorkoutType.SWIMMING:
                return R.drawable.ic_workout_swimming_white;

            case CruxWorkoutType.SWIMMING_LAP:
                return R.drawable.ic_workout_swimming_white;

            case CruxWorkoutType.SWIMMING_OPEN_WATER:
                return R.drawable.ic_workout_swimming_white;

            case CruxWorkoutType.SNOWBOARDING:
                return R.drawable.ic_workout_snowboard_white;
            // The three skiing types, downhill and cross-country included, share one skiing icon.
            case CruxWorkoutType.SKIING:
            case CruxWorkoutType.SKIING_DOWNHILL:
            case CruxWorkoutType.SKIINGCROSS_COUNTRY:
                return R.drawable.ic_workout_skiing_white;
            case CruxWorkoutType.SKATING:
                return R.drawable.ic_workout_skating_white;
            case CruxWorkoutType.SKATING_ICE:
                return R.drawable.ic_workout_skating_white;
            case CruxWorkoutType.SKATING_INLINE:
                return R.drawable.ic_workout_skating_white;
            case CruxWorkoutType.LONG_BOARDING:
                return R.drawable.ic_workout_longboarding_white;
            case CruxWorkoutType.SAILING:
                return R.drawable.ic_workout_sailing_white;
            case CruxWorkoutType.WINDSURFING:
                return R.drawable.ic_workout_windsurfing_white;
            case CruxWorkoutType.CANOEING:
                return R.drawable.ic_workout_canoeing_white;
            case CruxWorkoutType.KAYAKING:
                return R.drawable.ic_workout_kayaking_white;
            case CruxWorkoutType.ROWING:
                return R.drawable.ic_workout_rowing_white;
            case CruxWorkoutType.KITEBOARDING:
                return R.drawable.ic_workout_kiteboarding_white;
            case CruxWorkoutType.STAND_UP_PADDLE_BOARD:
                return R.drawable.ic_workout_paddleboard_white;
            case CruxWorkoutType.WORKOUT:
                return R.drawable.ic_workout_workout_white;
            case CruxWorkoutType.CARDIO_CLASS:
                return R.drawable.ic_workout_cardioclass_white;
            case CruxWorkoutType.STAIR_CLIMBER:
                return R.drawable.ic_workout_stairclimb_white;
            case CruxWorkoutType.WHEELCHAIR:
                return R.drawable.ic_workout_wheelchair_white;
            case CruxWorkoutType.GOLFING:
                return R.drawable.ic_workout_golfing_white;
            case CruxWorkoutType.OTHER:
                return R.drawable.ic_workout_other_white;
            case CruxWorkoutType.WALKING_TREADMILL:
                return R.drawable.ic_workout_treadmillwalking_white;
            case CruxWorkoutType.FE_STEPPER:
                return R.drawable.ic_workout_stepper_white;
            case CruxWorkoutType.FE_STEP_MILL:
                return R.drawable.ic_workout_stepmill_white;
            case CruxWorkoutType.FE_TREAD_CLIMBER:
                return R.drawable.ic_workout_treadclimber_white;
            case CruxWorkoutType.FE_TOTAL_BODY:
                return R.drawable.ic_workout_totalbody_white;
            case CruxWorkoutType.BIKING_INDOOR_TRAINER:
                return R.drawable.ic_workout_indoorcycling_white;

            // Unlike the other mappers, whose defaults fall back to an OTHER-style value, an
            // unknown code here yields the biking icon.
            default:
                Logger.assert_(cruxWorkoutType);
                return R.drawable.ic_workout_biking_white;
        }
    }

    /**
     * Collapses crux types into the few ActivityType values used here: CYCLE, RUN, WALK,
     * SKATEBOARD and GOLF. Everything else becomes OTHER, including all fitness equipment,
     * swimming, snow, water and class types.
     */
    @NonNull
    public static ActivityType getNikeActivityType(int cruxWorkoutType) {

        switch (cruxWorkoutType) {

            case CruxWorkoutType.FE:
            // BIKING_MOTOCYCLING sits with the OTHER group rather than the CYCLE group below, so
            // motorcycling never counts as cycling here.
            case CruxWorkoutType.BIKING_MOTOCYCLING:
            case CruxWorkoutType.FE_GENERAL:
            case CruxWorkoutType.FE_TREADMILL:
            case CruxWorkoutType.FE_ELLIPTICAL:
            case CruxWorkoutType.FE_BIKE:
            case CruxWorkoutType.FE_ROWER:
            case CruxWorkoutType.FE_CLIMBER:
            case CruxWorkoutType.SWIMMING:
            case CruxWorkoutType.SWIMMING_LAP:
            case CruxWorkoutType.SWIMMING_OPEN_WATER:
            case CruxWorkoutType.SNOWBOARDING:
            case CruxWorkoutType.SKIING:
            case CruxWorkoutType.SKIING_DOWNHILL:
            case CruxWorkoutType.SKIINGCROSS_COUNTRY:
            case CruxWorkoutType.SKATING_ICE:
            case CruxWorkoutType.SKATING_INLINE:
            case CruxWorkoutType.LONG_BOARDING:
            case CruxWorkoutType.SAILING:
            case CruxWorkoutType.WINDSURFING:
            case CruxWorkoutType.CANOEING:
            case CruxWorkoutType.KAYAKING:
            case CruxWorkoutType.ROWING:
            case CruxWorkoutType.KITEBOARDING:
            case CruxWorkoutType.STAND_UP_PADDLE_BOARD:
            case CruxWorkoutType.WORKOUT:
            case CruxWorkoutType.CARDIO_CLASS:
            case CruxWorkoutType.STAIR_CLIMBER:
            case CruxWorkoutType.WHEELCHAIR:
            case CruxWorkoutType.OTHER:
            case CruxWorkoutType.FE_STEPPER:
            case CruxWorkoutType.FE_STEP_MILL:
            case CruxWorkoutType.FE_TREAD_CLIMBER:
            case CruxWorkoutType.FE_TOTAL_BODY:
                return ActivityType.OTHER;

            case CruxWorkoutType.BIKING_INDOOR_CYCLING_CLASS:
            case CruxWorkoutType.BIKING:
            case CruxWorkoutType.BIKING_CYCLECROSS:
            case CruxWorkoutType.BIKING_INDOOR:
            case CruxWorkoutType.BIKING_MOUNTAIN:
            case CruxWorkoutType.BIKING_RECUMBENT:
            case CruxWorkoutType.BIKING_ROAD:
            case CruxWorkoutType.BIKING_TRACK:
            case CruxWorkoutType.BIKING_INDOOR_TRAINER:
                return ActivityType.CYCLE;

            // Only plain SKATING maps to SKATEBOARD; SKATING_ICE, SKATING_INLINE and LONG_BOARDING
            // are in the OTHER group above.
            case CruxWorkoutType.SKATING:
                return ActivityType.SKATEBOARD;

            case CruxWorkoutType.RUNNING:
            case CruxWorkoutType.RUNNING_TRACK:
            case CruxWorkoutType.RUNNING_TRAIL:
            case CruxWorkoutType.RUNNING_TREADMILL:
                return ActivityType.RUN;

            // Hiking and mountaineering count as WALK, alongside the walking variants and the
            // walking treadmill just below.
            case CruxWorkoutType.WALKING:
            case CruxWorkoutType.WALKING_SPEED:
            case CruxWorkoutType.WALKING_NORDIC:
            case CruxWorkoutType.HIKING:
            case CruxWorkoutType.MOUNTAINEERING:
                return ActivityType.WALK;
            case CruxWorkoutType.WALKING_TREADMILL:
                return ActivityType.WALK;

            case CruxWorkoutType.GOLFING:
                return ActivityType.GOLF;
        }

        // The switch has no default, and every listed case returns inside it, so only a code
        // without a case reaches this assert and the OTHER fallback.
        Logger.assert_(cruxWorkoutType);
        return ActivityType.OTHER;
    }

    /**
     * Picks a pace unit for run types and a speed unit for all others, each in metric or imperial
     * form. The unit setting is read from configuration on every call, so the same type can give
     * different units after the user changes it.
     */
    public static int getCruxUnitsForSpeed(int cruxWorkoutType) {
        // Other (47) uses the same speed units as biking (0)
        if (cruxWorkoutType == CruxWorkoutType.OTHER) {
            // OTHER is rewritten to BIKING before the isRun test, so OTHER and BIKING always
            // resolve to the same unit under the same setting.
            cruxWorkoutType = CruxWorkoutType.BIKING;
        }

        // One flag chooses between the metric and imperial member of whichever pair the isRun test
        // selects below.
        boolean isUserMetric = StdCfgManager.get().isUserMetric_SpeedDistance();

        // For example, a type that isRun accepts gives MIN_PER_KM when the flag is set and
        // MIN_PER_MI when it is cleared. A type it rejects gives KPH or MPH.
        if (CruxWorkoutType.isRun(cruxWorkoutType)) {
            return isUserMetric ? CruxUnits.MIN_PER_KM : CruxUnits.MIN_PER_MI;
        } else {
            return isUserMetric ? CruxUnits.KPH : CruxUnits.MPH;
        }
    }

    /**
     * Reads FROM_STD, which keeps one pair per crux type because later types never overwrite
     * another type's key. As a result, mapping to FIT and back need not return the original code:
     * FE_TREADMILL gives (RUNNING, TREADMILL), and fromFit on that pair returns whichever of
     * RUNNING_TREADMILL and FE_TREADMILL was added last.
     */
    @NonNull
    public static StdWorkoutTypeFit getStdWorkoutTypeFit(int cruxWorkoutType) {
        return FIT_LOOKUP.FROM_STD.get(cruxWorkoutType);
    }

    //--------------------------------------------------------------------------------------------
    // String
    //--------------------------------------------------------------------------------------------

    @NonNull
    public static String getString(@NonNull Context context, int cruxWorkoutType) {
        // Resolves the text through getStringId, so an unknown code shows the OTHER string instead
        // of reaching getString with an unmapped id.
        return context.getString(getStringId(cruxWorkoutType));
    }

    /**
     * Returns a distinct string resource for each listed crux type, with no sharing between types;
     * an unlisted code is asserted and then given the OTHER string.
     */
    public static int getStringId(int cruxWorkoutType) {
        switch (cruxWorkoutType) {

            case CruxWorkoutType.BIKING_INDOOR_CYCLING_CLASS:
                return R.string.stdworkouttype_BIKING_INDOOR_CYCLING_CLASS;
            case CruxWorkoutType.BIKING:
                return R.string.stdworkouttype_BIKING;
            case CruxWorkoutType.RUNNING:
                return R.string.stdworkouttype_RUNNING;
            case CruxWorkoutType.FE:
                return R.string.stdworkouttype_FE;
            case CruxWorkoutType.RUNNING_TRACK:
                return R.string.stdworkouttype_RUNNING_TRACK;
            case CruxWorkoutType.RUNNING_TRAIL:
                return R.string.stdworkouttype_RUNNING_TRAIL;
            case CruxWorkoutType.RUNNING_TREADMILL:
                return R.string.stdworkouttype_RUNNING_TREADMILL;
            case CruxWorkoutType.WALKING:
                return R.string.stdworkouttype_WALKING;
            case CruxWorkoutType.WALKING_SPEED:
                return R.string.stdworkouttype_WALKING_SPEED;
            case CruxWorkoutType.WALKING_NORDIC:
                return R.string.stdworkouttype_WALKING_NORDIC;
            case CruxWorkoutType.HIKING:
                return R.string.stdworkouttype_HIKING;
            case CruxWorkoutType.MOUNTAINEERING:
                return R.string.stdworkouttype_MOUNTAINEERING;
            case CruxWorkoutType.BIKING_CYCLECROSS:
                return R.string.stdworkouttype_BIKING_CYCLECROSS;
            case CruxWorkoutType.BIKING_INDOOR:
                return R.string.stdworkouttype_BIKING_INDOOR;
            case CruxWorkoutType.BIKING_MOUNTAIN:
                return R.string.stdworkouttype_BIKING_MOUNTAIN;
            case CruxWorkoutType.BIKING_RECUMBENT:
                return R.string.stdworkouttype_BIKING_RECUMBENT;
            case CruxWorkoutType.BIKING_ROAD:
                return R.string.stdworkouttype_BIKING_ROAD;
            case CruxWorkoutType.BIKING_TRACK:
                return R.string.stdworkouttype_BIKING_TRACK;
            case CruxWorkoutType.BIKING_MOTOCYCLING:
                return R.string.stdworkouttype_BIKING_MOTOCYCLING;
            case CruxWorkoutType.FE_GENERAL:
                return R.string.stdworkouttype_FE_GENERAL;
            case CruxWorkoutType.FE_TREADMILL:
                return R.string.stdworkouttype_FE_TREADMILL;
            case CruxWorkoutType.FE_ELLIPTICAL:
                return R.string.stdworkouttype_FE_ELLIPTICAL;
            case CruxWorkoutType.FE_BIKE:
                return R.string.stdworkouttype_FE_BIKE;
            case CruxWorkoutType.FE_ROWER:
                return R.string.stdworkouttype_FE_ROWER;
            case CruxWorkoutType.FE_CLIMBER:
                return R.string.stdworkouttype_FE_CLIMBER;
            case CruxWorkoutType.SWIMMING:
                return R.string.stdworkouttype_SWIMMING;

            case CruxWorkoutType.SWIMMING_LAP:
                return R.string.stdworkouttype_SWIMMING_LAP;

            case CruxWorkoutType.SWIMMING_OPEN_WATER:
                return R.string.stdworkouttype_SWIMMING_OPEN_WATER;

            case CruxWorkoutType.SNOWBOARDING:
                return R.string.stdworkouttype_SNOWBOARDING;
            case CruxWorkoutType.SKIING:
                return R.string.stdworkouttype_SKING;
            case CruxWorkoutType.SKIING_DOWNHILL:
                return R.string.stdworkouttype_SKING_DOWNHILL;
            case CruxWorkoutType.SKIINGCROSS_COUNTRY:
                return R.string.stdworkouttype_SKINGCROSS_COUNTRY;
            case CruxWorkoutType.SKATING:
                return R.string.stdworkouttype_SKATING;
            case CruxWorkoutType.SKATING_ICE:
                return R.string.stdworkouttype_SKATING_ICE;
            case CruxWorkoutType.SKATING_INLINE:
                return R.string.stdworkouttype_SKATING_INLINE;
            case CruxWorkoutType.LONG_BOARDING:
                return R.string.stdworkouttype_LONG_BOARDING;
            case CruxWorkoutType.SAILING:
                return R.string.stdworkouttype_SAILING;
            case CruxWorkoutType.WINDSURFING:
                return R.string.stdworkouttype_WINDSURFING;
            case CruxWorkoutType.CANOEING:
                return R.string.stdworkouttype_CANOEING;
            case CruxWorkoutType.KAYAKING:
                return R.string.stdworkouttype_KAYAKING;
            case CruxWorkoutType.ROWING:
                return R.string.stdworkouttype_ROWING;
            case CruxWorkoutType.KITEBOARDING:
                return R.string.stdworkouttype_KITEBOARDING;
            case CruxWorkoutType.STAND_UP_PADDLE_BOARD:
                return R.string.stdworkouttype_STAND_UP_PADDLE_BOARD;
            case CruxWorkoutType.WORKOUT:
                return R.string.stdworkouttype_WORKOUT;
            case CruxWorkoutType.CARDIO_CLASS:
                return R.string.stdworkouttype_CARDIO_CLASS;
            case CruxWorkoutType.STAIR_CLIMBER:
                return R.string.stdworkouttype_STAIR_CLIMBER;
            case CruxWorkoutType.WHEELCHAIR:
                return R.string.stdworkouttype_WHEELCHAIR;
            case CruxWorkoutType.GOLFING:
                return R.string.stdworkouttype_GOLFING;
            case CruxWorkoutType.OTHER:
                return R.string.stdworkouttype_OTHER;
            case CruxWorkoutType.WALKING_TREADMILL:
                return R.string.stdworkouttype_WALKING_TREADMILL;
            case CruxWorkoutType.FE_STEPPER:
                return R.string.stdworkouttype_FE_STEPPER;
            case CruxWorkoutType.FE_STEP_MILL:
                return R.string.stdworkouttype_FE_STEP_MILL;
            case CruxWorkoutType.FE_TREAD_CLIMBER:
                return R.string.stdworkouttype_FE_TREAD_CLIMBER;
            case CruxWorkoutType.FE_TOTAL_BODY:
                return R.string.stdworkouttype_FE_TOTAL_BODY;
            case CruxWorkoutType.BIKING_INDOOR_TRAINER:
                return R.string.stdworkouttype_BIKING_INDOOR_TRAINER;

            default:
                Logger.assert_(cruxWorkoutType);
                return R.string.stdworkouttype_OTHER;
        }
    }

    //--------------------------------------------------------------------------------------------
    // Local
    //--------------------------------------------------------------------------------------------

    private static class FitLookup {

        /**
         * Maps a crux type to its FIT pair, keyed by boxed Integer. The lint suppression covers
         * the Android suggestion to use SparseArray for int keys.
         */
        @SuppressLint("UseSparseArrays")
        @NonNull
        private Map<Integer, StdWorkoutTypeFit> FROM_STD = new HashMap<>();

        /**
         * Maps a FIT pair back to a crux type. A pair claimed by several types keeps only the last
         * one added, because add() overwrites and only logs.
         */
        @NonNull
        private Map<StdWorkoutTypeFit, Integer> FROM_FIT = new HashMap<>();

        /**
         * Visits each code in CruxWorkoutType.VALUES once and registers its FIT pair in both maps.
         * Because FROM_FIT keeps the last writer, the order of VALUES decides which type fromFit
         * returns for every shared pair.
         */
        FitLookup() {
            for (int cruxWorkoutType : CruxWorkoutType.VALUES) {
                switch (cruxWorkoutType) {
                    // The three walking variants all register (WALKING, GENERIC). FROM_STD keeps
                    // all three, but FROM_FIT keeps only the last, so the others can never be
                    // recovered by fromFit.
                    case CruxWorkoutType.WALKING:
                        add(cruxWorkoutType, Sport.WALKING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.WALKING_SPEED:
                        add(cruxWorkoutType, Sport.WALKING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.WALKING_NORDIC:
                        add(cruxWorkoutType, Sport.WALKING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.HIKING:
                        add(cruxWorkoutType, Sport.HIKING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.MOUNTAINEERING:
                        add(cruxWorkoutType, Sport.MOUNTAINEERING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.RUNNING:
                        add(cruxWorkoutType, Sport.RUNNING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.RUNNING_TRACK:
                        add(cruxWorkoutType, Sport.RUNNING, SubSport.TRACK);
                        break;
                    case CruxWorkoutType.RUNNING_TRAIL:
                        add(cruxWorkoutType, Sport.RUNNING, SubSport.TRAIL);
                        break;
                    case CruxWorkoutType.RUNNING_TREADMILL:
                        add(cruxWorkoutType, Sport.RUNNING, SubSport.TREADMILL);
                        break;
                    // Walking on a treadmill gets its own (WALKING, TREADMILL) pair, separate from
                    // the running treadmill entry, so fromFit can tell the two apart.
                    case CruxWorkoutType.WALKING_TREADMILL:
                        add(cruxWorkoutType, Sport.WALKING, SubSport.TREADMILL);
                        break;

                    case CruxWorkoutType.BIKING:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.BIKING_ROAD:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.ROAD);
                        break;
                    case CruxWorkoutType.BIKING_CYCLECROSS:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.CYCLOCROSS);
                        break;
                    case CruxWorkoutType.BIKING_MOUNTAIN:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.MOUNTAIN);
                        break;
                    case CruxWorkoutType.BIKING_RECUMBENT:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.RECUMBENT);
                        break;
                    // BIKING_INDOOR and BIKING_INDOOR_TRAINER register the same pair as FE_BIKE
                    // below, so three types compete for (CYCLING, INDOOR_CYCLING) in FROM_FIT.
                    case CruxWorkoutType.BIKING_INDOOR:
                    case CruxWorkoutType.BIKING_INDOOR_TRAINER:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.INDOOR_CYCLING);
                        break;
                    case CruxWorkoutType.BIKING_INDOOR_CYCLING_CLASS:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.SPIN);
                        break;
                    case CruxWorkoutType.BIKING_TRACK:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.TRACK_CYCLING);
                        break;
                    // Motorcycling uses its own FIT sport rather than CYCLING, so fromFit returns
                    // it only for MOTORCYCLING input.
                    case CruxWorkoutType.BIKING_MOTOCYCLING:
                        add(cruxWorkoutType, Sport.MOTORCYCLING, SubSport.GENERIC);
                        break;

                    // FE and FE_GENERAL share (FITNESS_EQUIPMENT, GENERIC); fromFit returns
                    // whichever of the two comes later in VALUES.
                    case CruxWorkoutType.FE:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.FE_GENERAL:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.GENERIC);
                        break;
                    // FE_TREADMILL is filed under the RUNNING sport, not FITNESS_EQUIPMENT, and
                    // shares (RUNNING, TREADMILL) with RUNNING_TREADMILL.
                    case CruxWorkoutType.FE_TREADMILL:
                        add(cruxWorkoutType, Sport.RUNNING, SubSport.TREADMILL);
                        break;
                    case CruxWorkoutType.FE_ELLIPTICAL:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.ELLIPTICAL);
                        break;
                    case CruxWorkoutType.FE_BIKE:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.INDOOR_CYCLING);
                        break;
                    case CruxWorkoutType.FE_ROWER:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.INDOOR_ROWING);
                        break;
                    case CruxWorkoutType.FE_CLIMBER:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.STAIR_CLIMBING);
                        break;

                    // The stepper and step mill reuse FE_CLIMBER's (FITNESS_EQUIPMENT,
                    // STAIR_CLIMBING) pair, so three types compete for it in FROM_FIT.
                    case CruxWorkoutType.FE_STEPPER:
                    case CruxWorkoutType.FE_STEP_MILL:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.STAIR_CLIMBING);
                        break;
                    // FE_TREAD_CLIMBER uses FITNESS_EQUIPMENT with the TREADMILL sub-sport, a pair
                    // no other type registers, so fromFit returns it directly.
                    case CruxWorkoutType.FE_TREAD_CLIMBER:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.TREADMILL);
                        break;

                    case CruxWorkoutType.SWIMMING:
                        add(cruxWorkoutType, Sport.SWIMMING, SubSport.GENERIC);
                        break;

                    case CruxWorkoutType.SWIMMING_LAP:
                        add(cruxWorkoutType, Sport.SWIMMING, SubSport.LAP_SWIMMING);
                        break;

                    case CruxWorkoutType.SWIMMING_OPEN_WATER:
                        add(cruxWorkoutType, Sport.SWIMMING, SubSport.OPEN_WATER);
                        break;

                    case CruxWorkoutType.ROWING:
                        add(cruxWorkoutType, Sport.ROWING, SubSport.GENERIC);
                        break;
                    // STAIR_CLIMBER pairs the GENERIC sport with STAIR_CLIMBING, which keeps it
                    // separate from the fitness-equipment climber pair above.
                    case CruxWorkoutType.STAIR_CLIMBER:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.STAIR_CLIMBING);
                        break;
                    case CruxWorkoutType.CARDIO_CLASS:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.CARDIO_TRAINING);
                        break;
                    // CANOEING claims (PADDLING, GENERIC), which is why fromFit's sport switch
                    // handles PADDLING only for other sub-sports.
                    case CruxWorkoutType.CANOEING:
                        add(cruxWorkoutType, Sport.PADDLING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.KAYAKING:
                        add(cruxWorkoutType, Sport.KAYAKING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.STAND_UP_PADDLE_BOARD:
                        add(cruxWorkoutType, Sport.STAND_UP_PADDLEBOARDING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.KITEBOARDING:
                        add(cruxWorkoutType, Sport.KITESURFING, SubSport.GENERIC);
                        break;
                    // SKIING and SKIING_DOWNHILL share (ALPINE_SKIING, GENERIC), so fromFit
                    // returns only one of them.
                    case CruxWorkoutType.SKIING:
                    case CruxWorkoutType.SKIING_DOWNHILL:
                        add(cruxWorkoutType, Sport.ALPINE_SKIING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.SKIINGCROSS_COUNTRY:
                        add(cruxWorkoutType, Sport.CROSS_COUNTRY_SKIING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.SNOWBOARDING:
                        add(cruxWorkoutType, Sport.SNOWBOARDING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.SAILING:
                        add(cruxWorkoutType, Sport.SAILING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.WINDSURFING:
                        add(cruxWorkoutType, Sport.WINDSURFING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.SKATING_INLINE:
                        add(cruxWorkoutType, Sport.INLINE_SKATING, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.SKATING_ICE:
                        add(cruxWorkoutType, Sport.ICE_SKATING, SubSport.GENERIC);
                        break;
                    // SKATING, LONG_BOARDING, WORKOUT, OTHER and WHEELCHAIR all register (GENERIC,
                    // GENERIC). Whichever comes last in VALUES is what FROM_FIT holds; if it is
                    // OTHER, fromFit's sport switch still turns GENERIC into OTHER.
                    case CruxWorkoutType.SKATING:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.GENERIC);
                        break;
                    case CruxWorkoutType.LONG_BOARDING:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.GENERIC);
                        break;


                    case CruxWorkoutType.GOLFING:
                        add(cruxWorkoutType, Sport.GOLF, SubSport.GENERIC);
                        break;

                    case CruxWorkoutType.WORKOUT:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.GENERIC);
                        break;

                    case CruxWorkoutType.OTHER:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.GENERIC);
                        break;


                    case CruxWorkoutType.WHEELCHAIR:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.GENERIC);
                        break;

                    // FE_TOTAL_BODY is the only type registered with the EXERCISE sub-sport.
                    case CruxWorkoutType.FE_TOTAL_BODY:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.EXERCISE);
                        break;

                    default:
                        // Types without a FIT mapping are not added
                        break;
                }
            }
        }

        /**
         * Writes both directions for one crux type and warns instead of failing on overwrite. A
         * FROM_STD warning means the same type was added twice, and a FROM_FIT warning means two
         * types share a pair, as several cases above do, for example FE and FE_GENERAL.
         */
        private void add(int cruxWorkoutType, @NonNull Sport sport, @NonNull SubSport subSport) {
            StdWorkoutTypeFit stdWorkoutTypeFit = new StdWorkoutTypeFit(sport, subSport);

            // Map.put returns the value it replaced, or null for a first entry, which detects
            // duplicates without a separate containsKey call.
            StdWorkoutTypeFit previousFit = FROM_STD.put(cruxWorkoutType, stdWorkoutTypeFit);
            if (previousFit != null) {
                L.w("Duplicate lookup found " + cruxWorkoutType, "to", stdWorkoutTypeFit, previousFit);
            }

            // The later type replaces the earlier one here, so the last type added for a shared
            // pair is the one fromFit returns.
            Integer previousType = FROM_FIT.put(stdWorkoutTypeFit, cruxWorkoutType);
            if (previousType != null) {
                L.w("Duplicate lookup found " + stdWorkoutTypeFit, "to", cruxWorkoutType, previousType);
            }
        }
    }

    /**
     * Created during class initialization, after L, so the constructor's warnings can log. Class
     * initialization finishes before any static method of this class runs, so both maps are
     * already complete when read.
     */
    @NonNull
    private static final FitLookup FIT_LOOKUP = new FitLookup();
}
