/*
 * Describes each aggregated Google Fit measure and how to build and read it.
 * createGoogleFitDataSet joins the private getDataType and getStreamName into a raw DataSource,
 * then wraps an empty DataSet for it in GoogleFitAggrDataSet. The getters give the value Field, a
 * scale factor, and the Crux types and averaging mode used for averages and for min/max. Every
 * switch except hasInstPartner logs an assert and returns a fallback for an unhandled constant.
 * Each constant also holds a settable link to an instantaneous type, which is null until
 * setAssocInstDataType is called.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

enum GoogleFitAggrDataType {
    CALORIES_EXPENDED,

    DISTANCE_SUMMARY,

    HEART_RATE_SUMMARY,

    LOCATION_BOUND_BOX,

    POWER_SUMMARY,

    SPEED_SUMMARY;

    /**
     * Filled once from values(), which builds a new array on every call, so callers can loop over
     * the constants without that copy.
     */
    @NonNull
    public static GoogleFitAggrDataType[] VALUES = values();

    /**
     * Enum constants are singletons, so whatever is set here is seen by all code that uses the
     * constant.
     */
    private @Nullable
    GoogleFitInstDataType assocInstDataType;

    @NonNull
    public
    GoogleFitAggrDataSet createGoogleFitDataSet(@NonNull Context context) {
        // The source is tagged with the package of the given context and typed TYPE_RAW, so the
        // returned wrapper starts with no points.
        DataSource ds = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(getDataType())
                .setStreamName(getStreamName())
                .setType(DataSource.TYPE_RAW).build();
        DataSet dataSet = DataSet.create(ds);
        return new GoogleFitAggrDataSet(dataSet);
    }

    public @Nullable
    GoogleFitInstDataType getAssocInstDataType() {
        return assocInstDataType;
    }

    public void setAssocInstDataType(@NonNull GoogleFitInstDataType assocInstDataType) {
        this.assocInstDataType = assocInstDataType;
    }

    /**
     * Calories and distance use ACCUM, heart rate, power and speed use ACCUM_OVER_TIME, and the
     * bounding box keeps only the LAST value.
     */
    @NonNull
    public CruxAvgType getAverageType() {
        switch (this) {
            case CALORIES_EXPENDED:
                return CruxAvgType.ACCUM;

            case DISTANCE_SUMMARY:
                return CruxAvgType.ACCUM;

            case HEART_RATE_SUMMARY:
                return CruxAvgType.ACCUM_OVER_TIME;

            case LOCATION_BOUND_BOX:
                return CruxAvgType.LAST;

            case POWER_SUMMARY:
                return CruxAvgType.ACCUM_OVER_TIME;
            case SPEED_SUMMARY:
                return CruxAvgType.ACCUM_OVER_TIME;
            default:
                Logger.assert_(name());
                return CruxAvgType.AVG;
        }
    }

    /**
     * Differs from getMinMaxStdDataType for three constants: heart rate gives HEART_BEATS here but
     * HEARTRATE there, power gives WORK_BIKE instead of POWER, and speed gives DISTANCE instead of
     * SPEED.
     */
    @NonNull
    public CruxDataType getAvgStdDataType() {
        switch (this) {
            case CALORIES_EXPENDED:
                return CruxDataType.CALORIES;

            case DISTANCE_SUMMARY:
                return CruxDataType.DISTANCE;

            case HEART_RATE_SUMMARY:
                return CruxDataType.HEART_BEATS;

            case LOCATION_BOUND_BOX:
                return CruxDataType.LAT;

            case POWER_SUMMARY:
                return CruxDataType.WORK_BIKE;

            case SPEED_SUMMARY:
                return CruxDataType.DISTANCE;

            default:
                Logger.assert_(name());
                return CruxDataType.DISTANCE;
        }
    }

    /**
     * The bounding box gives only FIELD_LOW_LATITUDE, so one corner of the box is read, which
     * matches LAT from both Crux type getters.
     */
    @NonNull
    public Field getDataField() {
        switch (this) {
            case CALORIES_EXPENDED:
                return Field.FIELD_CALORIES;

            case DISTANCE_SUMMARY:
                return Field.FIELD_DISTANCE;

            case HEART_RATE_SUMMARY:
                return Field.FIELD_BPM;

            case LOCATION_BOUND_BOX:
                return Field.FIELD_LOW_LATITUDE;

            case POWER_SUMMARY:
                return Field.FIELD_WATTS;

            case SPEED_SUMMARY:
                return Field.FIELD_SPEED;
            default:
                Logger.assert_(name());
                return Field.FIELD_SPEED;
        }
    }

    /**
     * The Crux type used for the extreme values of each measure, which for rates is the rate
     * itself rather than its accumulated form.
     */
    @NonNull
    public CruxDataType getMinMaxStdDataType() {
        switch (this) {
            case CALORIES_EXPENDED:
                return CruxDataType.CALORIES;

            case DISTANCE_SUMMARY:
                return CruxDataType.DISTANCE;

            case HEART_RATE_SUMMARY:
                return CruxDataType.HEARTRATE;

            case LOCATION_BOUND_BOX:
                return CruxDataType.LAT;

            case POWER_SUMMARY:
                return CruxDataType.POWER;

            case SPEED_SUMMARY:
                return CruxDataType.SPEED;

            default:
                Logger.assert_(name());
                return CruxDataType.DISTANCE;
        }
    }

    /**
     * The factor applied to the field value. Speed uses 3.6, so 5 m/s becomes 18 km/h. Heart rate
     * uses 60, so a value of 2.5 becomes 150.
     */
    public float getMultiplier() {
        switch (this) {
            case CALORIES_EXPENDED:
                return 1f;

            case DISTANCE_SUMMARY:
                return 1f;
            case HEART_RATE_SUMMARY:
                return 60f;
            case LOCATION_BOUND_BOX:
                return 1f;

            case POWER_SUMMARY:
                return 1f;
            case SPEED_SUMMARY:
                return 3.6f;

            default:
                Logger.assert_(name());
                return 1f;
        }
    }

    /**
     * Only CALORIES_EXPENDED returns false. This switch has no assert, so every other constant,
     * and any constant added later, returns true.
     */
    public boolean hasInstPartner() {
        switch (this) {
            case CALORIES_EXPENDED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Calories and distance use the plain TYPE_ data types, while the other four constants use the
     * AGGREGATE_ summary types.
     */
    @NonNull
    private DataType getDataType() {
        switch (this) {
            case CALORIES_EXPENDED:
                return DataType.TYPE_CALORIES_EXPENDED;

            case DISTANCE_SUMMARY:
                return DataType.TYPE_DISTANCE_DELTA;

            case HEART_RATE_SUMMARY:
                return DataType.AGGREGATE_HEART_RATE_SUMMARY;

            case LOCATION_BOUND_BOX:
                return DataType.AGGREGATE_LOCATION_BOUNDING_BOX;

            case POWER_SUMMARY:
                return DataType.AGGREGATE_POWER_SUMMARY;

            case SPEED_SUMMARY:
                return DataType.AGGREGATE_SPEED_SUMMARY;

            default:
                Logger.assert_(name());
                return DataType.TYPE_DISTANCE_DELTA;
        }
    }

    /**
     * These labels are passed to setStreamName when the DataSource is built. The fallback
     * "Nothing" is returned only after the assert.
     */
    @NonNull
    private String getStreamName() {
        switch (this) {
            case CALORIES_EXPENDED:
                return "Calories Expended";

            case DISTANCE_SUMMARY:
                return "Distance Summary";

            case HEART_RATE_SUMMARY:
                return "HeartRate Summary";

            case LOCATION_BOUND_BOX:
                return "Location Bounding Box";

            case POWER_SUMMARY:
                return "Power Summary";

            case SPEED_SUMMARY:
                return "Speed Summary";

            default:
                Logger.assert_(name());
                return "Nothing";
        }
    }
}
