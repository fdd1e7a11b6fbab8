// A plain stand-in for Google Play services (com.google.android.gms), which no registry serves:
// only the members the app calls. Play services are never available here: calls answer SERVICE_MISSING.
package com.google.android.gms.fitness.data;

public final class Value {

    private boolean mIsSet;
    private float mFloat;
    private int mInt;
    private String mActivity;

    Value() {
    }

    public boolean isSet() {
        return mIsSet;
    }

    public void setFloat(float value) {
        // Unchecked here; Play services throw if the field's format is not float.
        mIsSet = true;
        mFloat = value;
    }

    public void setInt(int value) {
        mIsSet = true;
        mInt = value;
    }

    public void setActivity(String activity) {
        mIsSet = true;
        mActivity = activity;
    }

    public float asFloat() {
        return mFloat;
    }

    public int asInt() {
        return mInt;
    }

    public String asActivity() {
        return mActivity;
    }
}
