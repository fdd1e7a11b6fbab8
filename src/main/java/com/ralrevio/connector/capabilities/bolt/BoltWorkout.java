/*
 * Declares the workout capability: enums that translate results, states, data types and events
 * between constants and integer codes, value interfaces for status and samples, a Listener of
 * callbacks, and send and accessor methods. Several requests have a callback with parallel
 * parameters: sendStartTransferWorkoutSamples pairs with onStartTransferRsp, sendGetWorkoutData
 * with onWorkoutSummaryData, and getWorkoutData takes the same five keys as sendGetWorkoutData.
 * Enums that use a SparseArray fill it in a static block that rejects duplicate codes when the
 * class loads; the others scan their values array. In both styles an unknown code returns null.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;

import java.util.Map;

/**
 * The Workout Capability:
 * 
 * <pre>
 * 
 * Interface for querying and transferring recorded workout data.
 * 
 * </pre>
 */
public interface BoltWorkout extends Capability {

	/**
	 * Carries no code, unlike the other result enums, so there is no fromCode; success() is true
	 * only for SUCCESS.
	 */
	enum BSetWorkoutStatusResult {

		SUCCESS, //

		FAIL //
		;

		public boolean success() {
			return this == SUCCESS;
		}
	}

	/**
	 * fromCode scans VALUES; fromCode(1) gives NOT_FOUND, and any code other than 0 or 1 gives
	 * null.
	 */
	enum BStartTransferResult {

		NOT_FOUND(1), //

		OK(0); //

		@NonNull
		public static final BStartTransferResult VALUES[] = BStartTransferResult.values();

		private final byte code;

		private BStartTransferResult(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public boolean success() {
			return this == OK;
		}

		@Nullable
		public static BStartTransferResult fromCode(int code) {
			for (BStartTransferResult v : VALUES)
				if (v.code == code)
					return v;
			return null;
		}
	}

	/**
	 * Codes run 0 to 6 without gaps but are listed out of order; complete() is true only for
	 * COMPLETE, which is a different constant from OK (code 0).
	 */
	enum BStopTransferResult {

		CANCELLED(4), //

		COMPLETE(3), //

		DECODING_ERROR(2), //

		OK(0), //

		OUT_OF_SEQUENCE(1), //
		
		WORKOUT_NOT_FOUND(5), //

		FIT_DECODING_ERROR(6), //
		; // end

		@NonNull
		public static final BStopTransferResult VALUES[] = BStopTransferResult.values();

		@NonNull
		private static SparseArray<BStopTransferResult> CODE_LOOKUP = new SparseArray<BStopTransferResult>();

		static {
			// Runs after VALUES is assigned because static initializers execute in textual order;
			// a duplicate code stops class loading with an AssertionError that names the code.
			for (BStopTransferResult v : VALUES) {
				if (CODE_LOOKUP.indexOfKey(v.code) >= 0)
					throw new AssertionError("Non unique code " + v.code);
				CODE_LOOKUP.put(v.code, v);
			}
		}

		/**
		 * Held as an int here, unlike the byte codes in the other result enums, so getCode returns
		 * int.
		 */
		private final int code;

		private BStopTransferResult(int code) {
			this.code = code;
		}

		public boolean complete() {
			return this == COMPLETE;
		}

		public int getCode() {
			return code;
		}

		@Nullable
		public static BStopTransferResult fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

	}

	enum BWorkoutState {

		ACTIVE(1), //

		NONE(0), //

		PAUSED_USER(2), //

		PAUSED_AUTO(3), //
		
		; // end

		@NonNull
		public static final BWorkoutState VALUES[] = BWorkoutState.values();

		private final int code;

		private BWorkoutState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * NONE is the only state that returns false; both paused states count as live along with
		 * ACTIVE.
		 */
		public boolean isLive() {
			switch (this) {
			case ACTIVE:
			case PAUSED_USER:
			case PAUSED_AUTO:
				return true;
			default:
				return false;
			}
		}

		@Nullable
		public static BWorkoutState fromCode(int code) {
			for (BWorkoutState v : VALUES)
				if (v.code == code)
					return v;
			return null;
		}
	}

	interface BWorkoutSample {

		Map<BWorkoutDataType, Float> getValues();

		long getRelTimeMs();

	}

	/**
	 * Each constant has two independent codes: code, found by fromCode, and stdDataTypeCode, found
	 * by fromStdDataTypeCode. Many are equal, but POWER_BIKE has 66 and 2 and ROUTE_LAT has 176
	 * and 92, so the two must not be mixed up.
	 */
	enum BWorkoutDataType {

		CADENCE(43, 43), //

		DISTANCE(36, 36), //

		ELEVATION(37, 37), //

		GPS_HEADING(47, 47), //

		GPS_LAT(13, 13), //

		GPS_LON(14, 14), //

		GRADE(38, 38), //

		HEART_BEATS(16, 16), //

		HEARTRATE(17, 17), //

		INTERVAL_INDEX(49, 49), //

		LAP_INDEX(30, 30), //

		POWER_BIKE(66, 2), //

		SPEED(39, 39), //

		TEMPERATURE(27, 27), //

		ROUTE_HEADING(175, 95), //

		ROUTE_LAT(176, 92), //

		ROUTE_LON(177, 93), //

		WORK(67, 67), //
		
		ACTIVE(0,  28), // Bolt specific data
		
		BATTERY_LOCAL(1, 48), // Bolt specific data
		
		POWER_BIKE_LR_BALANCE(100, 75), // Bolt specific data
		
		HEMOGLOBIN_CONCENTRATION(101, 105), // Bolt specific data
		
		SATURATED_HEMOGLOBIN(102, 106), // Bolt specific data
		
		; // end

		@NonNull
		public static final BWorkoutDataType VALUES[] = BWorkoutDataType.values();

		@NonNull
		private static SparseArray<BWorkoutDataType> STD_CODE_LOOKUP = new SparseArray<BWorkoutDataType>();

		@NonNull
		private static SparseArray<BWorkoutDataType> CODE_LOOKUP = new SparseArray<BWorkoutDataType>();

		static {
			// Each map is checked on its own, so a number must be unique among codes and unique
			// among standard codes, but the two sets are never compared.
			for (BWorkoutDataType v : VALUES) {
				if (CODE_LOOKUP.indexOfKey(v.code) >= 0)
					throw new AssertionError("Non unique code " + v.code);
				CODE_LOOKUP.put(v.code, v);
			}
			for (BWorkoutDataType v : VALUES) {
				if (STD_CODE_LOOKUP.indexOfKey(v.stdDataTypeCode) >= 0)
					throw new AssertionError("Non unique code " + v.stdDataTypeCode);
				STD_CODE_LOOKUP.put(v.stdDataTypeCode, v);
			}
		}

		private final int code;
		private final int stdDataTypeCode;

		private BWorkoutDataType(int code, int stdDataTypeCode) {
			this.code = code;
			this.stdDataTypeCode = stdDataTypeCode;
		}

		public int getCode() {
			return code;
		}

		public int getStdDataTypeCode() {
			return stdDataTypeCode;
		}

		/**
		 * fromCode(66) gives POWER_BIKE, while fromStdDataTypeCode(66) gives null because no
		 * standard code is 66.
		 */
		@Nullable
		public static BWorkoutDataType fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

		@Nullable
		public static BWorkoutDataType fromStdDataTypeCode(int code) {
			return STD_CODE_LOOKUP.get(code);
		}

		/**
		 * Uses thresholds alone, not a constant: 175 and above gives 4, 100 to 174 gives 2,
		 * anything lower (negatives included) gives 1. With this enum's codes, ROUTE_LAT (176)
		 * gives 4, SATURATED_HEMOGLOBIN (102) gives 2 and POWER_BIKE (66) gives 1.
		 */
		public static int getNumBytes(int dataType) {
			return (dataType >= 175) ? 4 : (dataType >= 100) ? 2 : 1;
		}
	}

	/**
	 * getCurrentLapIndex may be null, so callers must check it before unboxing; getWorkoutState is
	 * annotated never null.
	 */
	interface BWorkoutStatus {

		@NonNull
		BWorkoutState getWorkoutState();

		/**
		 * @return period count from [0... ]
		 */
		@Nullable
		Integer getCurrentLapIndex();

		int getLatestWorkoutNum();
	}

	/**
	 * Codes equal declaration order 0 to 4, yet fromCode still goes through the map rather than
	 * the ordinal.
	 */
	enum BWorkoutEventType {

		START(0), //

		STOP(1), //

		PAUSE(2), //

		RESUME(3), //

		LAP(4), //
		; // end

		@NonNull
		public static final BWorkoutEventType[] VALUES = BWorkoutEventType.values();

		@NonNull
		private static SparseArray<BWorkoutEventType> CODE_LOOKUP = new SparseArray<BWorkoutEventType>();

		static {
			for (BWorkoutEventType v : VALUES) {
				if (CODE_LOOKUP.indexOfKey(v.code) >= 0)
					throw new AssertionError("Non unique code " + v.code);
				CODE_LOOKUP.put(v.code, v);
			}
		}

		private final int code;

		private BWorkoutEventType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		@Nullable
		public static BWorkoutEventType fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

	}

	interface Listener {

		public abstract void onWorkoutStatus(@NonNull BWorkoutStatus update);

		public abstract void onSetWorkoutStatusRsp(@NonNull BSetWorkoutStatusResult result);

		/**
		 * Carries a workout id and a relative time in milliseconds, the same parameters
		 * sendStartTransferWorkoutSamples takes, together with a result whose success() is true
		 * only for OK.
		 */
		public abstract void onStartTransferRsp(int workoutId, long relTimeMs, @NonNull BStartTransferResult result);

		/**
		 * The result may be COMPLETE, CANCELLED or one of the error codes; check complete() rather
		 * than testing for OK.
		 */
		public abstract void onStopTransferRsp(int workoutId, @NonNull BStopTransferResult result);

		public abstract void onSetDisplayValuesRsp(int requestId, @NonNull StdBlobResultCode result);

		public abstract void onDeletedWorkouts(@NonNull int[] workoutIds);

		/**
		 * Each sample holds a map from data type to float value and a relative time in
		 * milliseconds.
		 */
		public abstract void onWorkoutSample(int workoutId, @NonNull BWorkoutSample data);

		public abstract void onWorkoutEvent(@NonNull BWorkoutEventType event);

		/**
		 * Carries the same arguments as sendGetWorkoutData with the value appended. The lap and
		 * interval indexes and the value may each be null.
		 */
		public abstract void onWorkoutSummaryData(int workoutId,
				int stdDataTypeCode,
				int stdAvgCode,
				@Nullable Integer lapIndex,
				@Nullable Integer intervalIndex,
				@Nullable Double value);

		/**
		 * Reports an int requestId and a count; sendDeletedWorkouts also takes an int requestId
		 * along with the deleted ids.
		 */
		public abstract void onWorkoutDeletionsRsp(int requestId, int deletedWorkoutCount);

	}

	boolean sendGetWorkoutStatus();

	/**
	 * Set the workout status.
	 * 
	 * The response to this command will be a call to onSetWorkoutStatusRsp(result)
	 */
	boolean sendSetWorkoutStatus(@NonNull BWorkoutStatus status);

	// ------------------------------------------------------------------------------------------
	// transferring whole workouts
	// ------------------------------------------------------------------------------------------

	/**
	 * Transfer the workout data as a series of BWorkoutSample objects.
	 */
	boolean sendStartTransferWorkoutSamples(int workoutId, long relTimeMs);

	/**
	 * Stop the workout transfer (used to cancel the transfer)
	 */
	boolean sendStopTransferWorkoutSamples(int workoutId);

	/**
	 * Sends raw bytes tagged with an int requestId; onSetDisplayValuesRsp reports a
	 * StdBlobResultCode with a requestId.
	 */
	boolean sendSetDisplayValues(int requestId, @NonNull byte[] data);

	/**
	 * Send the ids of deleted workouts
	 */
	boolean sendDeletedWorkouts(int requestId, @NonNull int[] deletedWorkoutIds);

	/**
	 * Requests the workout data specified.
	 */
	boolean sendGetWorkoutData(	int workoutId,
			int stdDataTypeCode,
			int stdAvgCode,
			@Nullable Integer lapIndex,
			@Nullable Integer intervalIndex);

	// ------------------------------------------------------------------------------
	// Accessor methods
	// ---------------------------------------------------------------------------------

	@Nullable
	BWorkoutStatus getWorkoutStatus();

	/**
	 * @return the id of the workout currently being transferred
	 */
	int getTransferringWorkoutId();

	/**
	 * Get the corresponding workout data value
	 */
	@Nullable
	Double getWorkoutData(int workoutId,
			int stdDataTypeCode,
			final int stdAvgCode,
			@Nullable final Integer lapIndex,
			@Nullable Integer intervalIndex);

	// ------------------------------------------------------------------------------
	// Listener methods
	// ---------------------------------------------------------------------------------

	void addListener(@NonNull Listener listener);

	/**
	 * Listeners are registered and removed by reference through addListener and removeListener.
	 */
	void removeListener(@NonNull Listener listener);

}
