/*
 * Immutable area value in square metres, created only through fromSquareMeters and compared by the
 * exact bits of its double.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

public class Area {

    @NonNull
    private static final DecimalFormat DF2 = new DecimalFormat("#.00");

    private final double squareMeters;

    private Area(double squareMeters) {
        this.squareMeters = squareMeters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!getClass().equals(o.getClass())) return false;

        Area other = (Area) o;
        // Bit comparison makes NaN equal to itself and 0.0 unequal to -0.0, unlike ==.
        return Double.doubleToLongBits(squareMeters) == Double.doubleToLongBits(other.squareMeters);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp = Double.doubleToLongBits(squareMeters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        synchronized (DF2) {
            return DF2.format(squareMeters) + " m2";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Statics
    // ---------------------------------------------------------------------------------------------

    public static Area fromSquareMeters(double squareMeters) {
        return new Area(squareMeters);
    }
}
