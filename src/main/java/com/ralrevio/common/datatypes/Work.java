/*
 * Immutable mechanical work in joules, kept apart from Energy though both store joules; since
 * equals also requires the same class, a Work never equals an Energy of the same value.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

/**
 * Mechanical work, held in joules.
 */
public class Work {

    @NonNull
    private static final DecimalFormat DF2 = new DecimalFormat("#.00");

    private final double joules;

    private Work(double joules) {
        this.joules = joules;
    }

    public double asJoules() {
        return joules;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!getClass().equals(o.getClass())) return false;

        Work other = (Work) o;
        // Exact bit comparison, so NaN equals NaN and 0.0 differs from -0.0.
        return Double.doubleToLongBits(joules) == Double.doubleToLongBits(other.joules);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp = Double.doubleToLongBits(joules);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        synchronized (DF2) {
            // Locks the shared DecimalFormat, which is not thread-safe; 1500 J prints as 1500.00
            // J.
            return DF2.format(joules) + " J";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Statics
    // ---------------------------------------------------------------------------------------------

    public static Work fromJoules(double joules) {
        // Negative or NaN values are accepted as given.
        return new Work(joules);
    }
}
