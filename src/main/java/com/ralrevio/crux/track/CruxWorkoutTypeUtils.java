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
 * Converts the integer crux workout types to and from FIT sport pairs and maps them to display
 * resources, Google Fit activity names and Nike activity types. Each switch here covers the same
 * set of types (0 to 47, 49 and 56 to 61), so a new type has to be added to every switch and to
 * FitLookup. Any other value takes each method's fallback.
 */
public class CruxWorkoutTypeUtils {

    /**
     * Must stay declared above FIT_LOOKUP. Static fields initialise in textual order, and
     * FitLookup's constructor logs through L when two types share a FIT pair, which happens for
     * WALKING/GENERIC.
     */
    @NonNull
    private static final Logger L = new Logger("CruxWorkoutTypeUtils");

    //--------------------------------------------------------------------------------------------
    // Public
    //--------------------------------------------------------------------------------------------

    public static int fromFit(@NonNull Sport sport, @Nullable SubSport subSport) {
        // A missing subsport is treated as GENERIC, so (RUNNING, null) resolves like (RUNNING,
        // GENERIC), which is 1 when that pair is registered.
        if (subSport == null)
            subSport = SubSport.GENERIC;

        // A new key is built for each call, so the lookup only hits if StdWorkoutTypeFit equality
        // compares by sport and subsport.
        StdWorkoutTypeFit fit = new StdWorkoutTypeFit(sport, subSport);
        // FROM_FIT holds one type per FIT pair. Where several types register the same pair, the
        // one added last wins. For example, 12, 21 and 61 all register CYCLING/INDOOR_CYCLING, and
        // only one of them can come back from here.
        Integer lookupCruxType = FIT_LOOKUP.FROM_FIT.get(fit);

        // A lookup result of 47 (other) falls back to the sport-only mapping
        if (lookupCruxType != null && lookupCruxType != 47) {
            return lookupCruxType;
        }

        // Logged both for a missing pair and for a pair that resolved to 47.
        L.w("fromFit unrecognized StdWorkoutTypeFit", fit);

        // Runs when the exact pair is unknown. For example, (CYCLING, a subsport with no
        // registered pair) still returns 0. This switch can disagree with the lookup:
        // PADDLING/GENERIC is registered as 37, but PADDLING with any other subsport lands here
        // and returns 41.
        switch (sport) {
            case CYCLING:
                return 0;
            case E_BIKING:
                return 0;
            case MOTORCYCLING:
                return 17;

            case RUNNING:
                return 1;
            case WALKING:
                return 6;
            case HIKING:
                return 9;
            case MOUNTAINEERING:
                return 10;

            case FITNESS_EQUIPMENT:
                return 2;
            case SWIMMING:
                return 24;
            case ROWING:
                return 39;
            case PADDLING:
                return 41;
            case KAYAKING:
                return 38;
            case STAND_UP_PADDLEBOARDING:
                return 41;

            case CROSS_COUNTRY_SKIING:
                return 30;
            case ALPINE_SKIING:
                return 28;
            case SNOWBOARDING:
                return 27;

            case ICE_SKATING:
                return 32;
            case INLINE_SKATING:
                return 33;

            case GOLF:
                return 46;


            case SAILING:
                return 35;
            case WINDSURFING:
                return 36;
            case KITESURFING:
                return 40;


            // These sports have no specific crux type and are listed explicitly so they do not
            // reach the default branch.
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
                return 47;
            case GENERIC:
            case SOCCER:
            case ALL:
            case INVALID:
                return 47;
            // Only Sport values not listed above reach this branch. lookupCruxType is either null
            // or 47 at this point.
            default:
                Logger.assert_(lookupCruxType);
                return 47;
        }
    }

    /**
     * The groupings here (49, 20 and 47 orange; 0, 1, 5, 6 and 56 as history value; the rest
     * black) must stay in step with getIconBackgroundId, which uses the same three groups.
     */
    public static int getBackgroundColorId(int cruxWorkoutType) {
        switch (cruxWorkoutType) {
            case 49:
            case 20:
            case 47:
                return R.color.results_orange;

            case 0:
            case 1:
            case 5:
            case 6:
            case 56:
                return R.color.results_history_value;

            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
                return R.color.black;

            // Unknown types are passed to Logger.assert_ and then drawn like the black group.
            default:
                Logger.assert_(cruxWorkoutType);
                return R.color.black;
        }
    }

    /**
     * Returns a Google Fit activity type name. Several crux types share one name, such as 24 and
     * 25 both giving "swimming", so the mapping cannot be reversed.
     */
    @NonNull
    public static String getGoogleFitActivityType(int cruxWorkoutType) {
        switch (cruxWorkoutType) {

            // 49 and 61 both map to "biking.spinning".
            case 49:
                return "biking.spinning";
            case 0:
            case 11:
            case 14:
            case 16:
            case 17:
                return "biking";
            case 1:
            case 3:
            case 4:
                return "running";
            case 2:
            case 18:
            case 37:
            case 42:
            case 43:
            case 47:
                return "other";
            case 5:
                return "running.treadmill";
            case 6:
                return "walking";
            case 7:
                return "walking.fitness";
            case 8:
                return "walking.nordic";
            case 9:
            case 10:
                return "hiking";
            case 12:
                return "biking.stationary";
            case 13:
                return "biking.mountain";
            case 15:
                return "biking.road";
            case 19:
                return "treadmill";
            case 20:
                return "elliptical";
            case 21:
                return "biking.utility";
            case 22:
                return "ergometer";
            case 23:
                return "stair_climbing.machine";
            case 24:
            case 25:
                return "swimming";
            case 26:
                return "swimming.open_water";
            case 27:
                return "snowboarding";
            case 28:
                return "skiing";
            case 29:
                return "skiing.downhill";
            case 30:
                return "skiing.cross_country";
            case 31:
                return "skating";
            case 32:
                return "ice_skating";
            case 33:
                return "skating.inline";
            case 34:
                return "surfing";
            case 35:
                return "sailing";
            case 36:
                return "windsurfing";
            case 38:
                return "kayaking";
            case 39:
                return "rowing";
            case 40:
                return "kitesurfing";
            case 41:
                return "standup_paddleboarding";
            case 44:
                return "stair_climbing";
            case 45:
                return "wheelchair";
            case 46:
                return "golf";
            case 56:
                return "walking.treadmill";
            case 57:
            case 58:
            case 59:
            case 60:
                return "other";
            case 61:
                return "biking.spinning";

            // Unknown types fall back to the generic "other" name, the same as type 47.
            default:
                Logger.assert_(cruxWorkoutType);
                return "other";
        }
    }

    /**
     * Uses the same three groups as getBackgroundColorId. A type moved between groups there should
     * move here too.
     */
    public static int getIconBackgroundId(int cruxWorkoutType) {
        switch (cruxWorkoutType) {
            case 49:
            case 20:
            case 47:
                return R.drawable.fragment_results_row_triangle_orange;

            case 0:
            case 1:
            case 5:
            case 6:
            case 56:
                return R.drawable.fragment_results_row_triangle_bluer;

            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
                return R.drawable.fragment_results_row_triangle_black;

            default:
                Logger.assert_(cruxWorkoutType);
                return R.drawable.fragment_results_row_triangle_black;
        }
    }

    /**
     * Returns the white workout icon for a type. Some icons are shared: 49, 12 and 21 all use the
     * indoor bike icon, and 23 and 59 both use the treadclimber icon.
     */
    public static int getIconId(int cruxWorkoutType) {
        switch (cruxWorkoutType) {
            case 49:
                return R.drawable.ic_workout_indoorbike_white;
            case 0:
                return R.drawable.ic_workout_biking_white;
            case 1:
                return R.drawable.ic_workout_running_white;
            case 2:
                return R.drawable.ic_workout_strength_white;
            case 3:
                return R.drawable.ic_workout_trackrunning_white;
            case 4:
                return R.drawable.ic_workout_trailrunning_white;
            case 5:
                return R.drawable.ic_workout_treadmill_white;
            case 6:
                return R.drawable.ic_workout_walking_white;
            case 7:
                return R.drawable.ic_workout_speedwalking_white;
            case 8:
                return R.drawable.ic_workout_nordicwalking_white;
            case 9:
                return R.drawable.ic_workout_hiking_white;
            case 10:
                return R.drawable.ic_workout_mountaineering_white;
            case 11:
                return R.drawable.ic_workout_cyclecross_white;
            case 12:
                return R.drawable.ic_workout_indoorbike_white;
            case 13:
                return R.drawable.ic_workout_mountainbiking_white;
            case 14:
                return R.drawable.ic_workout_recumbentcycling_white;
            case 15:
                return R.drawable.ic_workout_roadcycling_white;
            case 16:
                return R.drawable.ic_workout_trackcycling_white;
            case 17:
                return R.drawable.ic_workout_motocycling_white;
            case 18:
                return R.drawable.ic_workout_strength_white;
            case 19:
                return R.drawable.ic_workout_treadmill_white;
            case 20:
                return R.drawable.ic_workout_elliptical_white;
            case 21:
                return R.drawable.ic_workout_indoorbike_white;
            case 22:
                return R.drawable.ic_workout_rower_white;
            case 23:
                return R.drawable.ic_workout_treadclimber_white;
            case 24:
                return R.drawable.ic_workout_swimming_white;

            case 25:
                return R.drawable.ic_workout_swimming_white;

            case 26:
                return R.drawable.ic_workout_swimming_white;

            case 27:
                return R.drawable.ic_workout_snowboard_white;
            case 28:
            case 29:
            case 30:
                return R.drawable.ic_workout_skiing_white;
            case 31:
                return R.drawable.ic_workout_skating_white;
            case 32:
                return R.drawable.ic_workout_skating_white;
            case 33:
                return R.drawable.ic_workout_skating_white;
            case 34:
                return R.drawable.ic_workout_longboarding_white;
            case 35:
                return R.drawable.ic_workout_sailing_white;
            case 36:
                return R.drawable.ic_workout_windsurfing_white;
            case 37:
                return R.drawable.ic_workout_canoeing_white;
            case 38:
                return R.drawable.ic_workout_kayaking_white;
            case 39:
                return R.drawable.ic_workout_rowing_white;
            case 40:
                return R.drawable.ic_workout_kiteboarding_white;
            case 41:
                return R.drawable.ic_workout_paddleboard_white;
            case 42:
                return R.drawable.ic_workout_workout_white;
            case 43:
                return R.drawable.ic_workout_cardioclass_white;
            case 44:
                return R.drawable.ic_workout_stairclimb_white;
            case 45:
                return R.drawable.ic_workout_wheelchair_white;
            case 46:
                return R.drawable.ic_workout_golfing_white;
            case 47:
                return R.drawable.ic_workout_other_white;
            case 56:
                return R.drawable.ic_workout_treadmillwalking_white;
            case 57:
                return R.drawable.ic_workout_stepper_white;
            case 58:
                return R.drawable.ic_workout_stepmill_white;
            case 59:
                return R.drawable.ic_workout_treadclimber_white;
            case 60:
                return R.drawable.ic_workout_totalbody_white;
            case 61:
                return R.drawable.ic_workout_indoorcycling_white;

            // Unlike the other lookups, unknown types fall back to the biking icon rather than the
            // "other" one.
            default:
                Logger.assert_(cruxWorkoutType);
                return R.drawable.ic_workout_biking_white;
        }
    }

    @NonNull
    public static ActivityType getNikeActivityType(int cruxWorkoutType) {

        // This switch has no default branch. Unmatched types drop out to the assert and OTHER
        // after the switch.
        switch (cruxWorkoutType) {

            case 2:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 57:
            case 58:
            case 59:
            case 60:
                return ActivityType.OTHER;

            case 49:
            case 0:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 61:
                return ActivityType.CYCLE;

            // Only 31 maps to SKATEBOARD. The other skating types, 32 and 33, map to OTHER.
            case 31:
                return ActivityType.SKATEBOARD;

            case 1:
            case 3:
            case 4:
            case 5:
                return ActivityType.RUN;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return ActivityType.WALK;
            case 56:
                return ActivityType.WALK;

            case 46:
                return ActivityType.GOLF;
        }

        // Reached for any type not listed in the switch.
        Logger.assert_(cruxWorkoutType);
        return ActivityType.OTHER;
    }

    /**
     * Returns one of four speed unit codes. The choice depends on whether the type counts as a
     * run, and then on the user's metric setting, which picks the first value of each pair. For
     * example, type 5 with metric enabled returns 31 if CruxWorkoutType.isRun(5) holds.
     */
    public static int getCruxUnitsForSpeed(int cruxWorkoutType) {
        // Other (47) uses the same speed units as biking (0)
        if (cruxWorkoutType == 47) {
            cruxWorkoutType = 0;
        }

        // Read on every call, so a change to the user's setting applies to the next call.
        boolean isUserMetric = StdCfgManager.get().isUserMetric_SpeedDistance();

        if (CruxWorkoutType.isRun(cruxWorkoutType)) {
            return isUserMetric ? 31 : 32;
        } else {
            return isUserMetric ? 13 : 14;
        }
    }

    /**
     * Returns the pair registered for this type in FitLookup. Only types that have a case in the
     * FitLookup constructor have an entry.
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
        return context.getString(getStringId(cruxWorkoutType));
    }

    /**
     * Unknown types fall back to the "other" string, so getString always has a resource id to
     * resolve.
     */
    public static int getStringId(int cruxWorkoutType) {
        switch (cruxWorkoutType) {

            case 49:
                return R.string.stdworkouttype_BIKING_INDOOR_CYCLING_CLASS;
            case 0:
                return R.string.stdworkouttype_BIKING;
            case 1:
                return R.string.stdworkouttype_RUNNING;
            case 2:
                return R.string.stdworkouttype_FE;
            case 3:
                return R.string.stdworkouttype_RUNNING_TRACK;
            case 4:
                return R.string.stdworkouttype_RUNNING_TRAIL;
            case 5:
                return R.string.stdworkouttype_RUNNING_TREADMILL;
            case 6:
                return R.string.stdworkouttype_WALKING;
            case 7:
                return R.string.stdworkouttype_WALKING_SPEED;
            case 8:
                return R.string.stdworkouttype_WALKING_NORDIC;
            case 9:
                return R.string.stdworkouttype_HIKING;
            case 10:
                return R.string.stdworkouttype_MOUNTAINEERING;
            case 11:
                return R.string.stdworkouttype_BIKING_CYCLECROSS;
            case 12:
                return R.string.stdworkouttype_BIKING_INDOOR;
            case 13:
                return R.string.stdworkouttype_BIKING_MOUNTAIN;
            case 14:
                return R.string.stdworkouttype_BIKING_RECUMBENT;
            case 15:
                return R.string.stdworkouttype_BIKING_ROAD;
            case 16:
                return R.string.stdworkouttype_BIKING_TRACK;
            case 17:
                return R.string.stdworkouttype_BIKING_MOTOCYCLING;
            case 18:
                return R.string.stdworkouttype_FE_GENERAL;
            case 19:
                return R.string.stdworkouttype_FE_TREADMILL;
            case 20:
                return R.string.stdworkouttype_FE_ELLIPTICAL;
            case 21:
                return R.string.stdworkouttype_FE_BIKE;
            case 22:
                return R.string.stdworkouttype_FE_ROWER;
            case 23:
                return R.string.stdworkouttype_FE_CLIMBER;
            case 24:
                return R.string.stdworkouttype_SWIMMING;

            case 25:
                return R.string.stdworkouttype_SWIMMING_LAP;

            case 26:
                return R.string.stdworkouttype_SWIMMING_OPEN_WATER;

            case 27:
                return R.string.stdworkouttype_SNOWBOARDING;
            case 28:
                return R.string.stdworkouttype_SKING;
            case 29:
                return R.string.stdworkouttype_SKING_DOWNHILL;
            case 30:
                return R.string.stdworkouttype_SKINGCROSS_COUNTRY;
            case 31:
                return R.string.stdworkouttype_SKATING;
            case 32:
                return R.string.stdworkouttype_SKATING_ICE;
            case 33:
                return R.string.stdworkouttype_SKATING_INLINE;
            case 34:
                return R.string.stdworkouttype_LONG_BOARDING;
            case 35:
                return R.string.stdworkouttype_SAILING;
            case 36:
                return R.string.stdworkouttype_WINDSURFING;
            case 37:
                return R.string.stdworkouttype_CANOEING;
            case 38:
                return R.string.stdworkouttype_KAYAKING;
            case 39:
                return R.string.stdworkouttype_ROWING;
            case 40:
                return R.string.stdworkouttype_KITEBOARDING;
            case 41:
                return R.string.stdworkouttype_STAND_UP_PADDLE_BOARD;
            case 42:
                return R.string.stdworkouttype_WORKOUT;
            case 43:
                return R.string.stdworkouttype_CARDIO_CLASS;
            case 44:
                return R.string.stdworkouttype_STAIR_CLIMBER;
            case 45:
                return R.string.stdworkouttype_WHEELCHAIR;
            case 46:
                return R.string.stdworkouttype_GOLFING;
            case 47:
                return R.string.stdworkouttype_OTHER;
            case 56:
                return R.string.stdworkouttype_WALKING_TREADMILL;
            case 57:
                return R.string.stdworkouttype_FE_STEPPER;
            case 58:
                return R.string.stdworkouttype_FE_STEP_MILL;
            case 59:
                return R.string.stdworkouttype_FE_TREAD_CLIMBER;
            case 60:
                return R.string.stdworkouttype_FE_TOTAL_BODY;
            case 61:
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
         * Keyed by crux type. Each type is added at most once per pass over
         * CruxWorkoutType.VALUES, so a duplicate here only appears if VALUES itself repeats a
         * value.
         */
        @SuppressLint("UseSparseArrays")
        @NonNull
        private Map<Integer, StdWorkoutTypeFit> FROM_STD = new HashMap<>();

        /**
         * Many types can share one pair, and each put replaces the previous owner. The iteration
         * order of CruxWorkoutType.VALUES therefore decides which type fromFit returns for a
         * shared pair.
         */
        @NonNull
        private Map<StdWorkoutTypeFit, Integer> FROM_FIT = new HashMap<>();

        /**
         * Builds both directions from a single pass over CruxWorkoutType.VALUES. It runs once,
         * while the outer class is initialised.
         */
        FitLookup() {
            for (int cruxWorkoutType : CruxWorkoutType.VALUES) {
                switch (cruxWorkoutType) {
                    // 6, 7 and 8 all register WALKING/GENERIC. FROM_STD keeps a pair for each of
                    // them, but FROM_FIT keeps only the last one added.
                    case 6:
                        add(cruxWorkoutType, Sport.WALKING, SubSport.GENERIC);
                        break;
                    case 7:
                        add(cruxWorkoutType, Sport.WALKING, SubSport.GENERIC);
                        break;
                    case 8:
                        add(cruxWorkoutType, Sport.WALKING, SubSport.GENERIC);
                        break;
                    case 9:
                        add(cruxWorkoutType, Sport.HIKING, SubSport.GENERIC);
                        break;
                    case 10:
                        add(cruxWorkoutType, Sport.MOUNTAINEERING, SubSport.GENERIC);
                        break;
                    case 1:
                        add(cruxWorkoutType, Sport.RUNNING, SubSport.GENERIC);
                        break;
                    case 3:
                        add(cruxWorkoutType, Sport.RUNNING, SubSport.TRACK);
                        break;
                    case 4:
                        add(cruxWorkoutType, Sport.RUNNING, SubSport.TRAIL);
                        break;
                    case 5:
                        add(cruxWorkoutType, Sport.RUNNING, SubSport.TREADMILL);
                        break;
                    case 56:
                        add(cruxWorkoutType, Sport.WALKING, SubSport.TREADMILL);
                        break;

                    case 0:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.GENERIC);
                        break;
                    case 15:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.ROAD);
                        break;
                    case 11:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.CYCLOCROSS);
                        break;
                    case 13:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.MOUNTAIN);
                        break;
                    case 14:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.RECUMBENT);
                        break;
                    // 12 and 61 share CYCLING/INDOOR_CYCLING, and so does 21 further down.
                    case 12:
                    case 61:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.INDOOR_CYCLING);
                        break;
                    case 49:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.SPIN);
                        break;
                    case 16:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.TRACK_CYCLING);
                        break;
                    case 17:
                        add(cruxWorkoutType, Sport.MOTORCYCLING, SubSport.GENERIC);
                        break;

                    case 2:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.GENERIC);
                        break;
                    case 18:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.GENERIC);
                        break;
                    // Shares RUNNING/TREADMILL with 5, so only one of the two can come back from
                    // fromFit.
                    case 19:
                        add(cruxWorkoutType, Sport.RUNNING, SubSport.TREADMILL);
                        break;
                    case 20:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.ELLIPTICAL);
                        break;
                    case 21:
                        add(cruxWorkoutType, Sport.CYCLING, SubSport.INDOOR_CYCLING);
                        break;
                    case 22:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.INDOOR_ROWING);
                        break;
                    case 23:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.STAIR_CLIMBING);
                        break;

                    // 23, 57 and 58 all register FITNESS_EQUIPMENT/STAIR_CLIMBING.
                    case 57:
                    case 58:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.STAIR_CLIMBING);
                        break;
                    case 59:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.TREADMILL);
                        break;

                    case 24:
                        add(cruxWorkoutType, Sport.SWIMMING, SubSport.GENERIC);
                        break;

                    case 25:
                        add(cruxWorkoutType, Sport.SWIMMING, SubSport.LAP_SWIMMING);
                        break;

                    case 26:
                        add(cruxWorkoutType, Sport.SWIMMING, SubSport.OPEN_WATER);
                        break;

                    case 39:
                        add(cruxWorkoutType, Sport.ROWING, SubSport.GENERIC);
                        break;
                    case 44:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.STAIR_CLIMBING);
                        break;
                    case 43:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.CARDIO_TRAINING);
                        break;
                    case 37:
                        add(cruxWorkoutType, Sport.PADDLING, SubSport.GENERIC);
                        break;
                    case 38:
                        add(cruxWorkoutType, Sport.KAYAKING, SubSport.GENERIC);
                        break;
                    case 41:
                        add(cruxWorkoutType, Sport.STAND_UP_PADDLEBOARDING, SubSport.GENERIC);
                        break;
                    case 40:
                        add(cruxWorkoutType, Sport.KITESURFING, SubSport.GENERIC);
                        break;
                    case 28:
                    case 29:
                        add(cruxWorkoutType, Sport.ALPINE_SKIING, SubSport.GENERIC);
                        break;
                    case 30:
                        add(cruxWorkoutType, Sport.CROSS_COUNTRY_SKIING, SubSport.GENERIC);
                        break;
                    case 27:
                        add(cruxWorkoutType, Sport.SNOWBOARDING, SubSport.GENERIC);
                        break;
                    case 35:
                        add(cruxWorkoutType, Sport.SAILING, SubSport.GENERIC);
                        break;
                    case 36:
                        add(cruxWorkoutType, Sport.WINDSURFING, SubSport.GENERIC);
                        break;
                    case 33:
                        add(cruxWorkoutType, Sport.INLINE_SKATING, SubSport.GENERIC);
                        break;
                    case 32:
                        add(cruxWorkoutType, Sport.ICE_SKATING, SubSport.GENERIC);
                        break;
                    // 31, 34, 42, 45 and 47 all register GENERIC/GENERIC. If 47 is added last,
                    // fromFit treats the pair as unknown and falls back to the sport switch, which
                    // returns 47 for GENERIC anyway.
                    case 31:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.GENERIC);
                        break;
                    case 34:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.GENERIC);
                        break;


                    case 46:
                        add(cruxWorkoutType, Sport.GOLF, SubSport.GENERIC);
                        break;

                    case 42:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.GENERIC);
                        break;

                    case 47:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.GENERIC);
                        break;


                    case 45:
                        add(cruxWorkoutType, Sport.GENERIC, SubSport.GENERIC);
                        break;

                    case 60:
                        add(cruxWorkoutType, Sport.FITNESS_EQUIPMENT, SubSport.EXERCISE);
                        break;

                    default:
                        // Types without a FIT mapping are not added
                        break;
                }
            }
        }

        /**
         * Writes both maps for one type. When a put replaces an earlier value it logs a warning
         * and keeps the newer value. Duplicates are expected for shared pairs, so the warning does
         * not stop the build.
         */
        private void add(int cruxWorkoutType, @NonNull Sport sport, @NonNull SubSport subSport) {
            StdWorkoutTypeFit stdWorkoutTypeFit = new StdWorkoutTypeFit(sport, subSport);

            StdWorkoutTypeFit tmp1 = FROM_STD.put(cruxWorkoutType, stdWorkoutTypeFit);
            if (tmp1 != null) {
                L.w("Duplicate lookup found " + cruxWorkoutType, "to", stdWorkoutTypeFit, tmp1);
            }

            Integer tmp2 = FROM_FIT.put(stdWorkoutTypeFit, cruxWorkoutType);
            if (tmp2 != null) {
                L.w("Duplicate lookup found " + stdWorkoutTypeFit, "to", cruxWorkoutType, tmp2);
            }
        }
    }

    /**
     * Declared after L so that L is already set when the constructor logs duplicates.
     */
    @NonNull
    private static final FitLookup FIT_LOOKUP = new FitLookup();
}
