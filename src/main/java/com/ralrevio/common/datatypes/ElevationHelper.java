package com.ralrevio.common.datatypes;

/**
 * Barometric height formula for a layer with a constant temperature lapse. The derived constants
 * below are fixed from these five values.
 */
public class ElevationHelper {

    private static final double M = 0.0289644;
    private static final double g0 = 9.8066;
    private static final double Lb = -0.0065;
    private static final double Tb = 293.15;
    private static final double R = 8.31432;
    // (R * -Lb) / (g0 * M)
    private static final double A = 0.19026420658596457;
    // Lb / Tb
    private static final double LbOverTb = -2.2172949002217295e-05;
    // 1 / A
    private static final double oneOverA = 5.255849315768088;
    // Tb / Lb
    private static final double TbOverLb = -45100.0;

    public final static double DEFAULT_STD_PRESSURE_NpM2 = 101325;

    public final static Pressure DEFAULT_STD_PRESSURE = Pressure.fromNpM2(DEFAULT_STD_PRESSURE_NpM2);

    /**
     * Calculate elevation from current pressure.
     * 
     * @param pressureNpM2
     *            the Newton's per square metre measurement for pressure.
     * 
     */
    public static double calcElevationFromPressure(double pressureNpM2) {
        return calcElevationFromPressure(pressureNpM2, DEFAULT_STD_PRESSURE_NpM2);
    }

    /**
     * Calculate elevation from current pressure.
     * 
     * @param pressureNpM2
     *            the Newton's per square metre measurement for pressure.
     */
    public static double calcElevationFromPressure(double pressureNpM2, double basePressureNpM2) {
        // h = (Tb/Lb) · ((P/P0)^A − 1). Equal pressures give 0 m, and P/P0 = 0.9 gives about 895
        // m.
        return ((Math.pow((pressureNpM2 / basePressureNpM2), A) - 1.0) * TbOverLb);
    }

    /**
     * Calulate new standard pressure from current pressure and elevation
     * 
     * @param pressureNpM2
     *            the Newton's per square metre measurement for pressure.
     * @param elevationM
     *            the current elevation in metres from sea level
     */
    public static double calcStandardPressure(double pressureNpM2, double elevationM) {

        // Inverse of the formula above. Above 45100 m the base goes negative and pow returns NaN,
        // which the check below replaces with the default.
        final double denom = Math.pow((1 + (LbOverTb * elevationM)), oneOverA);
        final double newStdPressure = pressureNpM2 / denom;
        // Any result that is NaN or not above 1 N/m² falls back to 101325.
        return newStdPressure > 1.0 ? newStdPressure : DEFAULT_STD_PRESSURE_NpM2;
    }

    /**
     * Elevation for the current pressure, relative to the given standard (sea level) pressure.
     */
    public static Distance calcElevationFromPressure(Pressure pressure, Pressure standardPressure) {
        return Distance.fromMeters(calcElevationFromPressure(pressure.asNpM2(), standardPressure.asNpM2()));
    }

    /**
     * Standard (sea level) pressure for the current pressure at the given elevation.
     */
    public static Pressure calcStandardPressure(Pressure pressure, Distance elevation) {
        return Pressure.fromNpM2(calcStandardPressure(pressure.asNpM2(), elevation.asM()));
    }

}
