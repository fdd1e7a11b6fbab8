/*
 * Decodes a muscle oxygen measurement page from its payload in the constructor into immutable
 * fields. Bytes 2 and 3 become sets of Notification and Capability values. Bytes 4 to 7 are split
 * into three bit fields: total hemoglobin concentration and the previous and current saturated
 * hemoglobin percents. Each raw field gets both a ReadingState, derived from its special codes and
 * valid range, and a scaled value, and the getters return these as stored.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;

import java.util.HashSet;
import java.util.Set;

public class ANTMoxyMeasurementPage extends ANTDataPageMoxy {

	/** Bits 1 to 3 */
	private static final int CAPABILITY_MASK_MEASUREMENT_INTERVAL = 0b111 << 1;

	/**
	 * Bit 0 of the capabilities byte; its masked value 1 equals the code of Capability.ANTFS.
	 */
	private static final int CAPABILITY_MASK_ANTFS = 0b1;

	/** Total Hemoglobin Concentration is 12 bits */
	private static final int PAYLOAD_HEMOGLOBIN_CONCENTRATION_NUMBER_OF_BITS = 12;

	/** Saturated Hemoglobin Percent is 10 bits */
	private static final int PAYLOAD_HEMOGLOBIN_PERCENT_NUMBER_OF_BITS = 10;

	/** 32 bits */
	private static final int PAYLOAD_NUMBER_OF_HEMOGLOBIN_BYTES = 4;

	/** Total Hemoglobin Concentration is multiplied by 0.01 */
	private static final double PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_SCALE = 0.01;

	/** 0 to 4000 */
	private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MIN = 0;

	/** 0 to 4000 */
	private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MAX = 4000;

	/** Total Hemoglobin Concentration can show 4094 if ambient light is too high. */
	private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_AMBIENT_LIGHT_TOO_HIGH = 4094;

	/** Total Hemoglobin Concentration can show 4095 if Invalid. */
	private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_INVALID = 4095;

	/** Saturated Hemoglobin Percent in % is multiplied by 0.1 */
	private static final double PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_SCALE = 0.1;

	/** 0 to 1000 */
	private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MIN = 0;

	/** 0 to 1000 */
	private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MAX = 1000;

	/** Saturated Hemoglobin Percent can show 1022 if ambient light is too high. */
	private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_AMBIENT_LIGHT_TOO_HIGH = 1022;

	/** Saturated Hemoglobin Percent can show 1023 if Invalid. */
	private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_INVALID = 1023;

	//
	// Nested type(s)
	//

	public enum Notification {

		/**
		 * Codes are bit indexes: bit 0 of the notifications byte gives UTC_TIME_SET and bit 1
		 * gives UTC_TIME_REQUIRED.
		 */
		UTC_TIME_SET(0), UTC_TIME_REQUIRED(1), UNKNOWN(0xFFFF);

		@NonNull
		private static final Notification[] VALUES = Notification.values();

		private final int mCode;

		private Notification(int code) {
			mCode = code;
		}

		public int getCode() {
			return mCode;
		}

		public static Notification fromCode(int code) {
			for (Notification value : VALUES) {
				if (value.mCode == code) return value;
			}
			return UNKNOWN;
		}
	}

	/**
	 * Codes are masked byte values, not bit indexes: ANTFS is bit 0, and the interval entries are
	 * bits 1 to 3 kept in place, so 0b0100 gives code 4, the 2 Hz interval.
	 */
	public enum Capability {

		/** The ANTFS channel on the device is available. */
		ANTFS(1),

		/** 4 Hz measurement interval. */
		MEASUREMENT_INTERVAL_4HZ(2),

		/** 2 Hz measurement interval. */
		MEASUREMENT_INTERVAL_2HZ(4),

		/** 1 Hz measurement interval. */
		MEASUREMENT_INTERVAL_1HZ(6),

		/** 0.5 Hz measurement interval. */
		MEASUREMENT_INTERVAL_HALF_HZ(8),

		/**
		 * Returned for masked interval values that have no entry, such as 10, 12 or 14.
		 */
		UNKNOWN(0xFFFF);

		@NonNull
		private static final Capability[] VALUES = Capability.values();

		private final int mCode;

		private Capability(int code) {
			mCode = code;
		}

		public int getCode() {
			return mCode;
		}

		public static Capability fromCode(int code) {
			for (Capability value : VALUES) {
				if (value.mCode == code) return value;
			}
			return UNKNOWN;
		}
	}

	/**
	 * Used when decoding total hemoglobin concentration and saturated hemoglobin percents.
	 */
	public enum ReadingState {
		VALID, AMBIENT_LIGHT_TOO_HIGH, INVALID
	}

	//
	// Member data
	//

	private final int mEventCount;

	/**
	 * Holds one entry per set bit; several unrecognised bits collapse into a single UNKNOWN.
	 */
	@NonNull
	private final Set<Notification> mNotifications;

	@NonNull
	private final Set<Capability> mCapabilities;

	/**
	 * Each reading state pairs with its scaled value below and says whether that value is usable.
	 */
	@NonNull
	private final ReadingState mTotalHemoglobinConcentrationReadingState;

	@NonNull
	private final ReadingState mPreviousSaturatedHemoglobinPercentReadingState;

	@NonNull
	private final ReadingState mCurrentSaturatedHemoglobinPercentReadingState;

	/** 0 - 40 when valid */
	private final double mTotalHemoglobinConcentration;

	/** 0 - 100 when valid */
	private final double mPreviousSaturatedHemoglobinPercent;

	/** 0 - 100 when valid */
	private final double mCurrentSaturatedHemoglobinPercent;

	//
	// Private Statics
	//

	@NonNull
	private static Set<Notification> toNotificationSet(int val) {
		Set<Notification> ret = new HashSet<>();
		// Tests bits 0 to 8; for example, 0b011 gives UTC_TIME_SET and UTC_TIME_REQUIRED, while
		// 0b100 gives UNKNOWN.
		for (int i = 0; i <= 8; i++) {
			if (((1 << i) & val) > 0) ret.add(Notification.fromCode(i));
		}
		return ret;
	}

	@NonNull
	private static Set<Capability> toCapabilitySet(int val) {
		HashSet<Capability> capabilities = new HashSet<>();
		// Example: 0b0101 gives ANTFS from bit 0 and code 4, the 2 Hz interval, from bits 1 to 3;
		// a part that masks to zero adds nothing.
		int antfs = ANTMoxyMeasurementPage.CAPABILITY_MASK_ANTFS & val;
		if (antfs > 0) {
			capabilities.add(Capability.fromCode(antfs));
		}
		int measurementInterval = ANTMoxyMeasurementPage.CAPABILITY_MASK_MEASUREMENT_INTERVAL & val;
		if (measurementInterval > 0) {
			capabilities.add(Capability.fromCode(measurementInterval));
		}
		return capabilities;
	}

	@NonNull
	private static ReadingState toTotalHemoglobinConcentrationReadingState(int val) {
		// The special codes are checked first; other values from 0 to 4000 are VALID, and anything
		// else, such as 4001 to 4093, is INVALID.
		if (val == PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_AMBIENT_LIGHT_TOO_HIGH) return ReadingState.AMBIENT_LIGHT_TOO_HIGH;
		if (val == PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_INVALID) return ReadingState.INVALID;
		if (MessageUtils.inRange(val, PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MIN, PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MAX)) return ReadingState.VALID;
		return ReadingState.INVALID;
	}

	@NonNull
	private static ReadingState toSaturatedHemoglobinPercentReadingState(int val) {
		// The same scheme applies to the 10-bit field: 1022 and 1023 are special, 0 to 1000 is
		// VALID, and 1001 to 1021 is INVALID.
		if (val == PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_AMBIENT_LIGHT_TOO_HIGH) return ReadingState.AMBIENT_LIGHT_TOO_HIGH;
		if (val == PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_INVALID) return ReadingState.INVALID;
		if (MessageUtils.inRange(val, PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MIN, PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MAX)) return ReadingState.VALID;
		return ReadingState.INVALID;
	}

	//
	// Instance
	//

	public ANTMoxyMeasurementPage(@NonNull byte[] payload) {
		super();
		
		Decoder dec = new Decoder(payload);
		// Byte order is page number (skipped), event count, notifications byte, capabilities byte,
		// then four packed hemoglobin bytes; the decoder advances on each read, so these calls
		// must stay in this order.
		dec.uint8(); // data page number
		mEventCount = dec.uint8();
		mNotifications = toNotificationSet(dec.uint8());
		mCapabilities = toCapabilitySet(dec.uint8());

		byte[] data = dec.bytes(PAYLOAD_NUMBER_OF_HEMOGLOBIN_BYTES);
		// The 32 bits split as 12 + 10 + 10: total concentration at bit offset 0, previous percent
		// at 12 and current percent at 22.
		final int totalHemoglobinConcentration = (int) Decode.unsignedBits(data, 0, PAYLOAD_HEMOGLOBIN_CONCENTRATION_NUMBER_OF_BITS);
		final int previousSaturatedHemoglobinPercent = (int) Decode.unsignedBits(data, 12, PAYLOAD_HEMOGLOBIN_PERCENT_NUMBER_OF_BITS);
		final int currentSaturatedHemoglobinPercent = (int) Decode.unsignedBits(data, 22, PAYLOAD_HEMOGLOBIN_PERCENT_NUMBER_OF_BITS);

		mTotalHemoglobinConcentrationReadingState = toTotalHemoglobinConcentrationReadingState(totalHemoglobinConcentration);
		// Scaling runs whatever the state, so raw 1234 gives 12.34 but the INVALID code 4095 still
		// gives 40.95; only the reading state tells whether the value is usable.
		mTotalHemoglobinConcentration = PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_SCALE * totalHemoglobinConcentration;

		mPreviousSaturatedHemoglobinPercentReadingState = toSaturatedHemoglobinPercentReadingState(previousSaturatedHemoglobinPercent);
		// Example: raw 655 gives 65.5 percent, and raw 1022 gives 102.2 with state
		// AMBIENT_LIGHT_TOO_HIGH.
		mPreviousSaturatedHemoglobinPercent = PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_SCALE * previousSaturatedHemoglobinPercent;

		mCurrentSaturatedHemoglobinPercentReadingState = toSaturatedHemoglobinPercentReadingState(currentSaturatedHemoglobinPercent);
		mCurrentSaturatedHemoglobinPercent = PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_SCALE * currentSaturatedHemoglobinPercent;
	}

	/**
	 * Returns the stored set itself, so changes made by a caller show up in this page.
	 */
	@NonNull
	public Set<Notification> getNotifications() {
		return mNotifications;
	}

	@NonNull
	public Set<Capability> getCapabilities() {
		return mCapabilities;
	}

	@NonNull
	public ReadingState getTotalHemoglobinConcentrationReadingState() {
		return mTotalHemoglobinConcentrationReadingState;
	}

	@NonNull
	public ReadingState getPreviousSaturatedHemoglobinPercentReadingState() {
		return mPreviousSaturatedHemoglobinPercentReadingState;
	}

	@NonNull
	public ReadingState getCurrentSaturatedHemoglobinPercentReadingState() {
		return mCurrentSaturatedHemoglobinPercentReadingState;
	}

	public double getTotalHemoglobinConcentration() {
		return mTotalHemoglobinConcentration;
	}

	public double getPreviousSaturatedHemoglobinPercent() {
		return mPreviousSaturatedHemoglobinPercent;
	}

	public double getCurrentSaturatedHemoglobinPercent() {
		return mCurrentSaturatedHemoglobinPercent;
	}

	@Override
	public String toString() {
		return "ANTMoxyMeasurementPage{ totHemoConc=" + mTotalHemoglobinConcentration + " currentSatHemo="
				+ mCurrentSaturatedHemoglobinPercent + "}";
	}

	/**
	 * Fixed to MEASUREMENT, the type that create in ANTDataPageMoxy dispatches on for page 0x01.
	 */
	@Override
	@NonNull
	public ANTMoxyPageType getANTDataPageMoxyType() {
		return ANTMoxyPageType.MEASUREMENT;
	}

}
