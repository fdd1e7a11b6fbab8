/*
 * Keeps an exponentially weighted average: each add() moves the value toward the new sample by
 * factor, so with factor 0.25 a value of 8 and a sample of 12 give 9.
 */
package com.ralrevio.common.avg;

/**
 * Basic implementation of an exponentially weighted average.
 */
public class Exp {

    private static final double NOTSET = Double.MAX_VALUE;

    private final double factor;

    private double value = NOTSET;

    private int count = 0;

    public Exp(double factor) {
        this.factor = factor;
    }

    public double add(double newValue) {
        if (value != NOTSET) {
            // Equivalent to value + factor * (newValue - value); a factor of 1 tracks only the
            // newest sample and 0 never moves from the first.
            value = value - (factor * value) + (factor * newValue);
        } else {
            // First sample seeds the average with itself
            value = newValue - (factor * newValue) + (factor * newValue);
        }
        count++;
        return value;
    }

    public int getCount() {
        return count;
    }

    public static Exp createStd() {
        return new Exp(0.25);
    }

    public double get() {
        return value;
    }

    public boolean has() {
        return count > 0;
    }

}
