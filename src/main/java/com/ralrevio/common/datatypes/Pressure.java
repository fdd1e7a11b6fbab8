/*
 * Immutable pressure value held in newtons per square meter. Factories accept millibar or N/m².
 * Static helpers convert raw doubles between N/m², millibar and psi.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Pressure {

    public static final double STANDARD_ATMOSPHERE_NpM2 = 101325;

    private static final DecimalFormat DF2 = new DecimalFormat("#.00");

    private final double newtonPerMeterSquared;

    private Pressure(double newtonPerMeterSquared) {
        this.newtonPerMeterSquared = newtonPerMeterSquared;
    }

    public double asMillibar() {
        return NpM2_to_millibar(newtonPerMeterSquared);
    }

    public double asNewtonPerMeterSquared() {
        return newtonPerMeterSquared;
    }

    public double asNpM2() {
        return newtonPerMeterSquared;
    }

    @Override
    public String toString() {
        synchronized (DF2) {
            // The shared DecimalFormat is locked while formatting; 101325 becomes "101325.00
            // N/m2".
            return DF2.format(newtonPerMeterSquared) + " N/m2";
        }
    }

    public static Pressure fromMillibar(double millibar) {
        double newtonPerMeterSquared = millibar_to_NpM2(millibar);
        return new Pressure(newtonPerMeterSquared);
    }

    public static Pressure fromNewtonPerMeterSquared(double newtonPerMeterSquared) {
        return new Pressure(newtonPerMeterSquared);
    }

    public static Pressure fromNpM2(double NpM2) {
        return new Pressure(NpM2);
    }

    // ////////////////////////////
    // ///// STATIC METHODS //////
    // //////////////////////////

    public static double NpM2_to_millibar(double NpM2) {
        // 100 N/m² per millibar: 101325 N/m² gives 1013.25 mbar.
        return NpM2 / 100.0;
    }

    public static double NpM2_to_psi(double NpM2) {
        // 101325 N/m² × 0.000145038 ≈ 14.70 psi. psi_to_NpM2 uses the separately rounded factor
        // 6894.76, so a round trip can differ in the last digits.
        return NpM2 * 0.000145038;
    }

    public static double millibar_to_NpM2(double millibar) {
        return millibar * 100.0;
    }

    public static double psi_to_NpM2(double psi) {
        return psi * 6894.76;
    }

}
