/*
 * Immutable set of measurements for one sample: calorie rate, watts, VO2, speed, METs, grade and
 * heart rate, passed to the fuel calculation. Values go through a fluent Builder whose getters
 * expose what has been set so far, and build copies them into public final fields.
 * SampleMetricsForInterval is passed wherever a SampleMetrics is expected, so it is a subtype and
 * shares these fields.
 */
package com.jalsalix.plus.nikefuelengine;

public class SampleMetrics {

    public final double calorieRate;
    public final double watts;
    public final double vo2;
    public final double speed;
    public final double mets;
    public final double grade;
    public final int heartRate;

    private SampleMetrics() {
        this(new Builder());
    }

    /**
     * Protected so a subtype can copy the same builder values in its own constructor.
     */
    protected SampleMetrics(Builder builder) {
        this.calorieRate = builder.calorieRate;
        this.watts = builder.watts;
        this.vo2 = builder.vo2;
        this.speed = builder.speed;
        this.mets = builder.mets;
        this.grade = builder.grade;
        this.heartRate = builder.heartRate;

    }
    /**
     * Unset doubles print as NaN and an unset heart rate as -1.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SampleMetrics{");
        sb.append("calorieRate=").append(calorieRate);
        sb.append(", watts=").append(watts);
        sb.append(", vo2=").append(vo2);
        sb.append(", speed=").append(speed);
        sb.append(", mets=").append(mets);
        sb.append(", grade=").append(grade);
        sb.append(", heartRate=").append(heartRate);
        sb.append('}');
        return sb.toString();
    }

    public static class Builder {
        private double calorieRate;
        private double watts;
        private double vo2;
        private double speed;
        private double mets;
        private double grade;
        private int heartRate;

        /**
         * Every measurement starts unset: the doubles as Double.NaN and heartRate as INTEGER_NaN
         * (-1). No setter validates, so a sample may carry any mix of set and unset fields, and
         * consumers must test doubles with Double.isNaN because NaN never equals itself.
         */
        public Builder() {
            calorieRate = Double.NaN;
            watts = Double.NaN;
            vo2 = Double.NaN;
            speed = Double.NaN;
            mets = Double.NaN;
            grade = Double.NaN;
            heartRate = NikeFuelCalculator.INTEGER_NaN;

        }

        /**
         * Getters let code inspect a partly filled builder before build; an unset value reads back
         * as its sentinel.
         */
        public double getCalorieRate() {
            return calorieRate;
        }

        public double getWatts() {
            return watts;
        }

        public double getVo2() {
            return vo2;
        }

        public double getSpeed() {
            return speed;
        }

        public double getMets() {
            return mets;
        }

        public double getGrade() {
            return grade;
        }

        public int getHeartRate() {
            return heartRate;
        }

        public Builder calorieRate(double calorieRate) {
            this.calorieRate = calorieRate;
            return this;
        }

        public Builder watts(double watts) {
            this.watts = watts;
            return this;
        }

        public Builder vo2(double vo2) {
            this.vo2 = vo2;
            return this;
        }

        public Builder speed(double speed) {
            this.speed = speed;
            return this;
        }

        public Builder mets(double mets) {
            this.mets = mets;
            return this;
        }

        public Builder grade(double grade) {
            this.grade = grade;
            return this;
        }

        public Builder heartRate(int heartRate) {
            this.heartRate = heartRate;
            return this;
        }

        public SampleMetrics build() {

             return new SampleMetrics(this);
        }

   }

    public static Builder builder() {
        return new Builder();
    }

}
