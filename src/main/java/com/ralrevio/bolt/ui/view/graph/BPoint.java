/*
 * Holds one x/y pair of floats for plotting; the double constructor narrows both values to float.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.support.annotation.NonNull;

import com.ralrevio.crux.plan.CruxPlanGraphPoint;

/**
 * An immutable point of a graph line, in data units (for example metres and elevation, or plan
 * seconds and action value).
 */
public class BPoint {
    
    public final float x;
    
    public final float y;
    
    public BPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Narrowing to float keeps only about seven significant digits, so a value like 123456789.0 is
     * stored as 123456792.
     */
    public BPoint(double x, double y) {
        this((float) x, (float) y);
    }
    
    /**
     * x is the plan progress in seconds and y the action value.
     */
    public BPoint(@NonNull CruxPlanGraphPoint point) {
        this(point.getProgressSec(), point.getActionValue());
    }
    
    @Override
    public String toString() {
        return "BPoint [" + x + ", " + y + "]";
    }
}
