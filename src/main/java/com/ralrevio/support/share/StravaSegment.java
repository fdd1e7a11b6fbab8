/*
 * Wraps one Strava segment JSON object and exposes its fields through typed getters over key paths
 * such as "map:polyline" or "athlete_pr_effort:id". Instances come only from create, which returns
 * null instead of throwing when the object has no numeric id. Many fields have both a nullable
 * getter and an overload that takes a default and reads the same key. The id is turned into a
 * string and also wrapped as a StdSegmentId tagged with the STRAVA provider.
 */
package com.ralrevio.support.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.segments.StdSegmentProviderType;

import org.json.JSONObject;

public class StravaSegment extends StravaObject {
    
    @NonNull
    private static final Logger L = new Logger("StravaSegment");
    
    /**
     * The id check makes id the one required key. Every other getter must cope with a missing
     * value.
     */
    private StravaSegment(@NonNull JSONObject jsonObject) throws MissingJsonObjectDataException {
        super(jsonObject);
        if (queryNumber("id") == null) throw new MissingJsonObjectDataException("id");
    }
    
    //-----------------------------------------------------------------------------------------
    // DATA
    
    @Nullable
    public String getActivityTypeStr() {
        return queryString("activity_type");
    }

    @Nullable
    public Double getAscentM() {
        return queryDouble("total_elevation_gain");
    }

    @Nullable
    public Integer getAthleteCount() {
        return queryInt("athlete_count");
    }

    @Nullable
    public String getCity() {
        return queryString("city");
    }

    @Nullable
    public Integer getClimbCat() {
        return queryInt("climb_category");
    }

    /**
     * Reads the same key as getClimbCat but takes a default and returns a primitive. The other
     * getter pairs below follow the same pattern.
     */
    public int getClimbCategory(int defaultValue) {
        return queryInt("climb_category", defaultValue);
    }

    @Nullable
    public String getCountry() {
        return queryString("country");
    }

    @Nullable
    public TimeInstant getCreatedAt() {
        return queryTimeInstant("created_at");
    }

    @Nullable
    public Double getDistanceM() {
        return queryDouble("distance");
    }

    public double getDistanceM(double defaultValue) {
        return queryDouble("distance", defaultValue);
    }

    @Nullable
    public Integer getEffortCount() {
        return queryInt("effort_count");
    }

    public double getElevationMaxM(double defaultValue) {
        return queryDouble("elevation_high", defaultValue);
    }

    @Nullable
    public Double getElevationMaxM() {
        return queryDouble("elevation_high");
    }

    @Nullable
    public Double getElevationMinM() {
        return queryDouble("elevation_low");
    }

    public double getElevationMinM(double defaultValue) {
        return queryDouble("elevation_low", defaultValue);
    }

    public double getEndLatDeg(double defaultValue) {
        // Coordinates are read from the end_latlng entry by position: 0 for latitude and 1 for
        // longitude. start_latlng below uses the same layout.
        return queryDouble("end_latlng:0", defaultValue);
    }

    @Nullable
    public Double getEndLatDeg() {
        return queryDouble("end_latlng:0");
    }

    public double getEndLonDeg(double defaultValue) {
        return queryDouble("end_latlng:1", defaultValue);
    }

    @Nullable
    public Double getEndLonDeg() {
        return queryDouble("end_latlng:1");
    }

    public double getGradeAvgPercent(double defaultValue) {
        return queryDouble("average_grade", defaultValue);
    }

    @Nullable
    public Double getGradeMaxPercent() {
        return queryDouble("maximum_grade");
    }

    public double getGradeMaxPercent(double defaultValue) {
        return queryDouble("maximum_grade", defaultValue);
    }

    @NonNull
    public String getId() {
        // String concatenation turns the numeric id into text. For example, 229781 becomes
        // "229781".
        return "" + queryLong("id", 0);
    }

    @Nullable
    public Long getMapId() {
        return queryLong("map:id");
    }

    @Nullable
    public String getMapPolyline() {
        return queryString("map:polyline");
    }

    @NonNull
    public String getMapPolyline(@NonNull String defaultValue) {
        return queryString("map:polyline", defaultValue);
    }

    @Nullable
    public String getName() {
        return queryString("name");
    }

    @NonNull
    public String getName(@NonNull String defaultValue) {
        return queryString("name", defaultValue);
    }

    public double getPrEffortDistance(double defaultValue) {
        return queryDouble("athlete_pr_effort:distance", defaultValue);
    }

    public int getPrEffortElapsedTime(int defaultValue) {
        return queryInt("athlete_pr_effort:elapsed_time", defaultValue);
    }

    @Nullable
    public String getPrEffortId() {
        // Returns null, not the text "null", when the effort id is missing. This differs from
        // getId, which always yields text.
        Long id = queryLong("athlete_pr_effort:id");
        return id != null ? "" + id : null;
    }

    @NonNull
    public String getPrEffortStartDate(@NonNull String defaultValue) {
        return queryString("athlete_pr_effort:start_date", defaultValue);
    }

    @NonNull
    public String getPrEffortStartDateLocal(@NonNull String defaultValue) {
        return queryString("athlete_pr_effort:start_date_local", defaultValue);
    }

    public int getPrEffortTimeSec(int defaultValue) {
        // Tries three keys in order and returns the first one present. For example, with no
        // pr_time but an athlete_segment_stats:pr_elapsed_time of 312, the result is 312 even if
        // athlete_pr_effort lists a different elapsed time.
        Integer prTime = queryInt("pr_time");
        if (prTime != null) return prTime;

        Integer prelapsedTime = queryInt("athlete_segment_stats:pr_elapsed_time");
        if (prelapsedTime != null) return prelapsedTime;

        Integer elapsed_time = queryInt("athlete_pr_effort:elapsed_time");
        if (elapsed_time != null) return elapsed_time;

        return defaultValue;
    }

    @NonNull
    public StdSegmentId getSegmentId() {
        // Builds the same value as getStdSegmentId by tagging the string id with the STRAVA
        // provider.
        return new StdSegmentId(StdSegmentProviderType.STRAVA, "" + getId());
    }

    @NonNull
    public String getStarredDate(@NonNull String defaultValue) {
        return queryString("starred_date", defaultValue);
    }

    public double getStartLatDeg(double defaultValue) {
        return queryDouble("start_latlng:0", defaultValue);
    }

    @Nullable
    public Double getStartLatDeg() {
        return queryDouble("start_latlng:0");
    }

    public double getStartLonDeg(double defaultValue) {
        return queryDouble("start_latlng:1", defaultValue);
    }

    @Nullable
    public Double getStartLonDeg() {
        return queryDouble("start_latlng:1");
    }
    
    @Nullable
    public String getState() {
        return queryString("state");
    }

    @NonNull
    public StdSegmentId getStdSegmentId() {
        return new StdSegmentId(StdSegmentProviderType.STRAVA, "" + getId());
    }

    @Nullable
    public TimeInstant getUpdatedAt() {
        return queryTimeInstant("updated_at");
    }

    @Nullable
    public Boolean isHazardous() {
        return queryBool("hazardous");
    }

    public boolean isPrEffortKom() {
        // A missing flag reads as false, so callers cannot tell absent data from a PR effort that
        // is not a KOM.
        return queryBool("athlete_pr_effort:is_kom", false);
    }

    @Nullable
    public Boolean isPrivate() {
        return queryBool("private");
    }

    public boolean isRide() {
        String activityTypeStr = getActivityTypeStr();
        // Exact, case-sensitive match, so a missing type or "ride" gives false.
        return activityTypeStr != null && activityTypeStr.equals("Ride");
    }

    public boolean isRun() {
        String activityTypeStr = getActivityTypeStr();
        return activityTypeStr != null && activityTypeStr.equals("Run");
    }

    @Nullable
    public Boolean isStarred() {
        return queryBool("starred");
    }
    
    //-----------------------------------------------------------------------------------------
    // TO JSON

    @NonNull
    @Override
    public String toString() {
        // Shows only the id, for example "StravaSegment [229781]".
        return "StravaSegment [" + getId() + "]";
    }
    
    //-----------------------------------------------------------------------------------------
    // STATIC

    @Nullable
    public static StravaSegment create(@NonNull JSONObject jsonObject) {
        try {
            // Logs the error and returns null when the id is missing, so callers must check for
            // null instead of catching an exception.
            return new StravaSegment(jsonObject);
        } catch (MissingJsonObjectDataException e) {
            L.e("create MissingJsonObjectDataException", e);
            e.printStackTrace();
            return null;
        }
    }
    
}
