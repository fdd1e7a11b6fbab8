/*
 * Gathers a route's name, total distance, ordered locations and course points, then writes them as
 * a cycling FIT course file with the FIT SDK encoder. Callers set these values first and then call
 * encode, which needs a name, a nonzero total distance and at least one location. encode writes a
 * file id message, a course message, one lap from first to last location, one record per location
 * and one course point message per course point. It then closes the encoder. Angles become FIT
 * semicircles and course point types become FIT's course point enum.
 */
package com.ralrevio.support.routes.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.CourseMesg;
import com.garmin.fit.CoursePointMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.Sport;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FitCourse {

    @SuppressWarnings("WeakerAccess")
    @NonNull
    private static final Logger L = new Logger("FitCourse");

    // Route
    @Nullable
    private String name;

    private int workoutType = 0;

    /**
     * Route length as given by the caller. encode writes it as the lap's total distance and
     * refuses to run while it is exactly 0.
     */
    private double totalDistance;

    // Route
    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public int getWorkoutType() {
        return workoutType;
    }

    public void setWorkoutType(int workoutType) {
        this.workoutType = workoutType;
    }

    // Points
    @NonNull
    private final List<GeoLocation> routeLocations = new ArrayList<>();

    /**
     * Replaces the stored locations with the elements of the given list, so later changes to the
     * caller's list do not affect encode.
     */
    public void setRouteLocations(@NonNull List<GeoLocation> routeLocations) {
        this.routeLocations.clear();
        this.routeLocations.addAll(routeLocations);
    }

    // Course Points
    @NonNull
    private final List<CoursePoint> coursePoints = new ArrayList<>();

    /**
     * Returns the internal list itself, so changes made through it are what encode writes.
     */
    @NonNull
    public List<CoursePoint> getCoursePoints() {
        return coursePoints;
    }

    public void setCoursePoints(@NonNull List<CoursePoint> coursePoints) {
        this.coursePoints.clear();
        this.coursePoints.addAll(coursePoints);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Encode
    ///////////////////////////////////////////////////////////////////////////

    public boolean encode(@NonNull File fitFile) {
        // Returns false before the file is opened when the name is null, the total distance is
        // exactly 0 or there are no locations. A negative distance passes this check.
        if (name == null) {
            L.e("encode no name");
            return false;
        }

        if (totalDistance == 0) {
            L.e("encode no distance");
            return false;
        }

        if (routeLocations.isEmpty()) {
            L.e("encode no locations");
            return false;
        }

        // Messages go to the file in the order of the write calls below: file id first, then the
        // course, then lap, records and course points.
        FileEncoder encoder = new FileEncoder(fitFile);

        // FIT
        {
            FileIdMesg fileIdMesg = new FileIdMesg();
            fileIdMesg.setManufacturer(Manufacturer.WAHOO_FITNESS);
            fileIdMesg.setProduct(0);
            fileIdMesg.setSerialNumber(0L);
            // The file id and the lap carry the current time, while records and course points
            // below use DateTime(0).
            fileIdMesg.setTimeCreated(new DateTime(new Date()));
            encoder.write(fileIdMesg);
        }


        // Route

        {
            CourseMesg courseMesg = new CourseMesg();
            courseMesg.setName(name);
            courseMesg.setCapabilities(0L);
            courseMesg.setSport(Sport.CYCLING);
            encoder.write(courseMesg);
        }

        // Points

        {
            // The lap spans the first and last location; with a single location both are the same
            // point.
            GeoLocation startLocation = routeLocations.get(0);
            GeoLocation endLocation = routeLocations.get(routeLocations.size() - 1);

            if (startLocation == null || endLocation == null) {
                return false;
            }

            LapMesg lapMesg = new LapMesg();
            lapMesg.setTimestamp(new DateTime(new Date()));
            lapMesg.setStartPositionLat(angleToSemis(startLocation.getLatDeg()));
            lapMesg.setStartPositionLong(angleToSemis(startLocation.getLonDeg()));
            lapMesg.setEndPositionLat(angleToSemis(endLocation.getLatDeg()));
            lapMesg.setEndPositionLong(angleToSemis(endLocation.getLonDeg()));
            // The lap takes the caller's total distance, narrowed to float, not the sum of the
            // record distances.
            lapMesg.setTotalDistance((float) totalDistance);
            encoder.write(lapMesg);

            {
                // Each record holds the running sum of distanceToM between consecutive locations,
                // so the first record is 0. Example: legs of 100 m and 50 m give record distances
                // 0, 100 and 150.
                double totalDistanceM = 0;
                GeoLocation lastLocation = null;
                for (GeoLocation location : routeLocations) {
                    if (lastLocation != null) {
                        totalDistanceM += location.distanceToM(lastLocation);
                    }
                    lastLocation = location;

                    RecordMesg recordMesg = new RecordMesg();
                    recordMesg.setTimestamp(new DateTime(0));
                    recordMesg.setPositionLat(angleToSemis(location.getLatDeg()));
                    recordMesg.setPositionLong(angleToSemis(location.getLonDeg()));
                    recordMesg.setDistance((float) totalDistanceM);
                    encoder.write(recordMesg);
                }
            }

            if (!coursePoints.isEmpty()) {
                // Course point distances are taken from each point's getDistanceM(), the distance
                // along the route, so they do not depend on the straight-line sum kept below.
                double totalDistanceM = 0;
                GeoLocation lastLocation = null;

                for (CoursePoint coursePoint : coursePoints) {
                    if (lastLocation != null) {
                        totalDistanceM += coursePoint.getLocation().distanceToM(lastLocation);
                    }
                    lastLocation = coursePoint.getLocation();

                    CoursePointMesg coursePointMesg = new CoursePointMesg();
                    coursePointMesg.setTimestamp(new DateTime(0));
                    coursePointMesg.setPositionLat(angleToSemis(coursePoint.getLocation().getLatDeg()));
                    coursePointMesg.setPositionLong(angleToSemis(coursePoint.getLocation().getLonDeg()));

                    coursePointMesg.setDistance((float) coursePoint.getDistanceM());
                    coursePointMesg.setType(fitTypeFromType(coursePoint.getType()));
                    // The name stays unset when coursePointName returns null, which happens for a
                    // non-roundabout point without a street name.
                    String coursePointName = coursePointName(coursePoint);
                    if (coursePointName != null) {
                        coursePointMesg.setName(coursePointName);
                    }
                    encoder.write(coursePointMesg);
                }
            }
        }

        // Closing finishes the FIT file, so it must come after the last write.
        encoder.close();
        return true;
    }

    /**
     * Roundabout kinds get "EXIT <exit>:<street>", so exit "2" and street "High St" give "EXIT
     * 2:High St". A missing part is formatted as the text "null". Other kinds return the street
     * name, which may be null.
     */
    @Nullable
    String coursePointName(@NonNull CoursePoint coursePoint) {
        CoursePoint.Type type = coursePoint.getType();
        if (type == CoursePoint.Type.ROUNDABOUT ||
                type == CoursePoint.Type.ROUNDABOUT_RIGHT ||
                type == CoursePoint.Type.ROUNDABOUT_LEFT) {
            String streetName = coursePoint.getStreetName();
            String exitName = coursePoint.getExitName();
            return String.format(Locale.getDefault(), "EXIT %s:%s", exitName, streetName);
        } else {
            return coursePoint.getStreetName();
        }
    }

    @Deprecated
    int angleToSemis(@NonNull Angle angle) {
        return angleToSemis(angle.asDegrees());
    }

    /**
     * Runs the degrees through Angle.fix180 and Angle.deg_to_semi and rounds to the nearest
     * integer, because FIT stores latitude and longitude as whole semicircles.
     */
    private int angleToSemis(double deg) {
        double semicircles = Angle.deg_to_semi(Angle.fix180(deg));
        return (int) Math.round(semicircles);
    }

    /**
     * DEPART, ARRIVE, WAY_POINT, OTHER and all three roundabout kinds become GENERIC, so the file
     * does not keep these distinctions. A roundabout exit survives only in the name from
     * coursePointName. The final return is reached only for a constant added without a case.
     */
    @SuppressWarnings("deprecation")
    @NonNull
    public static com.garmin.fit.CoursePoint fitTypeFromType(@NonNull CoursePoint.Type type) {

        switch (type) {

            case OTHER:
                return com.garmin.fit.CoursePoint.GENERIC;

            case DEPART:
                return com.garmin.fit.CoursePoint.GENERIC;
            case ARRIVE:
                return com.garmin.fit.CoursePoint.GENERIC;
            case WAY_POINT:
                return com.garmin.fit.CoursePoint.GENERIC;

            case RIGHT:
                return com.garmin.fit.CoursePoint.RIGHT;
            case LEFT:
                return com.garmin.fit.CoursePoint.LEFT;
            case CONTINUE:
                return com.garmin.fit.CoursePoint.STRAIGHT;

            case SLIGHT_RIGHT:
                return com.garmin.fit.CoursePoint.SLIGHT_RIGHT;
            case SLIGHT_LEFT:
                return com.garmin.fit.CoursePoint.SLIGHT_LEFT;

            case SHARP_RIGHT:
                return com.garmin.fit.CoursePoint.SHARP_RIGHT;
            case SHARP_LEFT:
                return com.garmin.fit.CoursePoint.SHARP_LEFT;

            case U_TURN:
                return com.garmin.fit.CoursePoint.U_TURN;

            case ROUNDABOUT:
                return com.garmin.fit.CoursePoint.GENERIC;
            case ROUNDABOUT_LEFT:
                return com.garmin.fit.CoursePoint.GENERIC;
            case ROUNDABOUT_RIGHT:
                return com.garmin.fit.CoursePoint.GENERIC;

            case WARNING:
                return com.garmin.fit.CoursePoint.DANGER;
            case SUMMIT:
                return com.garmin.fit.CoursePoint.SUMMIT;

            case VALLY:
                return com.garmin.fit.CoursePoint.VALLEY;
            case WATER:
                return com.garmin.fit.CoursePoint.WATER;

            case FOOD:
                return com.garmin.fit.CoursePoint.FOOD;
            case FIRST_AID:
                return com.garmin.fit.CoursePoint.FIRST_AID;

            case CLIMB_4TH_CAT:
                return com.garmin.fit.CoursePoint.FOURTH_CATEGORY;
            case CLIMB_3RD_CAT:
                return com.garmin.fit.CoursePoint.THIRD_CATEGORY;
            case CLIMB_2ND_CAT:
                return com.garmin.fit.CoursePoint.SECOND_CATEGORY;
            case CLIMB_1ST_CAT:
                return com.garmin.fit.CoursePoint.FIRST_CATEGORY;
            case CLIMB_HORS_CAT:
                return com.garmin.fit.CoursePoint.HORS_CATEGORY;

            case SPINT:
                return com.garmin.fit.CoursePoint.SPRINT;
        }

        return com.garmin.fit.CoursePoint.GENERIC;
    }
}
