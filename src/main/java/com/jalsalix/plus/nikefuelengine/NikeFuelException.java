/*
 * Checked exception that carries a NikeFuelError and, when raised for one sample, that sample and
 * its array index.
 */
package com.jalsalix.plus.nikefuelengine;

public class NikeFuelException extends Exception {

    private NikeFuelError error;
    private int index;
    private SampleMetricsForInterval sample;

    /**
     * Index stays 0 and sample null here, so test getSample for null to know whether a sample is
     * attached.
     */
    public NikeFuelException(NikeFuelError error) {
        this.error = error;
    }

    public NikeFuelException(int index, SampleMetricsForInterval sample, NikeFuelError error) {
        this.index = index;
        this.sample = sample;
        this.error = error;
    }

    public NikeFuelError getError() {
        return error;
    }

    public int getIndex() {
        return index;
    }

    public SampleMetricsForInterval getSample() {
        return sample;
    }
}
