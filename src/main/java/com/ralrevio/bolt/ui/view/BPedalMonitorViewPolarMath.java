package com.ralrevio.bolt.ui.view;

/**
 * Polar mathematics conversions for radiating positions. 0 degrees is at 3 o'clock, with each hour separated by pi/6 (30) degrees.  All values are returned in radian, with pi as 180 degrees.
 *
 * @see Math
 * @see BPedalMonitorView
 */
public class BPedalMonitorViewPolarMath {

    /**
     * Convenience method for one degree in radian.  (pi / 180)
     *
     * @return one degree in radian
     * @see Math#PI
     */
    public static double oneRad() {
        return Math.PI / 180;
    }

    /**
     * Convenience method for thirty (30) degrees in radian.  (pi / 6)
     *
     * @return thirty degrees in radian
     * @see Math#PI
     */
    public static double thirtyRad() {
        return Math.PI / 6;
    }

    /**
     * X-coordinate for a given angle in radian.
     *
     * @param rad angle in radian
     * @param cx  center X of circle
     * @param r   radius
     * @return x-coordinate
     * @see Math#cos(double)
     */
    public static int getX(double rad, double cx, double r) {
        // The cast truncates toward zero instead of rounding, so 10.9 becomes 10. getY behaves the
        // same way.
        return (int) (cx + (r * Math.cos(rad)));
    }

    /**
     * Y-coordinate for a given angle in radian.
     *
     * @param rad angle in radian
     * @param cy  center Y of circle
     * @param r   radius
     * @return y-coordinate
     * @see Math#sin(double)
     */
    public static int getY(double rad, double cy, double r) {
        return (int) (cy + (r * Math.sin(rad)));
    }

    /**
     * Angle in radian for a given position on a clock face.  0 degrees is at 3 o'clock, with each hour separated by pi/6 (30) degrees.
     *
     * @param position hours on a clock face, 0-11
     * @return angle in radian
     * @see Math#PI
     */
    public static double getRadianAtPosition(int position) {
        double rad = 0;
        if (position >= 0 && position <= 11) {
            // Position 3 maps to 0 (3 o'clock) and position 0 maps to -pi/2. Because screen y
            // grows downward, -pi/2 points up to 12 o'clock. Out-of-range positions return 0, the
            // same as position 3.
            rad = (position - 3) * thirtyRad();
        }
        return rad;
    }

    private static final double mFifteenRad = Math.PI / 12;

    /**
     * Angle in radian for a given position on a clock face minus 15 degrees (pi/12).  0 degrees is at 3 o'clock, with each hour separated by pi/6 (30) degrees.
     *
     * @param position hours on a clock face, 0-11
     * @return angle in radian
     * @see Math#PI
     */
    public static double getRadianAtPositionMinus15(int position) {
        // An out-of-range position returns 0, not -pi/12, so it differs from in-range position 3,
        // which yields -pi/12.
        if (position >= 0 && position <= 11) {
            return getRadianAtPosition(position) - mFifteenRad;
        } else {
            return 0;
        }
    }
}
