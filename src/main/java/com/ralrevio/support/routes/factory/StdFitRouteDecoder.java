/*
 * Turns a FIT course file into route data on a caller-supplied RouteImplem.Builder. The superclass
 * StdFitMesgDecoder handles the reading, and the overridden message hooks collect the course name,
 * sport, breadcrumb records and course points into fields. decode() copies that collected state
 * into the builder only after super.decode() reports success, so a failed read never touches the
 * builder. Records fill missing altitude or distance with the last value seen, and course points
 * named "EXIT …" become roundabout points with an exit number split out of the name.
 */
package com.ralrevio.support.routes.factory;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.CourseMesg;
import com.garmin.fit.CoursePointMesg;
import com.garmin.fit.Sport;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.fit.CruxRecordMesg;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.routes.model.CoursePoint.Type;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.stdworkout.StdFitMesgDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Load StdRoute from FIT file.
 */
class StdFitRouteDecoder extends StdFitMesgDecoder {

    @NonNull
    private static final Logger L = new Logger("StdFitRouteDecoder");

    /**
     * EXIT C1:Montclassico Vieux
     */
    @NonNull
    private static final Pattern PATTERN = Pattern.compile("EXIT ([a-zA-Z0-9]+):([\\w\\s]+)");

    // from Record and CoursePoints messages
    
    @NonNull
    private final List<StdCrumb> mCrumbs = new ArrayList<>();

    /**
     * Course points in the order their messages arrive; a point is added only when position, type
     * and distance are all present.
     */
    @NonNull
    private final List<CoursePoint> mCoursePoints = new ArrayList<>();

    // from Course message
    
    @Nullable
    private String mName;

    /**
     * Default used when no Course message arrives or it has no sport; onCourseMesg replaces it.
     */
    private int mWorkoutType = 47;

    /**
     * Last non-null altitude from a positioned record, used to fill later gaps; stays null until
     * the first one arrives.
     */
    @Nullable
    private Float lastAltitude = null;
    
    /**
     * Same gap-filling memory as lastAltitude, for cumulative distance.
     */
    @Nullable
    private Float lastDistance = null;

    /**
     * Written to only in decode(), and only when the superclass decode succeeds.
     */
    @NonNull
    private final RouteImplem.Builder mBuilder;

    public StdFitRouteDecoder(@NonNull File file, @NonNull RouteImplem.Builder builder) {
        super(file, false);
        mBuilder = builder;
    }

    @Override
    public boolean decode() {
        // The hooks below fill the fields during this call, so the builder is updated only after
        // it returns.
        boolean ok = super.decode();
        if (ok) {
            // A null name leaves whatever name the builder already holds.
            if (mName != null) mBuilder.setName(mName);
            mBuilder.setCruxWorkoutType(mWorkoutType);
            // The false flag marks these distances as coming from the file rather than estimated,
            // the same flag StravaFactory sets to true when it has no distance stream.
            mBuilder.setStdCrumbs(mCrumbs, false);
            mBuilder.setCoursePoints(mCoursePoints, false);
        }
        return ok;
    }

    @Override
    protected void onCourseMesg(@NonNull CourseMesg mesg) {
        L.v("onCourseMesg", mesg);

        {
            // If several Course messages arrive, the last non-null name wins.
            String name = mesg.getName();
            if (name != null) mName = name;
        }

        {
            Sport sport = mesg.getSport();
            if (sport != null) mWorkoutType = CruxWorkoutTypeUtils.fromFit(sport, null);
        }
    }

    @Override
    protected void onCoursePointMesg(@NonNull CoursePointMesg mesg) {
        L.v("onCoursePointMesg", mesg);

        Integer lat = mesg.getPositionLat();
        Integer lng = mesg.getPositionLong();
        Float distanceM = mesg.getDistance();
        // This is the FIT library's enum, not the local CoursePoint model.
        com.garmin.fit.CoursePoint fitType = mesg.getType();

        // A point missing any of these four values is dropped completely rather than stored with
        // defaults.
        if (lat != null && lng != null && fitType != null && distanceM != null) {
            double latitude = Angle.semi_to_deg(lat);
            double longitude = Angle.semi_to_deg(lng);
            GeoLocation location = new GeoLocation(latitude, longitude);
            Type type = typeFromFitType(fitType);
            String exitNo = null;
            String name = mesg.getName();

            // Only points that map to OTHER (generic, segment or invalid FIT types) are checked.
            // The type becomes ROUNDABOUT even when the pattern then fails to match, and in that
            // case the full name is kept and exitNo stays null, e.g. "EXIT 3" with no colon.
            if (type == Type.OTHER && name != null && name.startsWith("EXIT")) {
                type = Type.ROUNDABOUT;
                Matcher matcher = PATTERN.matcher(name);

                // find() takes the first match; the name part stops at the first character that is
                // not a word character or whitespace, so "EXIT 2:Main St." gives exitNo "2" and
                // name "Main St".
                if (matcher.find()) {
                    // e.g. "EXIT X0:ExitName"
                    exitNo = matcher.group(1);
                    name = matcher.group(2);
                }
            }

            mCoursePoints.add(new CoursePoint(type, location, distanceM, null, name, exitNo));
        }
    }

    @Override
    protected void onRecordMesg(@NonNull CruxRecordMesg mesg, boolean timerRunning) {
        Integer lat = mesg.getPositionLat();
        Integer lng = mesg.getPositionLong();

        // Records without a position are skipped before the last-value memory is updated, so
        // altitude or distance carried on them is lost.
        if (lat == null || lng == null) {
            L.v("onRecordMesg", lat, lng, "ignoring");
            return;
        }

        L.v("onRecordMesg", lat, lng);

        Float altitude = mesg.getAltitude();
        Float distance = mesg.getDistance();

        double latitude = Angle.semi_to_deg(lat);
        double longitude = Angle.semi_to_deg(lng);
        double altitudeM = 0;
        double distanceM = 0;

        // Uses the current value, else the last one seen, else 0. For example, altitudes null,
        // 100, null, 105 become 0, 100, 100, 105.
        if (altitude != null || lastAltitude != null)
            altitudeM = altitude != null ? altitude : lastAltitude;

        if (distance != null || lastDistance != null)
            distanceM = distance != null ? distance : lastDistance;

        mCrumbs.add(new StdCrumb(latitude, longitude, altitudeM, distanceM));

        // Updated after the crumb is built, so only real readings are remembered.
        if (altitude != null) lastAltitude = altitude;
        if (distance != null) lastDistance = distance;
    }

    /**
     * Maps FIT course point types onto the local model: forks become slight turns, middle fork and
     * straight become CONTINUE, danger becomes WARNING, and generic, segment and invalid types
     * collapse to OTHER. Only OTHER lets onCoursePointMesg apply its EXIT name check.
     */
    @NonNull
    private static Type typeFromFitType(@NonNull com.garmin.fit.CoursePoint fitType) {
        // GENERIC, SUMMIT, VALLEY, WATER, FOOD, DANGER, LEFT, RIGHT, STRAIGHT, FIRST_AID,
        // FOURTH_CATEGORY, THIRD_CATEGORY, SECOND_CATEGORY, FIRST_CATEGORY, HORS_CATEGORY, SPRINT
        // LEFT_FORK, RIGHT_FORK, MIDDLE_FORK, SLIGHT_LEFT, SHARP_LEFT, SLIGHT_RIGHT, SHARP_RIGHT, U_TURN, SEGMENT_START, SEGMENT_END
        switch (fitType) {
            case GENERIC:
                return Type.OTHER;

            case SUMMIT:
                return Type.SUMMIT;

            case VALLEY:
                return Type.VALLY;

            case WATER:
                return Type.WATER;

            case FOOD:
                return Type.FOOD;

            case DANGER:
                return Type.WARNING;

            case LEFT:
                return Type.LEFT;

            case RIGHT:
                return Type.RIGHT;

            case STRAIGHT:
                return Type.CONTINUE;

            case FIRST_AID:
                return Type.FIRST_AID;

            case FOURTH_CATEGORY:
                return Type.CLIMB_4TH_CAT;

            case THIRD_CATEGORY:
                return Type.CLIMB_3RD_CAT;

            case SECOND_CATEGORY:
                return Type.CLIMB_2ND_CAT;

            case FIRST_CATEGORY:
                return Type.CLIMB_1ST_CAT;

            case HORS_CATEGORY:
                return Type.CLIMB_HORS_CAT;

            case SPRINT:
                return Type.SPINT;

            case LEFT_FORK:
                return Type.SLIGHT_LEFT;

            case RIGHT_FORK:
                return Type.SLIGHT_RIGHT;

            case MIDDLE_FORK:
                return Type.CONTINUE;

            case SLIGHT_LEFT:
                return Type.SLIGHT_LEFT;

            case SHARP_LEFT:
                return Type.SHARP_LEFT;

            case SLIGHT_RIGHT:
                return Type.SLIGHT_RIGHT;

            case SHARP_RIGHT:
                return Type.SHARP_RIGHT;

            case U_TURN:
                return Type.U_TURN;

            case SEGMENT_START:
                return Type.OTHER;

            case SEGMENT_END:
                return Type.OTHER;

            case INVALID:
                return Type.OTHER;

            default:
                // Reached only for enum constants not listed above; the point still gets OTHER
                // after the assertion is logged.
                Logger.assert_(fitType);
                return Type.OTHER;
        }
    }
}
