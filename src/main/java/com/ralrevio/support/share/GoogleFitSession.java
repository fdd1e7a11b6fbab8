package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdSample;
import com.ralrevio.support.stdworkout.StdWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * GoogleFitSession class associated to a specific workout
 * which creates the appropriate Google Fit data sets for sending data related to the workout
 * to Google Fit.
 */
class GoogleFitSession {
    @NonNull
    private static final Logger L = new Logger("GoogleFitSession");

    /**
     * Holds one instantaneous data set per type the workout has data for. EnumMap lists its values
     * in enum declaration order.
     */
    @NonNull
    private final Map<GoogleFitInstDataType, GoogleFitInstDataSet> mInstDataSets = new EnumMap<>(GoogleFitInstDataType.class);
    @NonNull
    private final Map<GoogleFitAggrDataType, GoogleFitAggrDataSet> mAggrDataSets = new EnumMap<>(GoogleFitAggrDataType.class);
    @NonNull
    private String mActivityType = "unknown";
    @NonNull
    private Context mContext;
    /** The Unix time when the workout finished, NOT when this object was created. */
    private long mFinishTimeMs;
    @NonNull
    private String mDescription = "";
    @NonNull
    private String mName = "";
    @NonNull
    private StdWorkout mWorkout;

    /**
     * Both fields must be assigned before setWorkout runs, because it reads them.
     */
    public GoogleFitSession(@NonNull Context context, @NonNull StdWorkout workout) {
        mContext = context;
        mWorkout = workout;
        setWorkout();
    }

    /**
     * Adds a StdSample datapoint to the workout in the GoogleFit data structure.
     */
    public void addStdSample(@NonNull StdSample stdSample) {
        L.i("addStdSample");

        // Types without a data set were found in setWorkout to have no workout data, and are
        // skipped.
        for (GoogleFitInstDataType dataType : GoogleFitInstDataType.VALUES) {
            L.i("addStdSample dataType", dataType);
            GoogleFitInstDataSet instDataSet = mInstDataSets.get(dataType);
            if (instDataSet != null) {
                //Inactive samples only feed activity segment and distance data.
                if (stdSample.isActive()) {
                    instDataSet.addDataPoint(stdSample, dataType);
                } else {
                    if (dataType.isActivitySegment() | dataType.isDistance()) {
                        instDataSet.addDataPoint(stdSample, dataType);
                    }
                }
            }
        }
    }

    /**
     * Get the list of aggregate data types available and their data point, ready to be uploaded to Google Fit.
     *
     * @return the list of datasets to upload
     */
    @NonNull
    public List<GoogleFitAggrDataSet> getAggregateDataPoints() {
        L.i("getAggregateDataPoints");
        for (GoogleFitAggrDataType googleFitAggrDataType : GoogleFitAggrDataType.VALUES) {
            GoogleFitAggrDataSet dataSet = mAggrDataSets.get(googleFitAggrDataType);
            if (dataSet != null) {
                GoogleFitInstDataSet assocDataSet = null;
                // Only the bounding box aggregate needs an instantaneous data set, to read the
                // bounds gathered from location points. All other aggregates receive null.
                if (googleFitAggrDataType == GoogleFitAggrDataType.LOCATION_BOUND_BOX) {
                    // The associated type is stored on the shared enum constant by setWorkout.
                    assocDataSet = mInstDataSets.get(googleFitAggrDataType.getAssocInstDataType());
                }
                dataSet.addAggregateDataPoint(mWorkout, googleFitAggrDataType, assocDataSet);
            }
        }
        return new ArrayList<>(mAggrDataSets.values());
    }

    /**
     * Get the description of this workout.
     *
     * @return The workout description.
     */
    @NonNull
    public String getDescription() {
        return mDescription;
    }

    /**
     * Get the GoogleFit fitness activity associated with the workout.
     *
     * @return The GoogleFit fitness activity.
     */
    @NonNull
    public String getFitnessActivity() {
        return mActivityType;
    }

    /**
     * Get the instantaneous data set list from this session.
     *
     * @return the list of datasets to upload
     */
    @NonNull
    public List<GoogleFitInstDataSet> getInstantaneousDataSets() {
        return new ArrayList<>(mInstDataSets.values());
    }

    /**
     * Get the end timestamp.
     *
     * @return the end timestamp's Unix time in ms.
     */
    public long getSessionFinishTimeMs() {
        return mFinishTimeMs;
    }

    /**
     * Get the activity/session name.
     *
     * @return the activity/session name.
     */
    @NonNull
    public String getSessionName() {
        return mName;
    }

    /**
     * Get the start timestamp.
     *
     * @return the start timestamp's Unix time in ms.
     */
    public long getSessionStartTimeMs() {
        return mWorkout.getStartTimeMs();
    }

    /**
     * Get the database reference id for this workout.
     *
     * @return the database reference id
     */
    @NonNull
    public StdWorkoutId getStdWorkoutId() {
        return mWorkout.getStdWorkoutId();
    }

    /**
     * Sets up initial configurations of the session object.
     */
    private void setWorkout() {
        StdPeriod mPeriod = mWorkout.getStdPeriodWorkout();

        // Finish time is start time plus total duration. For example, a start of 1,000,000 ms and
        // a duration of 3,600,000 ms give 4,600,000 ms.
        mFinishTimeMs = mWorkout.getStartTimeMs()+mPeriod.getTotalDurationMs();

        mActivityType = CruxWorkoutTypeUtils.getGoogleFitActivityType(mWorkout.getCruxWorkoutType());
        mName = CruxWorkoutTypeUtils.getString(mContext, mWorkout.getCruxWorkoutType());

        L.v("setWorkout mFinishTimeMs=" + mFinishTimeMs, "mActivityType=" + mActivityType, "mName=" + mName);
        String appName = StdDeviceIdManager.get().getAppName();
        mDescription = mContext.getString(R.string.session_description) + appName;

        for (GoogleFitInstDataType dataType : GoogleFitInstDataType.VALUES) {
            L.i("setWorkout dataType is ", dataType.toString());
            GoogleFitAggrDataType aggrDataType = null;

            // Activity segments are always recorded, whether or not the period holds a value for
            // them.
            if (dataType.isActivitySegment()) {
                mInstDataSets.put(dataType, dataType.createGoogleFitDataSet(mContext, mActivityType));
            } else {
                boolean primary = dataType.isPrimary();

                // Distance is checked as an accumulated total and other types by their last value.
                // The result only decides whether the data exists.
                CruxAvgType averageType = (dataType.isDistance()) ? CruxAvgType.ACCUM : CruxAvgType.LAST;

                L.v("setWorkout dataType is Primary ", primary, "averageType is ", averageType.toString());

                // Non-primary types are skipped here and are set up only as the partner of their
                // primary type.
                if (primary) {
                    if (mPeriod.getValue(dataType.getStdDataType(), averageType) != null) {

                        //If the workout has primary data, create the instantaneous and aggregate data sets
                        L.i("setWorkout StdSample exists and added");
                        mInstDataSets.put(dataType, dataType.createGoogleFitDataSet(mContext, mActivityType));
                        aggrDataType = dataType.getAggrDataType();
                        if (aggrDataType != null) {
                            L.i("setWorkout associated Aggregate dataType exists");
                            // The association is stored on the shared enum constant, and
                            // getAggregateDataPoints reads it back to find the location data set.
                            aggrDataType.setAssocInstDataType(dataType);
                        }
                    } else {

                        //Otherwise check for the secondary type and create its instantaneous and aggregate data sets
                        if (dataType.getSecondaryDataType() != dataType) {
                            L.i("setWorkout secondart dataType exists");
                            if (mPeriod.getValue(dataType.getSecondaryDataType().getStdDataType(), averageType) != null) {

                                L.i("setWorkout StdSample exists and added");
                                // Stored under the secondary key, so addStdSample reads the GPS
                                // fields, but built from the primary type. Both location types
                                // build the same data source.
                                mInstDataSets.put(dataType.getSecondaryDataType(), dataType.createGoogleFitDataSet(mContext, mActivityType));

                                aggrDataType = dataType.getSecondaryDataType().getAggrDataType();
                                if (aggrDataType != null) {
                                    L.i("setWorkout associated Aggregate dataType exists");
                                    aggrDataType.setAssocInstDataType(dataType.getSecondaryDataType());
                                }
                            }
                        }
                    }

                    // aggrDataType stays null when neither the primary nor the secondary type has
                    // data, so no aggregate set is created.
                    if (aggrDataType != null) {
                        L.i("setWorkout aggrDataType added");
                        mAggrDataSets.put(aggrDataType, aggrDataType.createGoogleFitDataSet(mContext));
                    }
                }
            }

        }

        //Aggregate data sets without an instantaneous partner are created only when the workout has their data
        for (GoogleFitAggrDataType dataType : GoogleFitAggrDataType.VALUES) {
            // Aggregates with an instantaneous partner were already handled in the loop above.
            if (!dataType.hasInstPartner()) {
                if (mPeriod.getValue(dataType.getAvgStdDataType(), dataType.getAverageType()) != null) {
                    L.v("setWorkout sample added", dataType);
                    mAggrDataSets.put(dataType, dataType.createGoogleFitDataSet(mContext));
                } else {
                    L.v("setWorkout sample not added", dataType);
                }
            }
        }
    }
}
