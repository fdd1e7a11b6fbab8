/*
 * Immutable holder pairing an elevation in metres with a pressure in NpM2 units, returned by the
 * barometer calibration helpers when a correction applies.
 */
package com.ralrevio.support.stdprocessors;

public class StdBaromCalibResult {
    private final double elevationM;
    private final double pressureNpM2;

    public StdBaromCalibResult(double elevationM, double pressureNpM2) {
        this.elevationM = elevationM;
        this.pressureNpM2 = pressureNpM2;
    }

    public double getElevationM() {
        return elevationM;
    }

    public double getPressureNpM2() {
        return pressureNpM2;
    }

    @Override
    public String toString() {
        return "StdBaromCalibResult [" + elevationM + " " + pressureNpM2 + "]";
    }
}
