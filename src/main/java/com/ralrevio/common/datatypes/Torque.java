/*
 * Wraps a torque in newton-meters as an immutable value with bitwise double equality and a
 * two-decimal string form. Instances come only from fromNewtonMeters, while fromPowerWatts_rps
 * returns a raw double rather than a Torque.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

public class Torque {

    /**
     * DecimalFormat is not thread-safe, so toString locks this shared instance; the pattern prints
     * two decimals with no leading zero, so 0.5 becomes ".50" and 3.5 becomes "3.50".
     */
    @NonNull
    private static final DecimalFormat DF2 = new DecimalFormat("#.00");

    private final double newtonMeters;

    private Torque(double newtonMeters) {
        this.newtonMeters = newtonMeters;
    }

    public double asNewtonMeters() {
        return newtonMeters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!getClass().equals(o.getClass())) return false;

        Torque torque = (Torque) o;
        // Comparing raw bits makes NaN equal to itself and keeps 0.0 and -0.0 apart, consistent
        // with hashCode.
        return Double.doubleToLongBits(newtonMeters) == Double.doubleToLongBits(torque.newtonMeters);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(newtonMeters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * Is this strictly positive ?
     *
     * @return true iff &gt; 0
     */
    public boolean isPositive() {
        return newtonMeters > 0;
    }

    @Override
    public String toString() {
        synchronized (DF2) {
            return DF2.format(newtonMeters) + " Nm";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Statics
    // ---------------------------------------------------------------------------------------------

    public static Torque fromNewtonMeters(double nwm) {
        return new Torque(nwm);
    }

    /**
     * Return the torque associated with the specified power (watts) and revolutions per second (rps).
     */
    public static double fromPowerWatts_rps(double watts, double rps) {
        // Power divided by angular speed in radians per second gives newton-meters; if the
        // converted speed is zero, the double division yields infinity or NaN rather than
        // throwing.
        double radPerSec = AngularSpeed.rps_to_radPerSec(rps);
        double torque = watts / radPerSec;
        return torque;
    }
}
