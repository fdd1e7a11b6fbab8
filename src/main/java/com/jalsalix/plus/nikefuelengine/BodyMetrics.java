/*
 * Immutable snapshot of a user's age, gender, weight, height and resting heart rate, which the
 * calculator passes into the fuel computation. Values are set through a fluent Builder and copied
 * once by build, so the public final fields never change afterwards. Any value never given to the
 * builder stays as a sentinel: NikeFuelCalculator.INTEGER_NaN (-1) for the ints, Double.NaN for
 * the doubles and null for gender.
 */
package com.jalsalix.plus.nikefuelengine;

public class BodyMetrics {

    public final int age;
    public final Gender gender;
    public final double weight;
    public final double height;
    public final int restingHeartRate;

	public static class Builder {

        private int age;
        private double weight;
        private double height;
        private int restingHeartRate;
        private Gender gender;

        /**
         * No setter validates, so callers must check for these sentinels; test an unset weight or
         * height with Double.isNaN, since NaN == NaN is false.
         */
        public Builder() {
            age = NikeFuelCalculator.INTEGER_NaN;
            weight =  Double.NaN;
            height = Double.NaN;
            restingHeartRate = NikeFuelCalculator.INTEGER_NaN;
            gender = null;
        }

        public Builder weight(double weight) {
            this.weight = weight;
            return this;
        }

        public Builder height(double height) {
            this.height = height;
            return this;
        }
        public Builder age(int age) {
            this.age = age;
            return this;
        }
        public Builder restingHeartRate(int restingHeartRate) {
            this.restingHeartRate = restingHeartRate;
            return this;
        }

        public Builder gender(Gender gender) {
            this.gender = gender;
            return this;
        }

        /**
         * Each call makes a fresh instance, so one builder can be changed and built again without
         * touching earlier results.
         */
        public BodyMetrics build() {
                return new BodyMetrics(this);

        }


    }

    public static Builder builder() {
        return new Builder();
    }

    private BodyMetrics() {
        this(new Builder());
    }

    private BodyMetrics(Builder builder) {
        this.age = builder.age;
        this.weight = builder.weight;
        this.restingHeartRate = builder.restingHeartRate;
        this.gender = builder.gender;
        this.height = builder.height;
    }

    @Override
    public String toString() {
        return "BodyMetrics{" +
                "age=" + age +
                ", gender=" + gender +
                ", weight=" + weight +
                ", height=" + height +
                ", restingHeartRate=" + restingHeartRate +
                '}';
    }
}
