/*
 * Holds a mutable min/max range for one graph axis. Its setters return the same instance so calls
 * can be chained, and an axis counts as usable only when max is greater than min.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.support.annotation.NonNull;

public class BAxis {

    private float mMax;
    private float mMin;

    public float getMax() {
        return mMax;
    }

    public @NonNull BAxis setMax(float max) {
        this.mMax = max;
        return this;
    }

    public float getMin() {
        return mMin;
    }

    public @NonNull BAxis setMin(float min) {
        this.mMin = min;
        return this;
    }

    public boolean isValid() {
        return mMax > mMin;
    }

    @Override
    public String toString() {
        return "BAxis [" + mMin + " " + mMax + "]";
    }
}
