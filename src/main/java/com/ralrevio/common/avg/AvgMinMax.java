/*
 * Accumulates (x, y) samples and keeps several summary points: the samples with the smallest and
 * largest x, the lowest and highest y, the first and latest added, plus a running sum and count of
 * y. Every add() updates all of these in one pass. The delta variants build an absolute sample
 * from the latest one, so they expect a prior add(). get() and has() map a CruxAvgType onto the
 * accessors, and has() says whether that value is meaningful yet; points not yet set hold NOTSET.
 */
package com.ralrevio.common.avg;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;

/**
 * Functionality for calculating one or more average-ish values over a period of time.
 */
public class AvgMinMax {

    /**
     * Marks points not yet set; a sample whose value equals Double.MAX_VALUE cannot be told apart
     * from it.
     */
    public static final double NOTSET = Double.MAX_VALUE;

    private double leftx = NOTSET;
    private double lefty = NOTSET;
    private double rightx = NOTSET;
    private double righty = NOTSET;

    private double bottomx = NOTSET;
    private double bottomy = NOTSET;
    private double topx = NOTSET;
    private double topy = NOTSET;

    private double lastx = NOTSET;
    private double lasty = NOTSET;
    private double firstx = NOTSET;
    private double firsty = NOTSET;

    private double sumy = 0;
    private long count = 0;

    public AvgMinMax() {
    }

    public AvgMinMax(double x, double y) {
        add(x, y);
    }

    /**
     * @return righty - lefty.
     */
    public double accum() {
        // On an empty object both values are NOTSET, so this gives 0 rather than NOTSET.
        return righty - lefty;
    }

    /**
     * @return accum() / (time period covered by added samples)
     */
    public double accumAvg() {
        // x is treated as milliseconds; e.g. left (0, 10) and right (2000, 16) give (16 - 10) /
        // 2.0 = 3.0 per second.
        double time = deltaX() / 1000.0;

        // A single sample, samples sharing one x, or no samples leave the span at 0, so 0.0 is
        // returned instead of dividing.
        if (time > 0) {
            return (righty - lefty) / time;
        } else {
            return 0.0;
        }
    }

    @NonNull
    public AvgMinMax add(double x, double y) {
        if (leftx == NOTSET || x < leftx) {
            leftx = x;
            lefty = y;
        }

        // Unlike the strict test for leftx, >= lets a later sample at the same x take over, so for
        // equal x the left point is the first such sample and the right point the latest.
        if (rightx == NOTSET || x >= rightx) {
            rightx = x;
            righty = y;
        }

        // Strict comparisons keep the earliest sample among equal minimum or maximum y values.
        if (bottomy == NOTSET || y < bottomy) {
            bottomx = x;
            bottomy = y;
        }

        if (topy == NOTSET || y > topy) {
            topx = x;
            topy = y;
        }

        // Set only once, so firstx is the first added x even when a later sample has a smaller x.
        if (firsty == NOTSET) {
            firstx = x;
            firsty = y;
        }

        lastx = x;
        lasty = y;

        sumy += y;
        count++;

        return this;
    }

    @NonNull
    public final AvgMinMax add_Dx_Dy(double deltaX, double deltaY) {
        // With no prior sample the assertion is logged and the origin is added first; e.g.
        // add_Dx_Dy(5, 2) on a new object adds (0, 0) then (5, 2), leaving count at 2.
        if (lastx == NOTSET || lasty == NOTSET) {
            Logger.assert_("add_Dx_Dy() requires an initialisation call to add()");
            add(0, 0);
        }
        return add(lastx + deltaX, lasty + deltaY);
    }

    @NonNull
    public final AvgMinMax add_Dx_Y(double deltaX, double y) {
        if (lastx == NOTSET) {
            Logger.assert_("add_Dx_Y() requires an initialisation call to add()");
            add(0, y);
        }
        return add(lastx + deltaX, y);
    }

    @NonNull
    public final AvgMinMax add_X_Dy(double x, double deltaY) {
        if (lasty == NOTSET) {
            Logger.assert_("add_X_Dy() requires an initialisation call to add()");
            add(x, 0);
        }
        return add(x, lasty + deltaY);
    }

    /**
     * @return sumy / count, or NOTSET if nothing was added.
     */
    public double avg() {
        if (count > 0) {
            return sumy / count;
        } else {
            return NOTSET;
        }
    }

    /**
     * @return sumy / count, or defaultValue if nothing was added.
     */
    public double avg(double defaultValue) {
        if (count > 0) {
            return sumy / count;
        } else {
            return defaultValue;
        }
    }

    public double bottomx() {
        return bottomx;
    }

    public double bottomy() {
        return bottomy;
    }

    public double bottomy(double defaultValue) {
        if (count > 0) {
            return bottomy;
        } else {
            return defaultValue;
        }
    }

    public long count() {
        return count;
    }

    /**
     * @return rightx - leftx.
     */
    public double deltaX() {
        return rightx - leftx;
    }

    /**
     * @return topy - bottomy.
     */
    public double deltaY() {
        return topy - bottomy;
    }

    public double firstx() {
        return firstx;
    }

    public double firsty() {
        return firsty;
    }

    /**
     * FIRST and LAST read the smallest-x and largest-x points, not firsty/lasty, so out-of-order x
     * values change the result. With no samples, MIN, MAX, AVG, FIRST and LAST give NOTSET, while
     * ACCUM, RANGE and ACCUM_OVER_TIME give 0.
     */
    public double get(@NonNull CruxAvgType cruxAvgType) {
        switch (cruxAvgType) {
            case ACCUM_OVER_TIME:
                return accumAvg();
            case ACCUM:
                return accum();
            case MIN:
                return bottomy();
            case MAX:
                return topy();
            case AVG:
                return avg();
            case FIRST:
                return lefty();
            case LAST:
                return righty();
            case RANGE:
                return deltaY();
            default:
                Logger.assert_(cruxAvgType);
                return 0;
        }
    }

    public double get(@NonNull CruxAvgType cruxAvgType, double defaultValue) {
        if (has(cruxAvgType)) {
            return get(cruxAvgType);
        } else {
            return defaultValue;
        }
    }

    /**
     * ACCUM_OVER_TIME needs a positive x span because accumAvg() divides by it; the other types
     * only need one sample.
     */
    public boolean has(@NonNull CruxAvgType cruxAvgType) {
        switch (cruxAvgType) {
            case ACCUM_OVER_TIME:
                return deltaX() > 0;
            case ACCUM:
            case AVG:
            case FIRST:
            case LAST:
            case MAX:
            case MIN:
            case RANGE:
                return count > 0;
            default:
                Logger.assert_(cruxAvgType);
                return false;
        }
    }

    public boolean hasDeltaX() {
        return count > 0;
    }

    public double lastx() {
        return lastx;
    }

    public double lasty() {
        return lasty;
    }

    public double leftx() {
        return leftx;
    }

    public double lefty() {
        return lefty;
    }

    public double lefty(double defaultValue) {
        if (count > 0) {
            return lefty();
        } else {
            return defaultValue;
        }
    }

    public double max(double defaultValue) {
        if (count > 0) {
            return topy;
        } else {
            return defaultValue;
        }
    }

    public double max() {
        return topy;
    }

    public double min() {
     return bottomy;
    }

    public double min(double defaultValue) {
        if (count > 0) {
            return bottomy;
        } else {
            return defaultValue;
        }
    }

    public double rightx() {
        return rightx;
    }

    public double righty() {
        return righty;
    }

    public double righty(double defaultValue) {
        if (count > 0) {
            return righty();
        } else {
            return defaultValue;
        }
    }

    public double sum() {
        return sumy;
    }

    public double topx() {
        return topx;
    }

    public double topy() {
        return topy;
    }

    public double topy(double defaultValue) {
        if (count > 0) {
            return topy;
        } else {
            return defaultValue;
        }
    }

}
