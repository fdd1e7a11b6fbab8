/*
 * Averages the last size samples in a ring buffer: each add() overwrites the oldest slot and
 * adjusts a running total. avg() always divides by size, so empty slots count as 0; with size 4, a
 * single add of 8 gives 2.0.
 */
package com.ralrevio.common.avg;

/**
 * Basic implementation of a rolling average.
 */
public class RollAvg {

    private final int size;

    private final double[] samples;

    private int index = 0;

    private double total = 0;

    public RollAvg(int sizeArg) {
        size = sizeArg;

        samples = new double[size];
        for (int i = 0; i < size; i++) {
            samples[i] = 0.0;
        }
    }

    public RollAvg add(double value) {
        total -= samples[index];
        samples[index] = value;
        total += samples[index];

        if (++index == size) {
            index = 0;
        }

        return this;
    }

    public double avg() {
        return total / size;
    }
}
