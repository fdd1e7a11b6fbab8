package com.ralrevio.support.routes.model.gpx;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.util.Array;
import com.ralrevio.support.routes.model.CoursePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the tracks and course points of a GPX file.
 */
public class Gpx {

    private final @NonNull List<Track> mTracks;

    private final @NonNull List<CoursePoint> mCoursePoints;

    private final @Nullable String mName;

    /**
     * Stores the given lists as is, without copying, so later changes the caller makes to them
     * show through the getters.
     */
    public Gpx(@Nullable String name, @NonNull List<Track> tracks, @NonNull List<CoursePoint> coursePoints) {
        mName = name;
        mTracks = tracks;
        mCoursePoints = coursePoints;
    }

    public @NonNull List<Track> getTracks() {
        // Returns a new list on every call, so callers cannot add or remove tracks held by this
        // object.
        return new ArrayList<>(mTracks);
    }

    public @NonNull List<CoursePoint> getCoursePoints() {
        return new ArrayList<>(mCoursePoints);
    }

    public @Nullable String getName() {
        return mName;
    }

    /**
     * A TrackPoint represent a place along the track.
     */
    public static class TrackPoint {

        private final double mLatitude; // in degrees

        private final double mLongitude; // in degrees

        private final @Nullable Double mElevation; // A null can legitimately be provided here by the GPX data.

        public @Nullable Double getElevation() {
            return mElevation;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        /**
         * Elevation is null when the point had no usable ele element.
         */
        public TrackPoint(double lat, double lon, @Nullable Double elevation) {
            mLatitude = lat;
            mLongitude = lon;
            mElevation = elevation;
        }

    }

    /**
     * This is a list of track points.
     */
    public static class TrackSegment {

        private final @NonNull List<TrackPoint> mTrackPoints;

        /**
         * Keeps the caller's list as is; a route produces one segment holding all of its points.
         */
        public TrackSegment(@NonNull List<TrackPoint> trackPoints) {
            mTrackPoints = trackPoints;
        }

        /**
         * @return Returns a copy of the points for this segment.
         */
        public @NonNull List<TrackPoint> getTrackPoints() {
            return new Array<>(mTrackPoints);
        }

    }

    /**
     * A Track represents a GPX Track - a named list of {@link Gpx.TrackSegment}
     */
    public static class Track {

        private final @NonNull List<TrackSegment> mSegments;

        private final @NonNull String mName;

        /**
         * The name is never null but may be empty when the GPX element had no name.
         */
        public Track(@NonNull String name, @NonNull List<TrackSegment> segments) {
            mSegments = segments;
            mName = name;
        }

        public @NonNull List<TrackSegment> getSegments() {
            return new Array<>(mSegments);
        }

        public @NonNull String getName() {
            return mName;
        }
    }

}
