/*
 * Wraps one segment effort JSON object and exposes its fields, such as timing, heart rate, power
 * and ranks, through typed getters. create returns null when the object has no id.
 * getStravaSegment wraps the nested segment object the same way.
 */
package com.ralrevio.support.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;

import org.json.JSONObject;

/**
 * Strava Segment Effort.
 */
public class StravaSegmentEffort extends StravaObject {

    private StravaSegmentEffort( @NonNull JSONObject jsonObject) throws MissingJsonObjectDataException {
        super(jsonObject);
        // Unlike StravaSegment, which checks with queryNumber, this constructor requires the id to
        // read as a long.
        if (queryLong("id") == null) throw new MissingJsonObjectDataException("id");
    }

    @Nullable
    public Long getActivityId() {
        return queryLong("activity:id");
    }

    @Nullable
    public Long getAthleteId() {
        return queryLong("athlete:id");
    }

    @Nullable
    public Double getCadenceAvgRpm() {
        return queryDouble("average_cadence");
    }

    @Nullable
    public Double getDistanceM() {
        return queryDouble("distance");
    }

    @Nullable
    public Integer getElapsedTimeSec() {
        return queryInt("elapsed_time");
    }

    @Nullable
    public Integer getEndIndex() {
        return queryInt("end_index");
    }

    @Nullable
    public Double getHeartrateAvgBpm() {
        return queryDouble("average_heartrate");
    }

    @Nullable
    public Double getHeartrateMaxBpm() {
        return queryDouble("max_heartrate");
    }

    public long getId() {
        return queryLong("id", 0);
    }

    @Nullable
    public Integer getKomRank() {
        return queryInt("kom_rank");
    }

    @Nullable
    public Integer getMovingTimeSec() {
        return queryInt("moving_time");
    }

    @Nullable
    public String getName() {
        return queryString("name");
    }

    @Nullable
    public Double getPowerAvgWatts() {
        return queryDouble("average_watts");
    }

    @Nullable
    public Integer getPrRank() {
        return queryInt("pr_rank");
    }

    @Nullable
    public Integer getStartIndex() {
        return queryInt("start_index");
    }

    @Nullable
    public TimeInstant getStartTime() {
        return queryTimeInstant("start_date");
    }

    @Nullable
    public StravaSegment getStravaSegment() {
        JSONObject jsonObject = queryJSONObject("segment");
        // Returns null both when there is no segment object and when that object has no id,
        // because StravaSegment.create also returns null in that case.
        return jsonObject != null ? StravaSegment.create(jsonObject) : null;
    }

    @Nullable
    public Boolean isHidden() {
        return queryBool("hidden");
    }

    //-----------------------------------------------------------------------------------------
    // STATIC

    @Nullable
    public static StravaSegmentEffort create( @NonNull JSONObject jsonObject) {
        try {
            return new StravaSegmentEffort(jsonObject);
        } catch (MissingJsonObjectDataException e) {
            // Unlike StravaSegment.create, nothing is written to the Logger; only the stack trace
            // is printed before returning null.
            e.printStackTrace();
            return null;
        }
    }

}
