package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface XMotion extends Capability {

	/**
	 * X-Motion can be placed in one of six orientations, based on the angle
	 * with respect to gravity.
	 * <p>
	 * ELLE considers the following axes when establish its orientation: <br>
	 * X-axis (Left/Right); up is right <br>
	 * Y-axis (Top/Bottom); up is top <br>
	 * Z-axis (Front/Back); down is front <br>
	 */
	public enum DeviceOrientation {
		/**
		 * Codes are the device values, not ordinal positions. Declaration order differs from code
		 * order, so always convert with getCode and fromCode.
		 */
		FaceDown(6),
		FaceUp(5),
		NotAvailable(0),
		RightDown(4), // Gravity is on the -X axis
		RightUp(3), // Gravity is on the +X axis
		TopDown(2), // Gravity is on the -Y axis
		TopUp(1); // Gravity is on the +Y axis

		private final int code;

		@NonNull
		private static final SparseArray<DeviceOrientation> CODE_LOOKUP = new SparseArray<>();

		static {
			for (DeviceOrientation deviceOrientation : DeviceOrientation.values()) {
				CODE_LOOKUP.put(deviceOrientation.getCode(), deviceOrientation);
			}
		}

		DeviceOrientation(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for any code outside 0 to 6, so callers must handle an unknown orientation.
		 */
		@Nullable
		public static DeviceOrientation fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
	}

	public interface Listener {
		void onXMotionData(Data data);

		void onXMotionDataReset();
	}
	
	/**
	 * Correct and incorrect position times are tracked separately from moving time. The motion
	 * count runs from the last accumulator reset.
	 */
	public interface Data extends Capability.Data {
		
		/**
		 * @return the ELLE's orientation
		 */
		@NonNull
		DeviceOrientation getDeviceOrientation();
		
		/**
		 * @return the accumulated number of events since the accumulators have been reset
		 */
		long getAccumMotionCount();
		
		/**
		 * @return the device time when the most recent motion event occurred
		 */
		@NonNull
		TimeInstant getLastMotionDeviceTime();
		
		/** 
		 * @return the accumulated time with the ELLE moving
		 */
		@NonNull
		TimePeriod getAccumMovingTime();

		/** 
		 * @return the accumulated time with the ELLE at the correct position of view
		 */
		@NonNull
		TimePeriod getAccumCorrectPosTime();
		
		/**
		 * @return the accumulated time with the ELLE at the incorrect position of view
		 */
		@NonNull
		TimePeriod getAccumIncorrectPosTime();
	}
	
	void resetXMotionData();
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	Data getXMotionData();

}
