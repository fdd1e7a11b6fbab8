package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Field;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdworkout.StdSample;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every instantaneous data type datapoint relating to a specific workout is saved in
 * a GoogleFitInstDataSet object. There can be several DataSets for each data point type.
 */
class GoogleFitInstDataSet {
    @NonNull
    private static final Logger L = new Logger("GoogleFitInstDataSet");

    /** The datasets of the individual data point type. */
    @NonNull
    private final List<DataSet> mDataSetList = new ArrayList<>();
    /**
     * Kept so that further data sets of this type can be built once the current one holds 1000
     * points.
     */
    @NonNull
    private final Context mContext;
    /** name of the fitness activity */
    @NonNull
    private final String mFitnessActivity;
    /** The base DataSet of the individual data point type. */
    @NonNull
    private final DataSet mBaseDataSet;
    /**
     * The north-east corner of the location bounding box.
     * Fields mHighLat and mHighLon represent the bounds of the region.
     */
    private float mHighLat = 0;
    private float mHighLon = 0;
    /**
     * The south-west corner of the location bounding box.
     * Fields mLowLat and mLowLon represent the bounds of the region.
     */
    private float mLowLat = 0;
    private float mLowLon = 0;
    /** The last floating point value to be added. */
    private float mLastFVal = 0;
    /** The last integer value to be added. */
    private int mLastIVal = 0;
    /** Number of datapoints of this type. */
    private int mDataPointCount;

    /**
     * The base data set is entry 0, so the list is never empty and takes the first 1000 points.
     * After each call the list holds mDataPointCount / 1000 + 1 data sets.
     */
    public GoogleFitInstDataSet(@NonNull DataSet baseDataSet, @NonNull Context context, @NonNull String fitnessActivity) {
        mBaseDataSet = baseDataSet;
        mDataSetList.add(mBaseDataSet);
        mDataPointCount = 0;
        mContext = context;
        mFitnessActivity = fitnessActivity;
    }

    /**
     * Add a datapoint for the given data type, using the data in stdSample.
     *
     * Activity segment points carry the fitness activity while the sample is active, and "still" otherwise.
     * Location points carry latitude, longitude, horizontal accuracy (at least 60) and altitude,
     * and extend the location bounds when latitude and longitude are nonzero.
     * Other points carry the difference between the current and the previous value for delta types,
     * or the current value otherwise; negative values are set to 0.
     * A new dataset is started every 1000 datapoints.
     *
     * @param stdSample  The StdSample for which the parameters of the datapoint will be taken from.
     * @param googleFitInstDataType The GoogleFitInstDataType associated with the datapoint to be added.
     */
    public void addDataPoint(@NonNull StdSample stdSample, @NonNull GoogleFitInstDataType googleFitInstDataType) {
        // A location sample needs both latitude and longitude. If either is missing, the sample is
        // logged and dropped without a point being added or the count changing.
        boolean StdSampleOkay = true;
        if (googleFitInstDataType.isLocation()) {

            if (stdSample.getValue(googleFitInstDataType.getLatType()) == null ||
                    stdSample.getValue(googleFitInstDataType.getLonType()) == null) {
                StdSampleOkay = false;
            }
        }
        if (!StdSampleOkay) {
            L.e("addDataPoint StdSample is not OK", googleFitInstDataType);
            return;
        }

        long timeMS = stdSample.getTimeMs();
        Double value;

        DataPoint dataPoint;

        // Points are always created from the base data set, even when added to a later one. Later
        // sets come from the same type, so they share its data source settings.
        dataPoint = mBaseDataSet.createDataPoint();
        if (googleFitInstDataType.isActivitySegment()) {
            L.v("addDataPoint active segment", googleFitInstDataType);
            //The first point starts and ends at the same time, later ones span the previous second.
            long startTime = (mDataPointCount == 0) ? timeMS : timeMS-1000;
            String activityType = (stdSample.isActive()) ? mFitnessActivity : "still";
            dataPoint.setTimeInterval(startTime, timeMS, TimeUnit.MILLISECONDS);
            dataPoint.setTimestamp(timeMS, TimeUnit.MILLISECONDS);
            dataPoint.getValue(googleFitInstDataType.getDataField()).setActivity(activityType);

        } else {
            // A missing reading counts as 0.0. For location types this is the latitude, since
            // getStdDataType returns a latitude type.
            value = stdSample.getValue(googleFitInstDataType.getStdDataType(), 0.0);
            int lastIVal = 0;
            float lastFVal = 0;
            // Only DISTANCE is a delta type, so every other type subtracts 0 and records its
            // current value. For distance, a previous 120.0 and a current 125.5 give a point value
            // of 5.5.
            if (googleFitInstDataType.isDelta()) {
                lastFVal = mLastFVal;
                lastIVal = mLastIVal;
            }

            //Distance and location points span the second before the sample.
            if (googleFitInstDataType.isDistance() | googleFitInstDataType.isLocation()) {
                dataPoint.setTimeInterval(timeMS - 1000, timeMS, TimeUnit.MILLISECONDS);
            } else {
                dataPoint.setTimestamp(timeMS, TimeUnit.MILLISECONDS);
            }

            //Float data types are scaled by the type's multiplier.
            //Integer data types get the difference
            //between the previous and current reading.
            if (googleFitInstDataType.isFloat()) {

                // The scaled value is stored before the subtraction, so the next delta is taken
                // against this sample. With a multiplier of 60, a reading of 2.5 becomes 150.
                mLastFVal = value.floatValue()*googleFitInstDataType.getMultiplier();
                float difference = mLastFVal - lastFVal;
                if (googleFitInstDataType.isLocation()) {
                    float longitude = stdSample.getValue(googleFitInstDataType.getLonType()).floatValue();
                    float horizontalAccuracy = (float) stdSample.getValue(googleFitInstDataType.getHorAccType(), (double) 0);
                    float altitude = (float) stdSample.getValue(googleFitInstDataType.getElevType(), (double) 0);

                    //Floor the horizontal accuracy at 60
                    horizontalAccuracy = (horizontalAccuracy < 60) ? 60 : horizontalAccuracy;
                    // For location types lastFVal is 0, so difference here is the latitude itself.
                    dataPoint.getValue(Field.FIELD_LATITUDE).setFloat(difference);
                    dataPoint.getValue(Field.FIELD_LONGITUDE).setFloat(longitude);
                    dataPoint.getValue(Field.FIELD_ACCURACY).setFloat(horizontalAccuracy);
                    dataPoint.getValue(Field.FIELD_ALTITUDE).setFloat(altitude);
                    // Samples with a zero latitude or longitude are left out of the bounds.
                    // mLowLat equal to 0 marks the bounds as unset, and hasBounds relies on this.
                    if (difference != 0) {
                        if (longitude != 0) {
                            if (mLowLat == 0) {

                                //If bound high and low numbers are zero,
                                // then this is the first nonzero location sample,
                                // and this sample is valid for all four values.
                                mLowLat = difference;
                                mHighLat = difference;
                                mLowLon = longitude;
                                mHighLon = longitude;
                            } else {
                                mLowLat = (difference < mLowLat) ? difference : mLowLat;
                                mHighLat = (difference > mHighLat) ? difference : mHighLat;
                                mLowLon = (longitude < mLowLon) ? longitude : mLowLon;
                                mHighLon = (longitude > mHighLon) ? longitude : mHighLon;
                            }
                        }
                    }
                } else {

                    //Negative values are set to zero.
                    difference = (difference < 0) ? 0 : difference;
                    dataPoint.getValue(googleFitInstDataType.getDataField()).setFloat(difference);
                }

            } else {
                mLastIVal = value.intValue();
                int difference = mLastIVal - lastIVal;
                if (difference < 0) {

                    //Negative values are set to zero.
                    difference = 0;
                }

                dataPoint.getValue(googleFitInstDataType.getDataField()).setInt(difference);
                L.v("addDataPoint intValue to be added to datapoint", difference);
            }
        }
        // Points go into data set mDataPointCount / 1000, rounded down. For example, at count 1499
        // the point goes into index 1. That index exists because a set is appended each time the
        // count reaches a multiple of 1000.
        mDataSetList.get((int) Math.floor(mDataPointCount / 1e3)).add(dataPoint);
        mDataPointCount++;

        // Appending right after the 1000th point keeps the next index valid. If no further points
        // arrive, the new set stays empty and getDataSets leaves it out.
        if (mDataPointCount % 1000 == 0) {
            //Start a new dataset every 1000 data points.
            mDataSetList.add(googleFitInstDataType.createAdditionalDataSet(mContext));
        }
        L.v("addDataPoint mDataPointCount", mDataPointCount);
    }

    /**
     * Get the datasets.
     *
     * @return List of datasets.
     */
    @NonNull
    public List<DataSet> getDataSets() {

        //Skip datasets without data points.
        List<DataSet> dataSetList = new ArrayList<>();
        // Insertion order is kept, so points stay in time order across the returned data sets.
        for (DataSet dataSet : mDataSetList) {
            if (!dataSet.isEmpty()) {
                dataSetList.add(dataSet);
            }
        }
        return dataSetList;
    }

    /**
     * Get the high location latitude bound.
     *
     * @return The north location latitude bound.
     */
    public float getHighLat() {
        return mHighLat;
    }

    /**
     * Get the high location longitude bound.
     *
     * @return The east location longitude bound.
     */
    public float getHighLon() {
        return mHighLon;
    }

    /**
     * Get the low location latitude bound.
     *
     * @return The south location latitude bound.
     */
    public float getLowLat() {
        return mLowLat;
    }

    /**
     * Get the low location longitude bound.
     *
     * @return The west location longitude bound.
     */
    public float getLowLon() {
        return mLowLon;
    }

    /**
     * Check if this dataset has location bounds.
     *
     * @return true if the location bounds are available.
     */
    public boolean hasBounds() {
        // Bounds count as set once a sample with nonzero latitude and longitude has been added.
        return (mLowLat != 0);
    }

}
