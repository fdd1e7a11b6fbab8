package com.ralrevio.support.routes;

import android.support.annotation.NonNull;

import com.ralrevio.support.routes.model.CoursePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a directions result: an encoded polyline, its course points and a total distance. The
 * constructor copies the given points into its own list. getCoursePoints returns that internal
 * list itself, so changes made through it alter this object.
 */
public class StdMapBoxDirectionsRsp {
    
    private final @NonNull String mPolyline;
    
    private final double mTotalDistance;

    private final @NonNull List<CoursePoint> mCoursePoints = new ArrayList<>();

    public StdMapBoxDirectionsRsp(@NonNull String polyline, 
                                  @NonNull List<CoursePoint> coursePoints, 
                                  double totalDistance) {
        mPolyline = polyline;
        mCoursePoints.addAll(coursePoints);
        mTotalDistance = totalDistance;
    }

    public @NonNull List<CoursePoint> getCoursePoints() {
        return mCoursePoints;
    }

    public @NonNull String getPolyline() {
        return mPolyline;
    }

    public double getTotalDistance() {
        return mTotalDistance;
    }
}
