/*
 * Immutable temperature held in degrees Celcius, with a getter, exact-bit equality and a static
 * Celcius-to-Fahrenheit formula that works on plain doubles rather than on Temperature objects.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

public class Temperature {

    @NonNull
    private static final DecimalFormat DF2 = new DecimalFormat("#.00");

    private final double degreesCelcius;

    private Temperature(double degreesCelcius) {
        this.degreesCelcius = degreesCelcius;
    }

    public double asDegreesCelcius() {
        return degreesCelcius;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!getClass().equals(o.getClass())) return false;

        Temperature other = (Temperature) o;
        // NaN equals NaN here, while 0.0 and -0.0 differ, because the raw bits are compared.
        return Double.doubleToLongBits(degreesCelcius) == Double.doubleToLongBits(other.degreesCelcius);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp = Double.doubleToLongBits(degreesCelcius);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        synchronized (DF2) {
            return DF2.format(degreesCelcius) + " degC";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Statics
    // ---------------------------------------------------------------------------------------------

    public static Temperature fromDegreesCelcius(double degreesCelcius) {
        return new Temperature(degreesCelcius);
    }

    /**
     * Scales by 9/5 and shifts by 32; -40 degC gives -40 degF, the point where both scales meet.
     */
    public static double convertDegreesCelciusToFahrenheit(double degreesCelcius) {
        // 0 degC gives 32 degF, 100 degC gives 212 degF.
        return degreesCelcius * 9.0 / 5.0 + 32.0;
    }
}
