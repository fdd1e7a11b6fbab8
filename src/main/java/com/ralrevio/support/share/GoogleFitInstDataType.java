package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;

/**
 * Every switch below lists each constant. A constant missing from a switch reaches the default
 * branch, which passes its name to Logger.assert_ and returns a fallback value.
 */
enum GoogleFitInstDataType {
    ACTIVITY_SEGMENT,
    CADENCE,
    DISTANCE,
    HEARTRATE,
    LOCATION,
    LOCATION_GPS,
    POWER,
    SPEED;

    /**
     * values() returns a new array on each call. This array is shared by all callers, so its
     * elements should not be written.
     */
    @NonNull
    public static GoogleFitInstDataType[] VALUES = values();

    /**
     * Creates and returns a GoogleFit data set for later addition to the GoogleFit internal datastructure.
     *
     * @param context The context of GoogleFit using the datatype.
     * @return The com.google.android.gms.fitness.data.DataSet associated with the data type.
     */
    @NonNull
    public DataSet createAdditionalDataSet(@NonNull Context context) {
        // Builds a new, empty data set with the same data source settings as the first one. It is
        // used each time a data set reaches 1000 points.
        return buildDataSet(context);
    }

    /**
     * Creates and returns a GoogleFitInstDataSet object for later addition to the GoogleFit internal datastructure.
     *
     * @param context The context of GoogleFit using the datatype.
     * @param fitnessActivity The fitness activity of the workout.
     * @return The GoogleFitInstDataSet associated with the data type.
     */
    @NonNull
    public GoogleFitInstDataSet createGoogleFitDataSet(@NonNull Context context, @NonNull String fitnessActivity) {
        return new GoogleFitInstDataSet(buildDataSet(context), context, fitnessActivity);
    }

    /**
     * Gets the associated GoogleFitAggrDataType of this GoogleFitInstDataType, if any.
     *
     * @return The associated aggregate data type.
     */
    @Nullable
    public GoogleFitAggrDataType getAggrDataType() {
        // Both location types share the one bounding box aggregate. ACTIVITY_SEGMENT and CADENCE
        // have no aggregate.
        switch(this) {
            case DISTANCE:
                return GoogleFitAggrDataType.DISTANCE_SUMMARY;
            case HEARTRATE:
                return GoogleFitAggrDataType.HEART_RATE_SUMMARY;
            case LOCATION:
            case LOCATION_GPS:
                return GoogleFitAggrDataType.LOCATION_BOUND_BOX;
            case POWER:
                return GoogleFitAggrDataType.POWER_SUMMARY;
            case SPEED:
                return GoogleFitAggrDataType.SPEED_SUMMARY;
            default:
                return null;
        }
    }

    /**
     * Returns the GoogleFit com.google.android.gms.fitness.data.Field object
     * holding the value of this GoogleFitInstDataType.
     *
     * @return The com.google.android.gms.fitness.data.Field object.
     */
    @NonNull
    public Field getDataField() {
        switch (this) {
            case DISTANCE:
                return Field.FIELD_DISTANCE;
            case HEARTRATE:
                return Field.FIELD_BPM;
            case LOCATION:
            case LOCATION_GPS:
                // For location types this names only the latitude field. Longitude, accuracy and
                // altitude are written directly by GoogleFitInstDataSet.
                return Field.FIELD_LATITUDE;
            case POWER:
                return Field.FIELD_WATTS;
            case SPEED:
                return Field.FIELD_SPEED;
            case ACTIVITY_SEGMENT:
                return Field.FIELD_ACTIVITY;
            case CADENCE:
                return Field.FIELD_RPM;
            default:
                Logger.assert_(name());
                return Field.FIELD_BPM;
        }
    }

    /**
     * Gets the associated altitude CruxDataType of the location data type.
     *
     * @return The associated altitude CruxDataType.
     */
    @NonNull
    public CruxDataType getElevType() {
        // Every type other than LOCATION_GPS gets the fused elevation type. Only location types
        // read this value.
        switch(this) {
            case LOCATION_GPS:
                return CruxDataType.ELEVATION_GPS;
            default:
                return CruxDataType.ELEVATION;
        }
    }

    /**
     * Gets the associated horizontal accuracy CruxDataType of either the primary location data
     * (fused horizontal accuracy) or the secondary location data (GPS horizontal accuracy) type.
     *
     * @return The associated horizontal accuracy CruxDataType.
     */
    @NonNull
    public CruxDataType getHorAccType() {
        switch(this) {
            case LOCATION_GPS:
                return CruxDataType.HOR_ACC_GPS;
            default:
                return CruxDataType.HOR_ACC;
        }
    }

    /**
     * Gets the associated latitude CruxDataType of either the primary location data
     * (fused latitude) or the secondary location data (GPS latitude) type.
     *
     * @return The associated latitude CruxDataType.
     */
    @NonNull
    public CruxDataType getLatType() {
        switch(this) {
            case LOCATION_GPS:
                return CruxDataType.LAT_GPS;
            default:
                return CruxDataType.LAT;
        }
    }

    /**
     * Gets the associated longitude CruxDataType of either the primary location data
     * (fused longitude) or the secondary location data (GPS longitude) type.
     *
     * @return The associated longitude CruxDataType.
     */
    @NonNull
    public CruxDataType getLonType() {
        switch(this) {
            case LOCATION_GPS:
                return CruxDataType.LON_GPS;
            default:
                return CruxDataType.LON;
        }
    }

    /**
     * Gets the multiplier to convert the data to required value for Google Fit.
     *
     * @return The multiplier.
     */
    public float getMultiplier() {
        // Applied to float values before they are stored. Heart rate and cadence readings are
        // multiplied by 60, so 1.5 becomes 90; all other types are unchanged.
        switch(this) {
            case DISTANCE:
            case LOCATION:
            case LOCATION_GPS:
            case POWER:
            case SPEED:
            case ACTIVITY_SEGMENT:
                return  1.0f;
            case HEARTRATE:
            case CADENCE:
                return  60.0f;
            default:
                Logger.assert_(name());
                return 1.0f;
        }
    }

    /**
     * Gets the partner secondary data type of a primary data type.
     *
     * @return The associated partner secondary data type.
     */
    @NonNull
    public GoogleFitInstDataType getSecondaryDataType() {
        // A type without a partner returns itself, and callers compare the result with the type to
        // test for a partner.
        switch(this) {
            case LOCATION:
                return LOCATION_GPS;
            default:
                return this;
        }
    }

    /**
     * Gets the matching CruxDataType of this GoogleFitInstDataType.
     *
     * @return The matching CruxDataType.
     */
    @NonNull
    public CruxDataType getStdDataType() {
        switch (this) {
            case DISTANCE:
                return CruxDataType.DISTANCE;
            case HEARTRATE:
                return CruxDataType.HEARTRATE;
            case LOCATION:
                // The value of a location point is read from its latitude type.
                return CruxDataType.LAT;
            case LOCATION_GPS:
                return CruxDataType.LAT_GPS;
            case POWER:
                return CruxDataType.POWER;
            case SPEED:
                return CruxDataType.SPEED;
            case ACTIVITY_SEGMENT:
                return CruxDataType.WORKOUT_TYPE;
            case CADENCE:
                return CruxDataType.CADENCE;
            default:
                Logger.assert_(name());
                return CruxDataType.HEARTRATE;
        }
    }

    /**
     * Checks whether this data type creates individual data points
     * that are part of a segment of a moving activity.
     *
     * @return True if this data type is associated with an activity segment.
     */
    public boolean isActivitySegment() {
        switch (this) {
            case ACTIVITY_SEGMENT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks whether this data type only uses deltas.
     *
     * @return True if this data type uses only deltas.
     */
    public boolean isDelta() {
        // Only distance is a delta type. GoogleFitInstDataSet records the change since the
        // previous sample for it, which matches TYPE_DISTANCE_DELTA.
        switch (this) {
            case DISTANCE:
                return true;
            case POWER:
            case LOCATION:
            case LOCATION_GPS:
            case HEARTRATE:
            case SPEED:
            case ACTIVITY_SEGMENT:
            case CADENCE:
                return false;
            default:
                Logger.assert_(name());
                return false;
        }
    }

    /**
     * Checks if Data type is of the type distance.
     *
     * @return True if the type of data picked is distance.
     */
    public boolean isDistance() {
        switch (this) {
            case DISTANCE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks if the data type's value is a float or not.
     *
     * @return True if this data type's value is a float and false otherwise.
     */
    public boolean isFloat() {
        // ACTIVITY_SEGMENT stores an activity string instead of a number, and takes its own branch
        // in GoogleFitInstDataSet.
        switch (this) {
            case DISTANCE:
            case HEARTRATE:
            case LOCATION:
            case LOCATION_GPS:
            case POWER:
            case SPEED:
            case CADENCE:
                return true;
            case ACTIVITY_SEGMENT:
                return false;
            default:
                Logger.assert_(name());
                return false;
        }
    }

    /**
     * Checks whether this data type is of location type (e.g. latitude/longitude).
     *
     * @return True if this data type is of location type.
     */
    public boolean isLocation() {
        switch (this) {
            case LOCATION:
            case LOCATION_GPS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks whether this data type is the primary data type.
     *
     * @return True if the data type is the primary data type.
     */
    public boolean isPrimary() {
        // LOCATION_GPS is set up only as the partner of LOCATION, when the workout has no fused
        // location value.
        switch (this) {
            case LOCATION_GPS:
                return false;
            default:
                return true;
        }
    }

    /**
     * Creates a default GoogleFit data set for later addition to the GoogleFit internal datastructure.
     *
     * @param context The application's context.
     * @return The com.google.android.gms.fitness.data.DataSet associated with the data type.
     */
    @NonNull
    private DataSet buildDataSet(@NonNull Context context) {
       // Builds a raw data source tied to the app's package. Every data set built for one type
       // gets identical settings.
       return DataSet.create( new DataSource.Builder()
               .setAppPackageName(context)
               .setDataType(getDataType())
               .setName(getName())
               .setType(DataSource.TYPE_RAW)
               .build());
    }

    /**
     * Returns the android com.google.android.gms.fitness.data.DataType object for this data type.
     *
     * @return The corresponding com.google.android.gms.fitness.data.DataType Object of the data type.
     */
    @NonNull
    private DataType getDataType() {
        switch (this) {
            case DISTANCE:
                return DataType.TYPE_DISTANCE_DELTA;
            case HEARTRATE:
                return DataType.TYPE_HEART_RATE_BPM;
            case LOCATION:
            case LOCATION_GPS:
                return DataType.TYPE_LOCATION_SAMPLE;
            case POWER:
                return DataType.TYPE_POWER_SAMPLE;
            case SPEED:
                return DataType.TYPE_SPEED;
            case ACTIVITY_SEGMENT:
                return DataType.TYPE_ACTIVITY_SEGMENT;
            case CADENCE:
                return DataType.TYPE_CYCLING_PEDALING_CADENCE;
            default:
                Logger.assert_(name());
                return DataType.TYPE_HEART_RATE_BPM;
        }
    }

    /**
     * Returns the android com.google.android.gms.fitness.data.DataSource.Builder name
     * of the data type.
     *
     * @return The android data type name of the data type.
     */
    @NonNull
    private String getName() {
        // Both location types return the same name, so their data sources are identical.
        switch (this) {
            case DISTANCE:
                return "Distance";
            case HEARTRATE:
                return "HeartRate";
            case LOCATION:
            case LOCATION_GPS:
                return "Location";
            case POWER:
                return "Power";
            case SPEED:
                return "Speed";
            case ACTIVITY_SEGMENT:
                return "Activity Segment";
            case CADENCE:
                return "Cadence";
            default:
                Logger.assert_(name());
                return "Nothing";
        }
    }
}
