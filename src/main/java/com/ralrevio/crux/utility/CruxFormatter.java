/*
 * Turns a crux definition plus a value state into a display string by calling a native formatter
 * in the CruxAndroid library. Each public method picks a CruxValueState and passes a value and
 * sample time or nulls. format flattens the definition into integer codes and reads the user's
 * three unit choices from StdCfgManager on every call. It also passes the current time as
 * maxTimeMs, so the same inputs can format differently as time passes.
 */
package com.ralrevio.crux.utility;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.crux.datatypes.CruxValueState;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdValue;

public class CruxFormatter implements StdValue.IStdValueFormatter {

	static {
		// Runs once when the class is initialised; nativeFormat cannot be called until this load
		// has succeeded.
		System.loadLibrary("CruxAndroid");
	}

	@NonNull
	private native String	nativeFormat(int dataTypeCode, int avgTypeCode, int stdPeriodTypeCode, int stdPeriodIndex, long maxTimeMs, int stateCode, 
										 long sampleTimeMs, double value, boolean isMetric_Elevation, 
										 boolean isMetric_SpeedDistance, boolean isMetric_Temperature);

	private boolean isMetric_SpeedDistance() {
		return StdCfgManager.get().isUserMetric_SpeedDistance();
	}
	
	private boolean isMetric_Elevation() {
		return StdCfgManager.get().isUserMetric_Elevation();
	}
	
	private boolean isMetric_Temperature() {
		return StdCfgManager.get().isUserMetric_Temperature();
	}

	/**
	 * Uses -1 for an absent average type or period definition and 0 for a null sample time or
	 * value, because the native method takes only primitives.
	 */
	@NonNull
	private String format(@NonNull CruxDefn cruxDefn, @NonNull CruxValueState cruxValueState, @Nullable Long sampleTimeMs, @Nullable Double value) {
		// Read per call, so each string is built against the moment it is formatted.
		long maxTimeMs = TimeInstant.nowMs();
		
		int cruxDataTypeCode = cruxDefn.getCruxDataType().getCode();
		int cruxAvgTypeCode = (cruxDefn.getCruxAvgType() == null) ? -1 : cruxDefn.getCruxAvgType().getCode();
		
		CruxPeriodDefn stdPeriodDefn = cruxDefn.getStdPeriodDefn();
		int stdPeriodTypeCode = (stdPeriodDefn == null ? -1 : stdPeriodDefn.getStdPeriodType().getCode());
		// The type and the index both fall to -1 together when the definition has no period, so
		// the native side sees one consistent marker.
		int stdPeriodIndex = (stdPeriodDefn == null ? -1 : stdPeriodDefn.getIndexCode());
		
		int cruxValueStateCode = cruxValueState.getCode();
		
		double actualValue = (value == null) ? 0 : value;
		long actualSampleTimeMs = (sampleTimeMs == null) ? 0 : sampleTimeMs;
		

		return nativeFormat(cruxDataTypeCode, 
							cruxAvgTypeCode, 
							stdPeriodTypeCode, 
							stdPeriodIndex, 
							maxTimeMs, 
							cruxValueStateCode, 
							actualSampleTimeMs, 
							actualValue, 
							isMetric_Elevation(),
							isMetric_SpeedDistance(), 
							isMetric_Temperature());
	}
	
	@Override
	@NonNull
	public String getFreshValueString(@NonNull CruxDefn cruxDefn, double value) {
		// A fresh value is stamped with the current time as its sample time.
		return format(cruxDefn, CruxValueState.KNOWN, TimeInstant.nowMs(), value);
	}

	@Override
	@NonNull
	public String getErrorValueString(@NonNull CruxDefn cruxDefn) {
		return format(cruxDefn, CruxValueState.NONSENSE, null, null);
	}

	@Override
	@NonNull
	public String getNotSourcedValueString(@NonNull CruxDefn cruxDefn) {
		return format(cruxDefn, CruxValueState.NOT_SOURCED, null, null);
	}

	@Override
	@NonNull
	public String getNoWorkoutValueString(@NonNull CruxDefn cruxDefn) {
		return format(cruxDefn, CruxValueState.NO_WORKOUT, null, null);
	}

	@Override
	@NonNull
	public String getDisabledValueString(@NonNull CruxDefn cruxDefn) {
		return format(cruxDefn, CruxValueState.NO_WORKOUT, null, null);
	}

	@Override
	@NonNull
	public String getWaitingValueString(@NonNull CruxDefn cruxDefn) {
		return format(cruxDefn, CruxValueState.WAITING, null, null);
	}
	
	@Override
	@NonNull
	public String getStaleValueString(@NonNull CruxDefn cruxDefn, double value) {
		// Same KNOWN state as a fresh value, but the sample time goes down as 0 instead of now.
		return format(cruxDefn, CruxValueState.KNOWN, null, value);
	}
	
}
