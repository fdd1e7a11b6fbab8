/*
 * Collects workout-wide summary data points into a Google Fit DataSet supplied by the caller. Each
 * addAggregateDataPoint call covers the span from the workout's start time to start plus total
 * duration. It fills fields by data type: a scaled single value for calories and distance, the
 * corners of a location bounding box, or scaled average, maximum and minimum for heart rate, power
 * and speed. getDataSet hands the set back only once it holds at least one point.
 */
package com.ralrevio.support.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Field;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdWorkout;

import java.util.concurrent.TimeUnit;

/**
 * Builds aggregate data points from a workout and adds them to the base DataSet.
 */

class GoogleFitAggrDataSet {

    @NonNull
    private final static Logger L = new Logger("GoogleFitAggrDataSet");

    /**
     * Points are added to this object in place, so the caller's own reference to the DataSet sees
     * them as well.
     */
    @NonNull
    private DataSet mBaseDataSet;

    public GoogleFitAggrDataSet(@NonNull DataSet baseDataSet) {
        mBaseDataSet = baseDataSet;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public void addAggregateDataPoint(
            @NonNull StdWorkout stdWorkout,
            @NonNull GoogleFitAggrDataType dataType,
            @Nullable GoogleFitInstDataSet geoData) {

        L.i("addAggregateDataPoint");
        L.v("GoogleFitAggrDataType = ", dataType.toString());

        boolean dataOK = true;

        // A bounding box needs geo data that has bounds; without them nothing is added and the
        // call returns quietly. Other types ignore geoData.
        if (dataType == GoogleFitAggrDataType.LOCATION_BOUND_BOX) {
            if (geoData == null || !geoData.hasBounds()) {
                dataOK = false;
            }
        }

        if (dataOK) {
            L.i("data is OK");
            // Scales the calorie, distance and summary values before they are stored; location
            // values are not scaled. With a multiplier of 2, an average of 12.5 is stored as 25.
            float multiplier = dataType.getMultiplier();
            L.v("data type multipler = ", multiplier);

            StdPeriod workoutPeriod = stdWorkout.getStdPeriodWorkout();
            DataPoint dataPoint = mBaseDataSet.createDataPoint();
            // Every point spans the whole workout: a start of 1,000,000 ms and a duration of
            // 3,600,000 ms give an interval from 1,000,000 to 4,600,000 ms.
            dataPoint.setTimeInterval(stdWorkout.getStartTimeMs(), stdWorkout.getStartTimeMs() + workoutPeriod.getTotalDurationMs(), TimeUnit.MILLISECONDS);

            switch (dataType) {

                case CALORIES_EXPENDED:
                case DISTANCE_SUMMARY:
                    float sumValue = (float) workoutPeriod.getValue(dataType.getAvgStdDataType(), dataType.getAverageType(), 0.);
                    dataPoint.getValue(dataType.getDataField()).setFloat(sumValue * multiplier);
                    L.v("Calories / Distance value = ", sumValue);
                    break;

                case LOCATION_BOUND_BOX:
                    // Time interval for location is the same as the workout interval
                    dataPoint.getValue(Field.FIELD_LOW_LATITUDE).setFloat(geoData.getLowLat());
                    dataPoint.getValue(Field.FIELD_LOW_LONGITUDE).setFloat(geoData.getLowLon());
                    dataPoint.getValue(Field.FIELD_HIGH_LATITUDE).setFloat(geoData.getHighLat());
                    dataPoint.getValue(Field.FIELD_HIGH_LONGITUDE).setFloat(geoData.getHighLon());
                    L.v("Low Latitiude = ", geoData.getLowLat());
                    L.v("Low Longitude = ", geoData.getLowLon());
                    L.v("High Latitude = ", geoData.getHighLat());
                    L.v("High Longitude = ", geoData.getHighLon());
                    break;

                case HEART_RATE_SUMMARY:
                case POWER_SUMMARY:
                case SPEED_SUMMARY:

                    float avgValue = (float) workoutPeriod.getValue(dataType.getAvgStdDataType(), dataType.getAverageType(), 0.);
                    // Max and min read a different data type from the average, each with the fixed
                    // MAX or MIN averaging mode.
                    float maxValue = (float) workoutPeriod.getValue(dataType.getMinMaxStdDataType(), CruxAvgType.MAX, 0.);
                    float minValue = (float) workoutPeriod.getValue(dataType.getMinMaxStdDataType(), CruxAvgType.MIN, 0.);

                    dataPoint.getValue(Field.FIELD_AVERAGE).setFloat(avgValue * multiplier);
                    dataPoint.getValue(Field.FIELD_MAX).setFloat(maxValue * multiplier);
                    dataPoint.getValue(Field.FIELD_MIN).setFloat(minValue * multiplier);

                    L.v("Average Value = ", avgValue);
                    L.v("Maximum Value = ", maxValue);
                    L.v("Minimum Value = ", minValue);
                    break;

                // Types not listed here still get a point carrying only the time interval, because
                // the add below runs for them too.
                default:
                    break;
            }

            mBaseDataSet.add(dataPoint);
        }
    }

    @Nullable
    public DataSet getDataSet() {
        // Returns null, not an empty set, while no point has been added.
        return (mBaseDataSet.isEmpty()) ? null : mBaseDataSet;
    }
}
