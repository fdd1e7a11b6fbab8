/*
 * Wraps a pair of doubles as one graph point, with first read as progress seconds and second as
 * the action value.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.common.util.PairNonNull;

public class CruxPlanGraphPoint extends PairNonNull<Double, Double> {

    public double getProgressSec() {
        return first;
    }

    public double getActionValue() {
        return second;
    }

    public CruxPlanGraphPoint(double progressSec, double actionValue) {
        super(progressSec, actionValue);
    }
}
