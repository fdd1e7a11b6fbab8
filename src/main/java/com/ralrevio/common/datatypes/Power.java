/*
 * Immutable power value in watts, with conversion to torque at a given angular speed. Instances
 * come from fromWatts or the deprecated fromTorque. Static helpers do the same torque-times-speed
 * arithmetic on raw doubles without building an object.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

/**
 * <pre>
 * Power = Torque × ω
 *
 * Note that RPMs must be converted into angular velocity first.
 * </pre>
 */
public class Power {

    private static final DecimalFormat DF2 = new DecimalFormat("#.00");

    private final double watts;

    private Power(double watts) {
        this.watts = watts;
    }

    public Torque asTorque(AngularSpeed speed) {
        // Torque is power divided by angular speed in rad/s: 300 W at 10 rad/s gives 30 N·m. A
        // zero speed divides a double by zero, giving infinity or NaN rather than throwing.
        return Torque.fromNewtonMeters(watts / speed.asRadiansPerSecond());
    }

    public double asWatts() {
        return watts;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (super.getClass() != obj.getClass())
            return false;

        Power other = (Power) obj;
        // Bit comparison makes NaN equal NaN, while 0.0 and -0.0 are unequal.
        return Double.doubleToLongBits(this.watts) == Double.doubleToLongBits(other.watts);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp = Double.doubleToLongBits(watts);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isNegative() {
        return watts < 0.0;
    }

    public boolean isPositive() {
        return 0.0 < watts;
    }

    public boolean isZero() {
        // Uses ==, so -0.0 also counts as zero even though equals treats 0.0 and -0.0 as
        // different.
        return 0.0 == watts;
    }

    @Override
    public String toString() {
        // The shared format is locked while in use; "#.00" turns 250 W into "250.00 watts".
        synchronized (DF2) {
            return DF2.format(watts) + " watts";
        }
    }

    public static Power fromWatts(double watts) {
        return new Power(watts);
    }

    // ////////////////////////////
    // ///// STATIC METHODS //////
    // //////////////////////////

    @Deprecated
    @NonNull
    public static Power fromTorque(@NonNull Torque torque, @NonNull AngularSpeed speed) {
        double watts = torque.asNewtonMeters() * speed.asRadiansPerSecond();
        return new Power(watts);
    }

    public static double fromTorqueNm_rps(double torqueNm, double rps) {
        return torqueNm * AngularSpeed.rps_to_radPerSec(rps);
    }

    public static double fromTorqueNm_RadPerSec(double torqueNm, double radPerSec) {
        return torqueNm * radPerSec;
    }

    public static double watts_to_kjPerHr(double watts) {
        // One watt is one joule per second, so 3600 s gives 3600 J, or 3.6 kJ, per hour; 250 W
        // gives 900 kJ/h.
        return watts * 3.6;
    }
}
