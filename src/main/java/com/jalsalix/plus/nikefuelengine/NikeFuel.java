/*
 * Immutable fuel result for one time span: its start and end times, the fuel value and the rate.
 * NikeFuelCalculator fills one Builder per interval and sets value to rate times the span divided
 * by 60, so a rate of 2.0 over a span of 120 gives 4.0; it uses another builder for the total
 * across intervals.
 */
package com.jalsalix.plus.nikefuelengine;

public class NikeFuel {


    public final long startTime;
    public final long endTime;
    public final double value;
    public final double rate;

    public static class Builder {
        /**
         * Package-visible so NikeFuelCalculator can read value and rate back directly while
         * summing the intervals into the total.
         */
        long startTime;
        long endTime;
        double value;
        double rate;

        /**
         * Times default to -1, from INTEGER_NaN widened to long, and value and rate to NaN,
         * marking them unset.
         */
        public Builder() {
            startTime = NikeFuelCalculator.INTEGER_NaN;
            endTime = NikeFuelCalculator.INTEGER_NaN;
            value = Double.NaN;
            rate = Double.NaN;
        }

        public Builder startTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder value(double calcVal) {
            this.value = calcVal;
            return this;
        }

        public Builder rate(double calcRate) {
            this.rate = calcRate;
            return this;
        }

        public NikeFuel build() {
            return new NikeFuel(this);

        }
    }

    public static Builder builder() {

        return new Builder();
    }

    private NikeFuel() {
        this(new Builder());
    }

    private NikeFuel(Builder builder) {
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.value = builder.value;
        this.rate = builder.rate;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("NikeFuel{");
        sb.append("startTime=").append(startTime);
        sb.append(", endTime=").append(endTime);
        sb.append(", value=").append(value);
        sb.append(", rate=").append(rate);
        sb.append('}');
        return sb.toString();
    }
}
