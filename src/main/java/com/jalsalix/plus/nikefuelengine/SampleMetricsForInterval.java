package com.jalsalix.plus.nikefuelengine;

/**
 * A SampleMetricsForInterval class extends SampleMetrics and simply 
 * adds a start and an end time stamp.
 */
public class SampleMetricsForInterval extends SampleMetrics 
		implements Comparable<SampleMetricsForInterval> {
	/** Start time for this set of SampleMetrics. */
	public final long startTime;
	/** End time for this set of SampleMetrics. */
	public final long endTime;

	/**
	 * Constructor for a SampleMetricsForInterval object.  Instances of this
	 * class are immutable.  Instances of this class should be created
	 * using objects of its inner class Builder.
	 * 
	 * @param builder A Builder instance.
	 * @see #builder()
	 */
	private SampleMetricsForInterval(Builder builder) {
		// The builder's times default to -1 when never set, and FuelCalculator.isInvalidInterval
		// treats -1 as a missing time.
		super(builder);
		startTime = builder.startTime;
		endTime = builder.endTime;
	}
	@Override
	public String toString() {
		return new StringBuilder().
		append("SampleMetricsForInterval{").
		append("startTime=").append(startTime).
		append(", endTime=").append(endTime).
		append(", ").append(super.toString()).
		append(" }").toString();
	}
	/**
	 * Orders by start time, then by end time, using comparisons rather than subtraction, so a long
	 * difference cannot overflow an int. Equal start and end times compare as 0, so a TreeSet
	 * keeps only one of them.
	 */
	@Override
	public int compareTo(SampleMetricsForInterval o) {
		// If there are two SampleMetricsForInterval for the same 
		// time interval (start and end time of this interval are the
		// same) then this equality will reduce all the sample metrics
		// of this interval into a single one.
		if (startTime < o.startTime) {
			return -1;
		} else if (startTime > o.startTime) {
			return 1;
		} else if (endTime < o.endTime) {
			return -1;
		} else if (endTime > o.endTime) {
			return 1;
		}
		return 0;
	}
	@Override
	public boolean equals(Object object) {
		// Only the two times count, which matches compareTo; the metrics are ignored. The argument
		// is cast without a type check, so any other type throws ClassCastException.
		return (startTime == ((SampleMetricsForInterval)object).startTime) &&
			   (endTime == ((SampleMetricsForInterval)object).endTime);
	}
	@Override
	public int hashCode() {
		// Uses the same two times as equals.
		return 31 * (int)(startTime ^ (startTime >>> 32)) +
			   (int)(endTime ^ (endTime >>> 32));
	}
	/**
	 * Static factory method that returns a Builder object to be 
	 * used to construct SampleMetricsForInterval instances.
	 * 
	 * @return A Builder object for SampleMetricsForInterval.
	 * @see Builder
	 */
	public static Builder builder() {
		// Each call returns a new builder whose start and end times are -1.
		return new Builder();
	}
	/**
	 * The Builder inner class is used to construct SampleMetricsForInterval
	 * objects.  To create instances of this class consumers should call
	 * the static factory method builder().
	 */
	public static class Builder extends SampleMetrics.Builder
			implements Comparable<Builder> {
		/** Start time for this set of SampleMetrics. */
		private long startTime = -1;
		/** End time for this set of SampleMetrics. */
		private long endTime = -1;

		/**
		 * Returns the start time for this SampleMetricsForInterval object.
		 * 
		 * @return the start time for this SampleMetricsForInterval object
		 */
		public long getStartTime() {
			return startTime;
		}
		/**
		 * Returns the end time for this SampleMetricsForInterval object.
		 * 
		 * @return the end time for this SampleMetricsForInterval object
		 */
		public long getEndTime() {
			return endTime;
		}

		/**
		 * Sets the start time.
		 * 
		 * @param startTime start time.
		 * @return this Builder instance.
		 */
		public Builder startTime(long startTime) {
			// The value is not checked here; an end time at or before the start time is caught
			// later by FuelCalculator.isInvalidInterval.
			this.startTime = startTime;
			return this;
		}
		/**
		 * Sets the end time.
		 * 
		 * @param endTime end time.
		 * @return this Builder instance.
		 */
		public Builder endTime(long endTime) {
			this.endTime = endTime;
			return this;
		}
		/**
		 * Sets the calorie rate in the Builder instance.
		 * 
		 * @param calorieRate calorie rate.
		 */
		@Override
		public Builder calorieRate(double calorieRate) {
			// Each metric setter is overridden only to narrow the return type, so a chain can call
			// startTime or endTime after any metric.
			super.calorieRate(calorieRate);
			return this;
		}
		/**
		 * Sets the watts in the Builder instance.
		 * 
		 * @param watts watts.
		 */
		@Override
		public Builder watts(double watts) {
			super.watts(watts);
			return this;
		}
		/**
		 * Sets the VO2 in the Builder instance.
		 * 
		 * @param vo2 vo2.
		 */
		@Override
		public Builder vo2(double vo2) {
			super.vo2(vo2);
			return this;
		}
		/**
		 * Sets the speed in the Builder instance.
		 * 
		 * @param speed speed.
		 */
		@Override
		public Builder speed(double speed) {
			super.speed(speed);
			return this;
		}
		/**
		 * Sets the metabolic equivalent of task in the Builder instance.
		 * 
		 * @param mets metabolic equivalent of task.
		 */
		@Override
		public Builder mets(double mets) {
			super.mets(mets);
			return this;
		}
		/**
		 * Sets the slope/grade in the Builder instance.
		 * 
		 * @param grade slope/grade as a fraction (i.e. 8 percent gradient
		 * is specified as 0.08).
		 */
		@Override
		public Builder grade(double grade) {
			super.grade(grade);
			return this;
		}
		/**
		 * Sets the heart rate in the Builder instance.
		 * 
		 * @param heartRate heart rate.
		 */
		@Override
		public Builder heartRate(int heartRate) {
			super.heartRate(heartRate);
			return this;
		}
		/**
		 * Builds an instance of the SampleMetricsForInterval class based
		 * on the state of this Builder instance.
		 * 
		 * @return an instance of the SampleMetricsForInterval class.
		 */
		@Override
		public SampleMetricsForInterval build() {
			// The times are copied as primitives, so later changes to this builder do not change
			// the built instance's times. SegmentTree keeps updating its builders before building
			// them.
			return new SampleMetricsForInterval(this);
		}

		/**
		 * Same ordering as the outer class. SegmentTree's TreeSet relies on it to hold one builder
		 * per elementary interval.
		 */
		@Override
		public int compareTo(Builder o) {
			// If there are two Builder intervals for the same 
			// time interval (start and end time of this interval are the
			// same) then this equality will reduce all the sample metrics
			// of this interval into a single one.
			if (startTime < o.startTime) {
				return -1;
			} else if (startTime > o.startTime) {
				return 1;
			} else if (endTime < o.endTime) {
				return -1;
			} else if (endTime > o.endTime) {
				return 1;
			}
			return 0;
		}
		@Override
		public boolean equals(Object object) {
			// Same cast rule as the outer equals: only Builder arguments are accepted.
			return (startTime == ((Builder)object).startTime) &&
				   (endTime == ((Builder)object).endTime);
		}
		@Override
		public int hashCode() {
			return 31 * (int)(startTime ^ (startTime >>> 32)) +
				   (int)(endTime ^ (endTime >>> 32));
		}
	}
}
