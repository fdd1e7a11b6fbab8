/*
 * Wraps a native track object behind a long handle: the constructor obtains it, each workout
 * method forwards it with a millisecond time to its native counterpart, and finalize releases it.
 * getValue flattens a CruxDefn into integer codes, gets a Value holder back from native code and
 * turns its state code into a StdValue.
 */
package com.ralrevio.crux.track;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.datatypes.CruxValueState;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * {@link CruxTrack} is a wrapper around the native Crux track.
 */
public class CruxTrack {
	
	@NonNull
	private final Logger L = new Logger("CruxTrack");
	
	static {
		// Runs once when the class is first initialized, so the library is loaded before create()
		// or any other native method can run.
		System.loadLibrary("CruxAndroid");
	}
	
	/**
	 * Owned by this instance; every native call receives it and finalize destroys it, so nothing
	 * may keep using it once this object is finalized.
	 */
	private final long mHandle;
	
	public CruxTrack() {
		mHandle = create();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		destroy(mHandle);
	}
	
	public boolean startWorkout(long timeMs, int calsBurnedOffset) {
		return startWorkout(mHandle, timeMs, calsBurnedOffset);
	}
	
	public boolean stopWorkout(long timeMs) {
		return stopWorkout(mHandle, timeMs);
	}
	
	public boolean lapWorkout(long timeMs) {
		return lapWorkout(mHandle, timeMs);
	}
	
	public boolean pauseWorkout(long timeMs) {
		return pauseWorkout(mHandle, timeMs);
	}
	
	public boolean resumeWorkout(long timeMs) {
		return resumeWorkout(mHandle, timeMs);
	}
	
	@NonNull
	public StdValue getValue(long timeMs, @NonNull CruxDefn cruxDefn) {
		
		int cruxDataTypeCode = cruxDefn.getCruxDataType().getCode();
		// -1 stands for "no average type".
		int cruxAvgTypeCode = cruxDefn.getCruxAvgType() == null ? -1 : cruxDefn.getCruxAvgType().getCode();
		
		int cruxPeriodTypeCode;
		int indexCode;
		
		CruxPeriodDefn stdPeriodDefn = cruxDefn.getStdPeriodDefn();
		if (stdPeriodDefn == null) {
			// The period type code -1 is what tells "no period" apart from a real period, because
			// an index code of -1 on its own means the current lap or interval.
			cruxPeriodTypeCode = -1;
			indexCode = -1;
		} else {
			cruxPeriodTypeCode = stdPeriodDefn.getStdPeriodType().getCode();
			// The raw code goes to native code unchanged; it is not resolved with getIndex, so
			// negative and LOWEST/HIGHEST codes arrive as they are.
			indexCode = stdPeriodDefn.getIndexCode();
		}
		
		Value value = getValue(mHandle, timeMs, cruxDataTypeCode, cruxAvgTypeCode, cruxPeriodTypeCode, indexCode);
		
		CruxValueState valueState = CruxValueState.fromCode(value.mValueStateCode);
		
		// A state code with no CruxValueState yields Error, the same as the default branch.
		if (valueState == null) {
			return StdValue.Error(cruxDefn);
		}
		
		switch (valueState) {
		case WAITING: 
			return StdValue.Waiting(cruxDefn);
		case NOT_SOURCED: 
			return StdValue.NotSourced(cruxDefn);
		case NO_WORKOUT: 
			return StdValue.NoWorkout(cruxDefn);
		case KNOWN: 
			// Only the known state uses the holder's time and value; every other state returns
			// just the definition.
			return StdValue.Known(cruxDefn, value.mValueTimeMs, value.mValue);
		case NONSENSE: 
			return StdValue.Nonsense(cruxDefn);
		default: 
			return StdValue.Error(cruxDefn);
		}
	}
	
	private void callbackOnLap() {
		L.i("callbackOnLap");
	}
	
	private void callbackOnWorkout() {
		L.i("callbackOnWorkout");
	}
	
	private static class Value {
		final int mValueStateCode;
		final long mValueTimeMs;
		final double mValue;

		Value(int valueStateCode, long valueTimeMs, double value) {
			mValueTimeMs = valueTimeMs;
			mValueStateCode = valueStateCode;
			mValue = value;
		}
	}
	
	private static Value createValue(int valueStateCode, long valueTimeMs, double value) {
		return new Value(valueStateCode, valueTimeMs, value);
	}

	// //////////////////
	// NATIVE METHODS //
	// //////////////////
	
	private native long create();
	
	private native void destroy(long handle);

	private native boolean startWorkout(long handle, long timeMs, int calsBurnedOffset);

	private native boolean stopWorkout(long handle, long timeMs);

	private native boolean lapWorkout(long handle, long timeMs);

	private native boolean pauseWorkout(long handle, long timeMs);

	private native boolean resumeWorkout(long handle, long timeMs);

	@NonNull
	private native Value getValue(long handle, long timeMs, int cruxDataTypeCode, int cruxAvgTypeCode, int cruxPeriodTypeCode, int indexCode);
}
