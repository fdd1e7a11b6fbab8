// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.fitness.data;

public final class DataType {

    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment");
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended");
    public static final DataType TYPE_CYCLING_PEDALING_CADENCE = new DataType("com.google.cycling.pedaling.cadence");
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta");
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm");
    public static final DataType TYPE_LOCATION_SAMPLE = new DataType("com.google.location.sample");
    public static final DataType TYPE_POWER_SAMPLE = new DataType("com.google.power.sample");
    public static final DataType TYPE_SPEED = new DataType("com.google.speed");
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY = new DataType("com.google.heart_rate.summary");
    public static final DataType AGGREGATE_LOCATION_BOUNDING_BOX = new DataType("com.google.location.bounding_box");
    public static final DataType AGGREGATE_POWER_SUMMARY = new DataType("com.google.power.summary");
    public static final DataType AGGREGATE_SPEED_SUMMARY = new DataType("com.google.speed.summary");

    private final String mName;

    private DataType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        // Returns the bare name; the Play services version also lists the type's fields.
        return mName;
    }
}
