/*
 * Holds the settings for a GPS sensor connection: the reporting interval and distance, accuracy
 * and satellite thresholds, and three motion-detector thresholds. Instances come either from a
 * JSON object through the public constructor, or from create. create returns null when GPSStack
 * reports the GPS hardware unsupported, and otherwise picks one of two fixed motion-detector
 * presets. Both paths end by building the same colon-separated id from all seven values. toJson
 * writes those seven values, after the superclass's fields, under the keys the JSON constructor
 * reads.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.stacks.internal.GPSStack;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection parameters for GPS based sensors / connections
 */
public class GPSConnectionParams extends ConnectionParams {

    /**
     * Built once in each constructor from every setting, so two params objects with equal values
     * get equal ids; the id string includes the motion-detector thresholds, which toString leaves
     * out.
     */
    @NonNull
    private final String mId;

    /**
     * Set only in the constructors and never changed, so the id computed from them stays in step
     * with the getters.
     */
    private final long mMinTimeMs;
    private final float mMinDistanceMeters;
    private final float mMinAccuracyMeters;
    private final int mMinNumberOfSatellites;

    /**
     * Motion-detector thresholds: a horizontal accuracy in meters and two speeds in meters per
     * second, one labeled good and one bad. They are either read from JSON or taken from a preset
     * in the private constructor.
     */
    private final double mMotionDetector_HorAccM_Good;
    private final double mMotionDetector_MotionSpeedMps_Bad;
    private double mMotionDetector_MotionSpeedMps_Good;

    /**
     * One fixed-size list shared by every instance and returned as is by getExpectedCapabilities.
     */
    @NonNull
    private static final Collection<Capability.CapabilityType> CAPS = Arrays.asList(Capability.CapabilityType.Gps);

    /**
     * The four basic keys are required: getLong, getDouble and getInt throw JSONException when a
     * key is missing. The three motion keys are optional lookups whose third argument equals the
     * non-slow preset of the private constructor.
     */
    public GPSConnectionParams(@NonNull JSONObject json) throws JSONException {
        super(json);

        mMinTimeMs = json.getLong("minTimeMs");
        // The JSON number is read as a double and narrowed to float, so it matches the float
        // fields filled by the private constructor.
        mMinDistanceMeters = (float) json.getDouble("minDistanceMeters");
        mMinAccuracyMeters = (float) json.getDouble("minAccuracyMeters");
        mMinNumberOfSatellites = json.getInt("minNumberOfSatellites");

        mMotionDetector_HorAccM_Good = JsonHelper.queryDouble(json, "horAccM_Good", 4.0);
        mMotionDetector_MotionSpeedMps_Bad = JsonHelper.queryDouble(json, "motionSpeedMps_Bad", 2.0);
        mMotionDetector_MotionSpeedMps_Good =
                JsonHelper.queryDouble(json, "motionSpeedMps_Good", 0.56);

        // Example: minTimeMs 1000, minDistanceMeters 0, minAccuracyMeters 20, 4 satellites and the
        // default motion values give "GPS:1000:0.0:20.0:4:4.0:2.0:0.56", because the floats and
        // doubles print with a decimal point.
        mId = new StringBuilder() //
                .append("GPS:") //
                .append(mMinTimeMs) //
                .append(":") //
                .append(mMinDistanceMeters) //
                .append(":") //
                .append(mMinAccuracyMeters) //
                .append(":") //
                .append(mMinNumberOfSatellites)
                .append(":")
                .append(mMotionDetector_HorAccM_Good)
                .append(":")
                .append(mMotionDetector_MotionSpeedMps_Bad)
                .append(":")
                .append(mMotionDetector_MotionSpeedMps_Good)
                .toString();
    }

    /**
     * Creates a GPS params object
     *
     * @param minTimeMs             the minimum reporting interval in milliseconds
     * @param minDistanceMeters     the minimum reporting distance in meters
     * @param minAccuracyMeters     the minimum accuracy in meters
     * @param minNumberOfSatellites the minimum number of available satellites
     * @param useSlowMotionDefaults use the slow motion detector defaults
     */
    private GPSConnectionParams(long minTimeMs,
                                float minDistanceMeters,
                                float minAccuracyMeters,
                                int minNumberOfSatellites,
                                boolean useSlowMotionDefaults) {

        // GPS params always use the GPS network and sensor types and the name "GPS"; the JSON
        // constructor gets these from the superclass instead.
        super(HardwareConnectorTypes.NetworkType.GPS, HardwareConnectorTypes.SensorType.GPS, "GPS");

        mMinTimeMs = minTimeMs;
        mMinDistanceMeters = minDistanceMeters;
        mMinAccuracyMeters = minAccuracyMeters;
        mMinNumberOfSatellites = minNumberOfSatellites;

        // The slow preset allows twice the horizontal accuracy (8 m vs 4 m), halves the good speed
        // (0.28 vs 0.56 m/s) and lowers the bad speed from 2.0 to 1.0 m/s.
        if (useSlowMotionDefaults) {
            mMotionDetector_HorAccM_Good = 8.0;
            mMotionDetector_MotionSpeedMps_Good = 0.28;
            mMotionDetector_MotionSpeedMps_Bad = 1.0;
        } else {
            mMotionDetector_HorAccM_Good = 4.0;
            mMotionDetector_MotionSpeedMps_Good = 0.56;
            mMotionDetector_MotionSpeedMps_Bad = 2.0;
        }

        mId = new StringBuilder() //
                .append("GPS:") //
                .append(mMinTimeMs) //
                .append(":") //
                .append(mMinDistanceMeters) //
                .append(":") //
                .append(mMinAccuracyMeters) //
                .append(":") //
                .append(mMinNumberOfSatellites)
                .append(":")
                .append(mMotionDetector_HorAccM_Good)
                .append(":")
                .append(mMotionDetector_MotionSpeedMps_Bad)
                .append(":")
                .append(mMotionDetector_MotionSpeedMps_Good)
                .toString();
    }

    @Nullable
    public static GPSConnectionParams create(@NonNull Context context, long minTimeMs,
                                             float minDistanceMeters, float minAccuracyMeters, int minNumberOfSatellites,
                                             boolean useSlowMotionDefaults) {
        // Checks hardware support before building anything, so callers must handle a null result
        // on devices without GPS.
        if (!GPSStack.getHardwareState(context).isSupported()) {
            return null;
        }
        return new GPSConnectionParams(minTimeMs, minDistanceMeters, minAccuracyMeters,
                minNumberOfSatellites, useSlowMotionDefaults);
    }

    /**
     * @return a unique id
     */
    @Override
    @NonNull
    public String getId() {
        return mId;
    }

    /**
     * @return the minimum accuracy in meters
     */
    public float getMinAccuracyMeters() {
        return mMinAccuracyMeters;
    }

    /**
     * @return the minimum reporting distance in meters
     */
    public float getMinDistanceMeters() {
        return mMinDistanceMeters;
    }

    /**
     * @return the minimum number of satellites available
     */
    public int getMinNumberOfSatellites() {
        return mMinNumberOfSatellites;
    }

    /**
     * @return the minimum reporting interval in milliseconds
     */
    public long getMinTimeMs() {
        return mMinTimeMs;
    }

    public double getMotionDetector_HorAccM_Good() {
        return mMotionDetector_HorAccM_Good;
    }

    public double getMotionDetector_MotionSpeedMps_Bad() {
        return mMotionDetector_MotionSpeedMps_Bad;
    }

    public double getMotionDetector_MotionSpeedMps_Good() {
        return mMotionDetector_MotionSpeedMps_Good;
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_GPS;
    }

    @Override
    public int getAntId() {
        return -1;
    }

    @Override
    public String toString() {
        // The motion-detector thresholds are not listed separately; they appear only inside the
        // id.
        return "GPSConnectionParams [" //
                + super.toString() //
                + " id=" + mId //
                + " minAccM=" + mMinAccuracyMeters //
                + " minDistM=" + mMinDistanceMeters //
                + " minSats=" + mMinNumberOfSatellites //
                + " minTimeMs=" + mMinTimeMs //
                + "]";
    }

    @Override
    @NonNull
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        // Adds this class's keys to the superclass's object, using the same key names the JSON
        // constructor reads.
        JSONObject json = super.toJson();
        json.put("minTimeMs", mMinTimeMs);
        json.put("minDistanceMeters", mMinDistanceMeters);
        json.put("minAccuracyMeters", mMinAccuracyMeters);
        json.put("minNumberOfSatellites", mMinNumberOfSatellites);
        json.put("horAccM_Good", mMotionDetector_HorAccM_Good);
        json.put("motionSpeedMps_Bad", mMotionDetector_MotionSpeedMps_Bad);
        json.put("motionSpeedMps_Good", mMotionDetector_MotionSpeedMps_Good);
        return json;
    }
}
