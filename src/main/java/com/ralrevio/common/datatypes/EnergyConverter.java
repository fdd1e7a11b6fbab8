/*
 * Static arithmetic that turns mechanical joules or watts into metabolic joules, Calories or
 * kilojoules per hour by dividing by a fixed efficiency and converting units.
 */
package com.ralrevio.common.datatypes;

/**
 * Converts between mechanical work or power and the metabolic energy spent to produce it. The
 * body turns about a quarter of the food energy it burns into mechanical work, so one mechanical
 * kilojoule costs about one food Calorie (kcal).
 */
public class EnergyConverter {

    /**
     * Gross mechanical efficiency of the human body, as a fraction.
     */
    private static final double HUMAN_EFFICIENCY = 0.24;

    /**
     * Joules in one food Calorie (kcal).
     */
    private static final double JOULES_PER_CAL = 4184.0;

    private static final double SECONDS_PER_HOUR = 3600.0;

    public static double Cal_to_metabolicJoules(double cal) {
        // 1 Cal gives 4184 metabolic J.
        return cal * JOULES_PER_CAL;
    }

    public static double mechJoules_to_metabolicJoules(double mechJoules) {
        return mechJoules / HUMAN_EFFICIENCY;
    }

    public static double mechJoules_to_Cal(double mechJoules) {
        // 1000 mechanical J gives 4167 metabolic J, about 1 Cal.
        return mechJoules_to_metabolicJoules(mechJoules) / JOULES_PER_CAL;
    }

    public static double mechWatts_to_CalPerHr(double mechWatts) {
        // 100 W for an hour is 360000 mechanical J, which divides to 1500000 metabolic J or about
        // 358.5 Cal per hour.
        return mechJoules_to_Cal(mechWatts * SECONDS_PER_HOUR);
    }

    public static double mechWatts_to_metabolicKjoulesPerHr(double mechWatts) {
        // 100 W gives 1500 metabolic kJ per hour.
        return mechJoules_to_metabolicJoules(mechWatts * SECONDS_PER_HOUR) / 1000.0;
    }
}
