/*
 * Immutable force value in newtons, made only by fromNewtons; it has no getter, so equals,
 * hashCode and toString are the only readers of the value.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

public class Force {

    @NonNull
    private static final DecimalFormat DF2 = new DecimalFormat("#.00");

    private final double newtons;

    private Force(double newtons) {
        this.newtons = newtons;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!getClass().equals(o.getClass())) return false;

        Force other = (Force) o;
        // Exact bit comparison: forces from slightly different arithmetic, such as 0.1+0.2 and 0.3
        // newtons, are unequal.
        return Double.doubleToLongBits(newtons) == Double.doubleToLongBits(other.newtons);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp = Double.doubleToLongBits(newtons);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Locks the shared DecimalFormat, which is not thread-safe; 9.81 prints as 9.81 N and 100
        // as 100.00 N.
        synchronized (DF2) {
            return DF2.format(newtons) + " N";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Statics
    // ---------------------------------------------------------------------------------------------

    public static Force fromNewtons(double newtons) {
        return new Force(newtons);
    }
}
