/*
 * Represents one leaderboard row as a read-only view over its JSON object. Construction rejects
 * rows that lack effort_id or athlete_id, and the other getters read fields on demand through the
 * StravaObject query helpers. Nullable getters return null for absent fields, while the overloads
 * that take a default return that value instead. create turns a rejected row into null, which
 * StravaLeaderBoard uses to skip the row.
 */
package com.ralrevio.support.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.JsonObject;

import org.json.JSONObject;

public class StravaLeaderBoardEntry extends StravaObject {

    protected StravaLeaderBoardEntry(@NonNull JSONObject json) throws JsonObject.MissingJsonObjectDataException {
        super(json);

        // These two ids are the only required fields. Without them the lookup by athlete id and
        // the effort id string could not be built from real values.
        if (queryLong("effort_id") == null)
            throw new JsonObject.MissingJsonObjectDataException("effort_id");
        if (queryLong("athlete_id") == null)
            throw new JsonObject.MissingJsonObjectDataException("athlete_id");

    }

    @Nullable
    public Long getActivityId() {
        return queryLong("activity_id");
    }

    @Nullable
    public String getAthleteGender() {
        return queryString("athlete_gender");
    }

    @Nullable
    public Double getAthleteHR() {
        return queryDouble("average_hr");
    }

    public long getAthleteId(int notFoundDefault) {
        // The int default is widened to long, so a missing id with default -1 returns -1L.
        return queryLong("athlete_id", notFoundDefault);
    }

    public @NonNull String getAthleteId() {
        // Converts the id to a decimal string for comparison with string ids, for example 42
        // becomes "42". The constructor requires athlete_id, so the 0 default only applies if it
        // cannot be read here.
        return "" + queryLong("athlete_id", 0);
    }

    @Nullable
    public String getAthleteName() {
        return queryString("athlete_name");
    }

    public @NonNull String getAthleteName(@NonNull String notFoundDefault) {
        return queryString("athlete_name", notFoundDefault);    }

    @Nullable
    public String getAthleteProfile() {
        return queryString("athlete_profile");
    }

    @Nullable
    public Integer getAverageWatts() {
        return queryInt("average_watts");
    }

    @Nullable
    public Double getDistance() {
        return queryDouble("distance");
    }

    public @NonNull String getEffortId() {
        return "" + queryLong("effort_id", 0);
    }

    @Nullable
    public Integer getElapsedTime() {
        return queryInt("elapsed_time");
    }
    
    /**
     * Reads the same "elapsed_time" field as getElapsedTime but returns notFoundDefault instead of
     * null when it is absent.
     */
    public int getEffortTimeSec(int notFoundDefault) {
         return queryInt("elapsed_time", notFoundDefault);
    }

    @Nullable
    public Integer getMovingTime() {
        return queryInt("moving_time");
    }

    @Nullable
    public Integer getNeighborhoodIndex() {
        return queryInt("neighborhood_index");
    }

    @Nullable
    public Integer getRank() {
        return queryInt("rank");
    }

    @Nullable
    public TimeInstant getStartTime() {
        return queryTimeInstant("start_date");
    }

    public static @Nullable StravaLeaderBoardEntry create(@NonNull JSONObject json) {
        // Returns null instead of throwing when a required id is missing, which lets callers drop
        // the row.
        StravaLeaderBoardEntry entry = null;
        try {
            entry = new StravaLeaderBoardEntry(json);
        } catch (JsonObject.MissingJsonObjectDataException e) {
            e.printStackTrace();
        }
        return entry;
    }

    @Override
    public @NonNull String toString() {
        return "StravaLeaderBoardEntry [" + getAthleteId() + " " + getAthleteName() + " rank=" + getRank() + "]";
    }
}
